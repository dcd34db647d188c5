/*
 * Checks that a second tap on a cover whose download was cut short fetches only the remaining
 * pages and finishes it. The first tap is stalled at page 4 of 1003, and the closed flag ends the
 * download there. pagesFetched reads page numbers from StubServer's records to show where the
 * second run starts.
 */
package com.calnelor.magazine.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.StubServerBase;
import com.calnelor.magazine.activities.MagazineDetailActivity;
import com.calnelor.magazine.activities.MainActivity;
import com.calnelor.magazine.database.MagazineDBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** A download left unfinished when the app closed goes on when its cover is tapped again. */
@RunWith(RobolectricTestRunner.class)
public class DownloadResumeTest extends StubServerBase {

    static List<String> pagesFetched() {
        List<String> out = new ArrayList<>();
        for (Map<String, String> r : StubServer.records()) {
            if (r.get("path").startsWith("/iphonefashion/1003/images/p_")) {
                // The prefix is 29 characters, so the next three are the page number:
                // ".../p_004.jpg" gives "004".
                out.add(r.get("path").substring(29, 32));
            }
        }
        return out;
    }

    @Test
    public void unfinishedDownloadGoesOnWhenTappedAgain() {
        final Host host = new Host();
        MagazineDBUtil db = MagazineDBUtil.getInstance(host.app);
        GridView grid = DownloadTest.group(host, "832");
        Semaphore stall = DownloadTest.stallAt(host, "1003", 4);
        DownloadTest.tap(grid, 0);
        host.run(1500);
        MainActivity.isAppLive = false; // the app is closed (MainActivity.onDestroy) after page 4
        stall.release();
        host.run(1500);
        // State 0 with four of nine pages saved, which the cover shows as downloading 4/9.
        assertEquals(0, db.getDownloadState("1003"));
        assertEquals(4, db.getPagesCount("1003"));
        System.out.println("pages before: " + pagesFetched() + " covers " + DownloadTest.covers(grid));
        assertTrue(DownloadTest.covers(grid).contains("1003 downloading 4/9"));

        MainActivity.isAppLive = true; // the app is started again
        // Clearing the records leaves only the second run's requests to inspect.
        StubServer.clearRecords();
        DownloadTest.tap(grid, 0);
        host.run(3000);
        System.out.println("pages after: " + pagesFetched());
        // Fetching restarts at page 004, not 001, and ends at 009.
        assertEquals("[004, 005, 006, 007, 008, 009]", pagesFetched().toString());
        assertEquals(1, db.getDownloadState("1003"));
        assertEquals(9, db.getPagesCount("1003"));
        // the tap on a downloading cover also opens the reader
        assertEquals(MagazineDetailActivity.class, host.front().getClass());
        assertEquals("1003", host.front().getIntent().getStringExtra("magId"));
    }
}
