package com.calnelor.magazine.splash;

import android.app.TabActivity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void t() {
        Host host = new Host();
        TabActivity m = (TabActivity) host.start(new Intent(host.app, MainActivity.class), -1);
        host.run(8000);
    }
}
