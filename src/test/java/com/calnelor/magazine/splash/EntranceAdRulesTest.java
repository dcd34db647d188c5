/*
 * Checks the entrance ad's rules: when an ad is shown, which ad of the server's reply is picked,
 * and what a tap and back do. The ad helper builds an EntranceAd whose start and end times lie at
 * offsets from now and writes its picture where the app looks for it. Two tests run with no stub
 * server and hand the ad straight to WelcomeActivity or EntranceAdActivity; the other starts the
 * server on modified data and leaves the ad to the normal launch.
 */
package com.calnelor.magazine.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.R;
import com.calnelor.magazine.StubServerBase;
import com.calnelor.magazine.activities.EntranceAdActivity;
import com.calnelor.magazine.activities.MainActivity;
import com.calnelor.magazine.activities.WelcomeActivity;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.entities.Adurl;
import com.calnelor.magazine.entities.EntranceAd;

import stubserver.StubServer;

/**
 * The entrance ad's rules: its time window, and a tap on it (no server: the fetch fails); which ad of
 * the server's reply is shown (the server on a copy of stubs/data with other ads).
 */
@RunWith(RobolectricTestRunner.class)
public class EntranceAdRulesTest {
    /**
     * One day in milliseconds; the long literal keeps the product from overflowing int.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * from and to are offsets from now in ms, formatted the way the ad's times are read; for
     * example ad(-DAY, DAY) gives a window from yesterday to tomorrow. The picture is written as
     * the id plus ".jpg" under ENTRANCE_AD.
     */
    private static EntranceAd ad(long from, long to) throws Exception {
        new File(Directory.ENTRANCE_AD).mkdirs();
        try (FileOutputStream out = new FileOutputStream(Directory.ENTRANCE_AD + "9.jpg")) {
            Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        EntranceAd ad = new EntranceAd();
        ad.setId("9");
        ad.setPhourl("http://api.example/entrance/9.jpg");
        ad.setBtime(f.format(new Date(System.currentTimeMillis() + from)));
        ad.setEtime(f.format(new Date(System.currentTimeMillis() + to)));
        ad.setLinkurl("http://api.example/web/ad-9.html");
        ad.setAdurl(new Adurl());
        return ad;
    }

    @Test
    public void anAdOutsideItsWindowIsNotShown() throws Exception {
        Host host = new Host();
        WelcomeActivity welcome = (WelcomeActivity) host.launch();
        // onSuccess is called directly with an ad whose window ended a day ago, so the splash must
        // go on to MainActivity without showing it.
        welcome.onSuccess(ad(-2 * DAY, -DAY));
        host.run(2500);
        assertTrue(host.front() instanceof MainActivity);
    }

    /**
     * The server's reply lists ad 6 before ad 7, and the screen must get ad 7.
     */
    @Test
    public void anAdOfAnotherTypeAheadOfATypeOneIsPassedOver() throws Exception {
        Path data = StubServerBase.dataWith("ads.txt", ads -> Arrays.asList("entrance|6|4|2|10|http://api.example/web/ad-6.html",
                "entrance|7|1|2|10|http://api.example/web/ad-7.html"));
        // The property is set before start so the stub reads the copied data; finally stops the
        // server and clears the property so later tests get the default data.
        System.setProperty("stubserver.data", data.toString());
        StubServer.start();
        try {
            Host host = new Host();
            host.launch();
            host.run(2500);
            assertTrue(host.front() instanceof EntranceAdActivity);
            assertEquals("7", ((EntranceAd) host.front().getIntent().getSerializableExtra("entranceAd")).getId());
        } finally {
            StubServer.stop();
            System.clearProperty("stubserver.data");
        }
    }

    /**
     * A window around now lets the ad show; a tap must load its link in the WebView, keep the
     * screen past the 4 s run, and back must lead on to MainActivity.
     */
    @Test
    public void aTapOpensTheAdsPageAndBackGoesOn() throws Exception {
        Host host = new Host();
        EntranceAdActivity screen = (EntranceAdActivity) host.start(new Intent(host.app, EntranceAdActivity.class)
                .putExtra("entranceAd", ad(-DAY, DAY)), -1);
        screen.findViewById(R.id.entrance_ad_bg).performClick();
        WebView page = (WebView) screen.findViewById(R.id.entrance_ad_webview);
        assertEquals("http://api.example/web/ad-9.html", shadowOf(page).getLastLoadedUrl());
        host.run(4000);
        assertTrue("the page stops the show timer", host.front() == screen);
        screen.onBackPressed();
        host.run(200);
        assertTrue(host.front() instanceof MainActivity);
    }
}
