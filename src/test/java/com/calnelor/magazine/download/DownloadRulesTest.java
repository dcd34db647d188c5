/*
 * Checks the rules under the magazine download one by one. PullXmlUtil parses a structure into a
 * MagInfo, chapters and per-kind media strings. A failed structure load toasts and starts no
 * service, and the queue hands out its oldest row and refuses duplicates. The service only queues
 * while isAppLive is false. Other tests cover an offline tap, a path outside the magazines folder,
 * extra saved pages, a missing page and a lost network. The download, waitFor and end helpers
 * prepare a row, wait on its state and stop the loop, and each loop test calls end in a finally
 * block.
 */
package com.calnelor.magazine.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.GridView;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.R;
import com.calnelor.magazine.StubServerBase;
import com.calnelor.magazine.activities.MainActivity;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.database.DownloadManagerDBUtil;
import com.calnelor.magazine.database.MagazineDBUtil;
import com.calnelor.magazine.entities.ChapterInfo;
import com.calnelor.magazine.entities.MagInfo;
import com.calnelor.magazine.thread.LoadMagXmlDownloadAsyTask;
import com.calnelor.magazine.utils.DownloadUtil;
import com.calnelor.magazine.utils.PullXmlUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The rules beneath the download: structure, queue, state moves, refusals and failures. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest extends StubServerBase {

    @Test
    @SuppressWarnings("unchecked")
    public void structureParsesIntoChaptersAndMediaStrings() {
        // Customer 831's magazine 1001 parses into ten pages and four chapters.
        HashMap<String, Object> data = PullXmlUtil.listMagContext(new Host().app,
                "http://api.example/content.ashx?afid=1001", "831");
        MagInfo mag = (MagInfo) data.get("maginfo");
        assertEquals("1001 10", mag.getId() + " " + mag.getNumPage());
        List<ChapterInfo> chapters = (List<ChapterInfo>) data.get("chapters");
        assertEquals(4, chapters.size());
        ChapterInfo c = chapters.get(2);
        // The third list item is chapter 3; its index 6 and cover t_006.jpg come from the
        // structure.
        assertEquals("1001 3 街拍达人 6 t_006.jpg", c.getMagId() + " " + c.getChapterNo() + " "
                + c.getChapterName() + " " + c.getChapterIndex() + " " + c.getChapterCoverImgId());
        Map<String, Object> media = (Map<String, Object>) data.get("multimedias");
        // Each media string joins entries that end in '#' and split their fields with '|'. Key 13
        // holds two such entries, and the entries under 15 list coordinate pairs joined by '&'.
        assertEquals("00220_485,98_664|http://api.example/web/1001-2.html|null#"
                + "002150_40,120_90|http://api.example/web/1001-2b.html|null#", media.get("13"));
        assertEquals("004100_300|订阅热线|4008101234#", media.get("14"));
        assertEquals("005120_220|旗舰店|39.9087,116.3975&39.9151,116.4039&#009200_260|体验中心|31.2304,121.4737&#",
                media.get("15"));
        assertEquals("007160_400|http://api.example/video/1001-7.mp4|http://api.example/media/1001-7.jpg#",
                media.get("2"));
    }

    @Test
    public void failedStructureToastsAndStartsNothing() {
        Host host = new Host();
        Activity store = Robolectric.buildActivity(Activity.class).setup().get();
        // afid 9999 is not on the server, so the structure load fails.
        new LoadMagXmlDownloadAsyTask(store, "831").execute("http://api.example/content.ashx?afid=9999");
        host.run(1000);
        assertEquals(host.app.getString(R.string.network_is_not_good), ShadowToast.getTextOfLatestToast());
        // No service start is recorded after the failure.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void queueWorksOldestFirstAndHoldsEachOnce() throws Exception {
        DownloadManagerDBUtil queue = DownloadManagerDBUtil.getInstance(new Host().app);
        assertTrue(queue.insert("q2"));
        // The pause puts q1's insertion after q2's in time, so oldest first names q2.
        Thread.sleep(5);
        assertTrue(queue.insert("q1"));
        // A second insert of an id already queued returns false and adds no row.
        assertFalse(queue.insert("q2"));
        assertEquals("q2", queue.selectFristDowanloadInfo());
        queue.delete("q2");
        // Deleting the first row makes the next oldest the first.
        assertEquals("q1", queue.selectFristDowanloadInfo());
        queue.delete("q1");
    }

    @Test
    public void serviceQueuesAMagazineOnceAndMarksItWaiting() {
        MainActivity.isAppLive = false; // no app screen: the service only queues
        Host host = new Host();
        MagazineDBUtil db = MagazineDBUtil.getInstance(host.app);
        // Customer 833's list gives 1005 a row in state -1, never downloaded.
        db.insert(PullXmlUtil.listMag(host.app, "833"), "833");
        assertEquals(-1, db.getDownloadState("1005"));
        Intent start = new Intent(host.app, DownloadImageService.class).putExtra("magId", "1005");
        host.startService(start);
        host.startService(start);
        // The same start twice plus a start without a magId still leave a single queue row.
        host.startService(new Intent(host.app, DownloadImageService.class));
        host.run(300);
        // State 2 marks the magazine waiting.
        assertEquals(2, db.getDownloadState("1005"));
        DownloadManagerDBUtil queue = DownloadManagerDBUtil.getInstance(host.app);
        assertEquals(Arrays.asList("1005"), queue.selectAllDowanloadInfo());
        // Removes the row this test queued.
        queue.delete("1005");
    }

    @Test
    public void offlineTapOnANewCoverOnlyToasts() {
        Host host = new Host();
        MagazineDBUtil.getInstance(host.app).insert(PullXmlUtil.listMag(host.app, "832"), "832");
        // With no active network, the tap must end before any download starts.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        GridView grid = DownloadTest.group(host, "832");
        DownloadTest.tap(grid, 1);
        host.run(300);
        assertEquals(host.app.getString(R.string.network_is_unavailable), ShadowToast.getTextOfLatestToast());
        // The state stays -1 and no service start is recorded.
        assertEquals(-1, MagazineDBUtil.getInstance(host.app).getDownloadState("1004"));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void pageOutsideMagazinesFolderRefused() {
        new Host();
        // A magId that steps to the parent folder is refused: the call returns false, no file
        // appears outside Directory.MAGAZINES and no request path contains it.
        assertFalse(DownloadUtil.downloadImage("../escape", "001", DownloadUtil.DownloadType.CONTENT));
        assertFalse(new File(Directory.MAGAZINES + "/../escape/p_001.jpg").exists());
        for (Map<String, String> r : StubServer.records()) {
            assertFalse(r.get("path").contains("escape"));
        }
    }

    /**
     * The app is up and magId (pages on the server: magazines.txt) is tapped, its database row saying pages/got and
     * its folder made (as its shown cover makes it).
     */
    static MagazineDBUtil download(Host host, String customerId, String magId, int pages, int got) {
        // isAppLive true lets the service's loop run, where false would only queue.
        MainActivity.isAppLive = true;
        new File(Directory.MAGAZINES + "/" + magId).mkdirs();
        // Drains service starts already recorded, so a later getNextStartedService sees only new
        // ones.
        while (shadowOf(host.app).getNextStartedService() != null) {
            // the app's start asked for the service while nothing was queued
        }
        MagazineDBUtil db = MagazineDBUtil.getInstance(host.app);
        db.insert(PullXmlUtil.listMag(host.app, customerId), customerId);
        MagInfo m = db.getMagInfo(magId);
        // The stored page total and saved count are overwritten with pages and got, so a test can
        // declare more pages than the server has or more saved than the total.
        m.setNumPage(pages);
        m.setPagesCount(got);
        db.updatePageNum(m);
        db.updatePagesCount(m);
        host.startService(new Intent(host.app, DownloadImageService.class).putExtra("magId", magId));
        return db;
    }

    /**
     * Polls at most 30 times at 100 ms each and returns quietly if the state is never reached;
     * callers assert the state afterwards.
     */
    static void waitFor(Host host, MagazineDBUtil db, String magId, int state) {
        for (int t = 0; t < 30 && db.getDownloadState(magId) != state; t++) {
            host.run(100);
        }
    }

    /** Stops the service's loop (the app leaves) and empties the queue. */
    static void end(String... magIds) {
        MainActivity.isAppLive = false;
        for (String magId : magIds) {
            DownloadManagerDBUtil.getInstance(new Host().app).delete(magId);
        }
    }

    @Test
    public void magazineWithMorePagesSavedThanItHasLeavesTheQueueForTheNext() {
        Host host = new Host();
        try {
            // 1006 declares six pages but counts eight saved; it is queued first, so the loop must
            // get past it to finish 1007.
            download(host, "834", "1006", 6, 8);
            MagazineDBUtil db = download(host, "835", "1007", 6, 0);
            waitFor(host, db, "1007", 1);
            assertEquals(1, db.getDownloadState("1007"));
            // Neither magazine is left in the queue.
            assertNull(DownloadManagerDBUtil.getInstance(host.app).selectFristDowanloadInfo());
        } finally {
            end("1006", "1007");
        }
    }

    @Test
    public void pageMissingOnTheServerIsTriedThriceThenTheDownloadStops() {
        Host host = new Host();
        try {
            MagazineDBUtil db = download(host, "836", "1008", 7, 0); // the server has six pages
            host.run(2000);
            int tries = 0;
            for (Map<String, String> r : StubServer.records()) {
                tries += r.get("path").equals("/iphonefashion/1008/images/p_007.jpg") ? 1 : 0;
            }
            // p_007 is requested three times before the loop gives up; the six saved pages stay
            // and the state falls back to 0.
            assertEquals(3, tries);
            assertEquals(6, db.getPagesCount("1008"));
            assertEquals(0, db.getDownloadState("1008"));
        } finally {
            end("1008");
        }
    }

    @Test
    public void pageLostWhileOfflineStopsTheDownloadThere() {
        final Host host = new Host();
        final ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo online = cm.getActiveNetworkInfo();
        final MagazineDBUtil db = MagazineDBUtil.getInstance(host.app);
        final AtomicInteger saved = new AtomicInteger();
        // offline once page 3 is saved, so page 4 cannot be saved; online again after page 5
        File page4 = new File(Directory.MAGAZINES + "/1009/p_004.jpg");
        // A directory made at page 4's file path means that page cannot be written as a file, even
        // once the network returns.
        page4.mkdirs();
        host.app.getContentResolver().registerContentObserver(
                Uri.withAppendedPath(DownloadContentProvider.MAGAZINE_CONTENT_URI, "837"), false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // getAndSet lets each new page count act once: at 3 the network goes away,
                        // at 5 it comes back.
                        int page = db.getPagesCount("1009");
                        if (page != saved.getAndSet(page) && (page == 3 || page == 5)) {
                            shadowOf(cm).setActiveNetworkInfo(page == 3 ? null : online);
                        }
                    }
                });
        try {
            download(host, "837", "1009", 6, 0);
            host.run(2000);
            // The download stops at three pages in state 0 and does not go on once the network is
            // back.
            assertEquals(3, db.getPagesCount("1009"));
            assertEquals(0, db.getDownloadState("1009"));
        } finally {
            // Restores the network and removes the blocking directory for the tests that follow.
            shadowOf(cm).setActiveNetworkInfo(online);
            page4.delete();
            end("1009");
        }
    }
}
