/*
 * Follows a cold launch through the splash, the entrance ad and MainActivity. It checks timing,
 * the requests recorded by the stub server, and the store tab's banner and pop-up. The long test
 * steps the looper to fixed points on the launch timeline and asserts which screen is in front at
 * each. The pop-ups are read from AdvertAuxiliaryUtil's static cacheMap by reflection, keyed by
 * creative URL. The tab test checks that each bottom button switches the tab and sets all three
 * button images.
 */
package com.calnelor.magazine.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.R;
import com.calnelor.magazine.StubServerBase;
import com.calnelor.magazine.activities.EntranceAdActivity;
import com.calnelor.magazine.activities.MainActivity;
import com.calnelor.magazine.activities.WelcomeActivity;
import com.calnelor.magazine.utils.AdvertAuxiliaryUtil;

import stubserver.StubServer;

/** From the launcher: splash, the entrance ad, the main frame on the store tab with its ads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashTest extends StubServerBase {

    @Test
    public void splashThenEntranceAdThenStoreTabWithItsAds() {
        Host host = new Host();
        host.screens = new File("target/screens-splash");
        host.launch();
        host.run(1500);
        assertTrue("the splash plays its animation", host.front() instanceof WelcomeActivity);
        host.run(1000);
        Activity ad = host.front();
        assertTrue(ad instanceof EntranceAdActivity);
        assertNotNull(((ImageView) ad.findViewById(R.id.entrance_ad_bg)).getDrawable());
        host.run(500);
        // The first request recorded under "127" must name ad 7 with pointId 1, and the show
        // tracker must have been called with ad=7.
        Map<String, String> shown = StubServer.records("127").get(0);
        assertEquals("7", shown.get("param.advid"));
        assertEquals("1", shown.get("param.pointId"));
        assertEquals("ad=7", record("/track/show").get("query"));
        host.run(1500);
        assertTrue("the ad stays for its show time", host.front() == ad);

        host.run(2000);
        TabActivity main = (TabActivity) host.front();
        assertTrue(main instanceof MainActivity);
        assertEquals("magazineStore", main.getTabHost().getCurrentTabTag());
        assertImage(R.drawable.magazines_store_onclick_130, main, R.id.magazines_store);
        assertImage(R.drawable.my_magazines_unclick_130, main, R.id.my_magazines);

        // The server names an InMobi entry (platform 3): the banner shows and is traced.
        View banner = main.findViewById(R.id.inmobiAdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The first request under "2012" must carry action "2" and advid 13 once the banner shows.
        assertEquals("2", StubServer.records("2012").get(0).get("param.action"));
        assertEquals("13", StubServer.records("2012").get(0).get("param.advid"));

        // The store's pop-up (delay 2 s, shown 5 s) over the store tab.
        host.run(1500);
        // The pop-up is found in the static cache by its creative URL; a null lookup here fails
        // the test with a NullPointerException on the next line.
        PopupWindow popup = popups().get("http://ads.example/creative/12.html");
        assertTrue(popup.isShowing());
        host.show(main);

        // Closing hides both the banner and its close button; INVISIBLE keeps their space in the
        // layout.
        main.findViewById(R.id.inmobiClose).performClick();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.inmobiClose).getVisibility());
        host.run(5500);
        // The second request under "2012" must carry action "1", sent after the close.
        assertEquals("1", StubServer.records("2012").get(1).get("param.action"));
        assertTrue("the pop-up closes after its time", !popup.isShowing());
    }

    /**
     * Returns the first recorded request whose path matches, and throws AssertionError instead of
     * returning null, so the caller can index the map directly.
     */
    private static Map<String, String> record(String path) {
        for (Map<String, String> r : StubServer.records()) {
            if (path.equals(r.get("path"))) {
                return r;
            }
        }
        throw new AssertionError("no request to " + path);
    }

    private static Map<String, PopupWindow> popups() {
        return ReflectionHelpers.getStaticField(AdvertAuxiliaryUtil.class, "cacheMap");
    }

    /**
     * Compares the resource id the drawable was created from, so the check holds whatever the
     * bitmap's size or contents are.
     */
    static void assertImage(int drawable, Activity a, int view) {
        assertEquals(drawable, shadowOf(((ImageView) a.findViewById(view)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachBottomButtonBringsItsTab() {
        Host host = new Host();
        host.screens = new File("target/screens-tabs");
        host.launch();
        // 6 s is enough for the launch to reach MainActivity before any button is pressed.
        host.run(6000);
        TabActivity main = (TabActivity) host.front();
        // Each row holds a button, then the images expected on the store, my-magazines and
        // settings buttons after it is pressed; the last row returns to the store, so the loop
        // ends where the launch began.
        int[][] buttons = {{R.id.my_magazines, R.drawable.magazines_store_unclick_130, R.drawable.my_magazines_onclick_130,
                R.drawable.more_settings_unclick_130}, {R.id.more_settings, R.drawable.magazines_store_unclick_130,
                R.drawable.my_magazines_unclick_130, R.drawable.more_settings_onclick_130}, {R.id.magazines_store,
                R.drawable.magazines_store_onclick_130, R.drawable.my_magazines_unclick_130,
                R.drawable.more_settings_unclick_130}};
        String[] tags = {"myMagazineCategory", "settings", "magazineStore"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i][0]).performClick();
            host.run(200);
            host.show(main);
            assertEquals(tags[i], main.getTabHost().getCurrentTabTag());
            // The visible tab content must be the decor view of the embedded activity that is now
            // current, not a stale one.
            assertEquals(main.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView(),
                    main.getTabHost().getCurrentView());
            SplashTest.assertImage(buttons[i][1], main, R.id.magazines_store);
            SplashTest.assertImage(buttons[i][2], main, R.id.my_magazines);
            SplashTest.assertImage(buttons[i][3], main, R.id.more_settings);
        }
    }
}
