package com.calnelor.magazine.store;

import android.content.Intent;
import java.io.File;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.activities.MagazineStoreActivity;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreTest {
    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @AfterClass
    public static void serverStop() {
        StubServer.stop();
    }

    @Test
    public void store() {
        Host host = new Host();
        host.screens = new File("target/screens-store");
        host.start(new Intent(host.app, MagazineStoreActivity.class), -1);
        host.run(6000);
        host.show(host.front());
    }
}
