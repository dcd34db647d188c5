/*
 * Checks a download started from a store row in MagazineStoreActivity. The first cover of the
 * latest row (row 1) names a new magazine, and that magazine is tapped in the later row that lists
 * it. A stall at page 2 lets both rows be read mid-download. Both rows must then show it done, and
 * the server must have received its download report.
 */
package com.calnelor.magazine.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.R;
import com.calnelor.magazine.StubServerBase;
import com.calnelor.magazine.activities.MagazineStoreActivity;
import com.calnelor.magazine.activities.MainActivity;
import com.calnelor.magazine.database.MagazineDBUtil;

import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** A cover tapped in a store row downloads; its row and the latest row show the progress. */
@RunWith(RobolectricTestRunner.class)
public class DownloadStoreRowTest extends StubServerBase {

    @Test
    public void storeRowCoverDownloadsWithProgressInItsRows() {
        Host host = new Host();
        MainActivity.isAppLive = true; // the tab screen is up (MainActivity.onCreate)
        ViewGroup rows = (ViewGroup) host.start(new Intent(host.app, MagazineStoreActivity.class), -1)
                .findViewById(R.id.linearLayout);
        // Waits up to 100 times at 100 ms each for at least three rows, then a further 1.5 s for
        // their covers.
        for (int t = 0; t < 100 && rows.getChildCount() < 3; t++) {
            host.run(100);
        }
        host.run(1500);
        AdapterView<?> latest = (AdapterView<?>) rows.getChildAt(1).findViewById(R.id.listview);
        // The cover string is the id followed by " new", so stripping that suffix leaves the
        // magId.
        String mag = DownloadTest.covers(latest).get(0).replace(" new", "");
        AdapterView<?> group = null;
        // Rows from index 2 on are searched until one lists that magazine as new.
        for (int i = 2; group == null; i++) {
            AdapterView<?> row = (AdapterView<?>) rows.getChildAt(i).findViewById(R.id.listview);
            group = DownloadTest.covers(row).contains(mag + " new") ? row : null;
        }
        Semaphore stall = DownloadTest.stallAt(host, mag, 2);
        DownloadTest.tap(group, DownloadTest.covers(group).indexOf(mag + " new"));
        host.run(2000);
        System.out.println("rows: " + DownloadTest.covers(latest) + " " + DownloadTest.covers(group));
        // The total comes from the database, so the expected progress is 2 of that count.
        String pages = MagazineDBUtil.getInstance(host.app).getMagInfo(mag).getNumPage() + "";
        assertTrue(DownloadTest.covers(group).contains(mag + " downloading 2/" + pages));
        assertTrue(DownloadTest.covers(latest).contains(mag + " downloading 2/" + pages));
        stall.release();
        host.run(2000);
        System.out.println("rows: " + DownloadTest.covers(latest) + " " + DownloadTest.covers(group));
        assertTrue(DownloadTest.covers(group).contains(mag + " done"));
        assertTrue(DownloadTest.covers(latest).contains(mag + " done"));
        // The first report request under 13 names this magazine.
        assertEquals(mag, StubServer.records("13").get(0).get("param.magid"));
    }
}
