/*
 * Starts MagazineStoreActivity on an empty database while no catalogue can be had, and expects the
 * refresh layout with its two error texts. The first case stops the stub server, then restarts it
 * and taps the store layout. It expects the loading dialog at once and, after polling, the full
 * rows container with the error view gone. The second case has a local HTTP server on port 80
 * answer interface 3003 with an error element instead of a catalogue. The class-level hook stops
 * the stub server that the first test leaves running.
 */
package com.calnelor.magazine.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.R;
import com.calnelor.magazine.activities.MagazineStoreActivity;

import stubserver.StubServer;

/** The store's first start with the server down (empty database), then a tap once it is back; and with a catalogue that is an error document. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreOfflineTest {

    @AfterClass
    public static void serverStop() {
        // errorViewThenTapReloads restarts the stub server and never stops it, so it is stopped
        // once after the whole class.
        StubServer.stop();
    }

    @Test
    public void errorViewThenTapReloads() {
        Host host = new Host();
        host.screens = new File("target/screens-store");
        // Stopping first makes the initial catalogue request fail and empties the rows.
        StubServer.stop();
        MagazineStoreActivity a = (MagazineStoreActivity) host.start(new Intent(host.app, MagazineStoreActivity.class), -1);
        host.run(3000);
        host.show(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.refresh_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.scrollView).getVisibility());
        assertEquals("[哎呀，杂志无法加载出来, 点击页面加载]",
                StoreTest.texts(a.findViewById(R.id.store_layout), new ArrayList<String>()).toString());

        StubServer.start();
        // The tap on the store layout triggers the reload. The dialog is checked right after the
        // click, before any run, because the loading dialog is shown at once.
        a.findViewById(R.id.store_layout).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing() && StoreTest.texts(loading.getWindow().getDecorView(),
                new ArrayList<String>()).contains("正在加载杂志…"));
        for (int t = 0; t < 100 && StoreTest.rows(a).getChildCount() < 2; t++) {
            host.run(100);
        }
        host.show(a);
        assertEquals(View.GONE, a.findViewById(R.id.refresh_layout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.scrollView).getVisibility());
        // Ten children: the non-row child 0 plus the newest row and eight group rows.
        assertEquals(10, StoreTest.rows(a).getChildCount());
    }

    @Test
    public void aCatalogueAnsweredWithAnErrorDocumentShowsTheErrorView() throws Exception {
        Host host = new Host();
        StubServer.stop();
        // Only requests whose hi header is 3003 get the error document; serve answers every other
        // request with 404.
        HttpServer busy = StoreRulesTest.serve(80, "3003", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<error>busy</error>\n");
        try {
            MagazineStoreActivity a = (MagazineStoreActivity) host.start(new Intent(host.app, MagazineStoreActivity.class), -1);
            host.run(3000);
            assertEquals(View.VISIBLE, a.findViewById(R.id.refresh_layout).getVisibility());
            assertEquals("[哎呀，杂志无法加载出来, 点击页面加载]",
                    StoreTest.texts(a.findViewById(R.id.store_layout), new ArrayList<String>()).toString());
        } finally {
            // Stopped with no delay in finally, so port 80 is released even when an assertion
            // fails.
            busy.stop(0);
        }
    }
}
