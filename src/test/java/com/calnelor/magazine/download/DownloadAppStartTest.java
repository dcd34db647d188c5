/*
 * Checks that starting MainActivity again resumes a magazine download that stopped when the app
 * was marked closed. 1004 is stalled after page 2, and the closed flag stops it there. A new
 * MainActivity start then carries it through all six pages to state 1.
 */
package com.calnelor.magazine.download;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.StubServerBase;
import com.calnelor.magazine.activities.MainActivity;
import com.calnelor.magazine.database.MagazineDBUtil;

import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's main screen resumes a download an earlier session left unfinished. */
@RunWith(RobolectricTestRunner.class)
public class DownloadAppStartTest extends StubServerBase {

    @Test
    public void mainScreenResumesTheQueue() {
        Host host = new Host();
        MagazineDBUtil db = MagazineDBUtil.getInstance(host.app);
        GridView grid = DownloadTest.group(host, "832");
        Semaphore stall = DownloadTest.stallAt(host, "1004", 2);
        DownloadTest.tap(grid, 1);
        host.run(1500);
        MainActivity.isAppLive = false; // the app is closed after page 2
        stall.release();
        host.run(1500);
        // With isAppLive false, the released download stops at the two pages already saved.
        assertEquals(2, db.getPagesCount("1004"));

        host.start(new Intent(host.app, MainActivity.class), -1); // the app is started again
        // Polls up to 50 times at 100 ms each for the finished state 1.
        for (int t = 0; t < 50 && db.getDownloadState("1004") != 1; t++) {
            host.run(100);
        }
        assertEquals(1, db.getDownloadState("1004"));
        assertEquals(6, db.getPagesCount("1004"));
    }
}
