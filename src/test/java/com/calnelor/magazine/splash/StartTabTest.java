/*
 * Checks which tab MainActivity opens on when the device has no active network. Before every test
 * the connectivity manager's active network is cleared, so each test runs offline. One test seeds
 * the has-data flag and a magazine row, then goes through the launch and splash. The other starts
 * MainActivity directly on an empty database. Each result is read from the tab host's current tag,
 * the latest toast and the images of the two tab buttons.
 */
package com.calnelor.magazine.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.R;
import com.calnelor.magazine.activities.MainActivity;
import com.calnelor.magazine.database.LoadMagazineStoreData;
import com.calnelor.magazine.database.MagazineDBUtil;
import com.calnelor.magazine.entities.MagInfo;

/** The tab MainActivity opens on when offline (no server: the ad requests fail). */
@RunWith(RobolectricTestRunner.class)
public class StartTabTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own Host.
     */
    private final Host host = new Host();

    @Before
    public void offline() {
        // A null active network info makes the connectivity manager report no connection for
        // everything the app asks after this point.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    private TabActivity main() {
        // Cast to TabActivity so the tests can read the tab host's current tag.
        return (TabActivity) host.start(new Intent(host.app, MainActivity.class), -1);
    }

    @Test
    public void offlineWithStoredDataOpensTheCategoryTabWithAToast() {
        // Both the has-data flag and a stored magazine row are prepared, so the app finds local
        // data when it starts offline.
        LoadMagazineStoreData.setHasData(true, host.app);
        MagInfo mag = new MagInfo();
        mag.setId("1001");
        mag.setTitle("2013年第5期");
        mag.setCategory("831");
        mag.setCoverImId("c1001");
        mag.setContent("http://api.example/content.ashx?afid=1001");
        mag.setCustomerId("831");
        MagazineDBUtil.getInstance(host.app).insert(mag);
        // Unlike main(), this launches through the splash; the run afterwards gives the splash
        // time to hand over before front() is read.
        host.launch();
        host.run(2500);
        TabActivity main = (TabActivity) host.front();
        assertTrue("no entrance ad offline: the frame follows the splash", main instanceof MainActivity);
        assertEquals("myMagazineCategory", main.getTabHost().getCurrentTabTag());
        assertEquals(host.app.getString(R.string.network_disconnect), ShadowToast.getTextOfLatestToast());
        SplashTest.assertImage(R.drawable.my_magazines_onclick_130, main, R.id.my_magazines);
        SplashTest.assertImage(R.drawable.magazines_store_unclick_130, main, R.id.magazines_store);
    }

    @Test
    public void offlineWithoutStoredDataOpensTheStore() {
        // Without the has-data flag and with no stored rows, the frame stays on the store tab.
        TabActivity main = main();
        assertEquals("magazineStore", main.getTabHost().getCurrentTabTag());
        // A null latest text means no toast was shown at all during this test.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
