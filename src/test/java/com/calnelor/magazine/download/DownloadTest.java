/*
 * Drives the magazine download through the group screen and holds helpers the other download tests
 * share. group opens a customer's covers, tap clicks one, and covers renders each cover's state as
 * a string. stallAt blocks the download at a chosen page, and served reads a file from the stub
 * server. The main test taps two covers, releases the stalls one at a time, and checks fetch
 * order, saved files, database rows, reports and the reader a finished cover opens.
 */
package com.calnelor.magazine.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.R;
import com.calnelor.magazine.StubServerBase;
import com.calnelor.magazine.activities.MagazineDetailActivity;
import com.calnelor.magazine.activities.MagzineGroupActivity;
import com.calnelor.magazine.activities.MainActivity;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.database.ChapterDBUtil;
import com.calnelor.magazine.database.DownloadManagerDBUtil;
import com.calnelor.magazine.database.MagazineDBUtil;
import com.calnelor.magazine.entities.ChapterInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Two covers of a group tapped one after the other: both magazines download, in turn. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends StubServerBase {

    /** The group screen as the store opens it, with its covers loaded. */
    public static GridView group(Host host, String customeId) {
        MainActivity.isAppLive = true; // the tab screen is up (MainActivity.onCreate)
        // The customer id is sent as both customeId and groupName; the 1.5 s run lets the covers
        // load before the grid is read.
        host.start(new Intent(host.app, MagzineGroupActivity.class).putExtra("customeId", customeId)
                .putExtra("groupName", customeId), -1);
        host.run(1500);
        return (GridView) host.front().findViewById(R.id.gridview);
    }

    public static void tap(AdapterView<?> grid, int position) {
        // getChildAt counts among the views now laid out, so position matches the item position
        // only while the first item is shown.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
    }

    /** Each cover as "magId state progress/max", the state told by its label. */
    public static List<String> covers(AdapterView<?> grid) {
        List<String> labels = new ArrayList<>();
        // The labels are kept in state order so a label's index picks its name; the third label
        // maps to "downloading".
        for (int id : new int[] { R.string.mag_load_none, R.string.mag_waiting_download, R.string.mag_load_doing,
                R.string.mag_load_finish }) {
            labels.add(grid.getResources().getString(id));
        }
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ProgressBar bar = (ProgressBar) grid.getChildAt(i).findViewById(R.id.progress);
            // Each item is a Cursor row whose MAG_ID column gives the id.
            Cursor c = (Cursor) grid.getItemAtPosition(i);
            CharSequence label = ((TextView) grid.getChildAt(i).findViewById(R.id.book_state_textview)).getText();
            // A label outside the four gives index -1 and get throws. Progress is added only while
            // the bar is shown, as in "1001 downloading 5/10".
            out.add(c.getString(c.getColumnIndex("MAG_ID")) + " "
                    + Arrays.asList("new", "waiting", "downloading", "done").get(labels.indexOf(label.toString()))
                    + (bar.isShown() ? " " + bar.getProgress() + "/" + bar.getMax() : ""));
        }
        return out;
    }

    /**
     * Holds the download once magId's page is saved and announced to every row (a stalled network) until the test
     * releases it. "RECENT" + customer id is the last of a page's notices.
     */
    public static Semaphore stallAt(Host host, final String magId, final int page) {
        // It starts with no permits, so the observer's acquire blocks until the test calls
        // release.
        final Semaphore stall = new Semaphore(0);
        final MagazineDBUtil db = MagazineDBUtil.getInstance(host.app);
        host.app.getContentResolver().registerContentObserver(
                Uri.withAppendedPath(DownloadContentProvider.MAGAZINE_CONTENT_URI,
                        "RECENT" + db.getMagInfo(magId).getCustomerId()), false,
                new ContentObserver(null) {
                    // held makes the observer block at most once, so later notices pass straight
                    // through.
                    boolean held;

                    @Override
                    public void onChange(boolean selfChange) {
                        if (!held && db.getPagesCount(magId) == page) {
                            held = true;
                            stall.acquireUninterruptibly();
                        }
                    }
                });
        return stall;
    }

    static byte[] served(String path) throws Exception {
        // Reads the file as the stub server serves it, to compare with what the download saved.
        try (InputStream in = new URL("http://images.magazine.example/iphonefashion/" + path).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void twoCoversDownloadOneAfterTheOther() throws Exception {
        final Host host = new Host();
        GridView grid = group(host, "831");
        assertEquals(Arrays.asList("1001 new", "1002 new"), covers(grid));
        // a stalled network holds 1001 after its page 5 and 1002 after its page 4
        Semaphore stall1001 = stallAt(host, "1001", 5);
        Semaphore stall1002 = stallAt(host, "1002", 4);
        tap(grid, 0);
        tap(grid, 1);
        host.run(2000);
        // 1001 is held at 5 of 10 pages while 1002 waits in the queue.
        assertEquals(Arrays.asList("1001 downloading 5/10", "1002 waiting"), covers(grid));
        stall1001.release();
        host.run(2000);
        // Releasing 1001 lets it finish; 1002 then starts and is held at 4 of 8.
        assertEquals(Arrays.asList("1001 done", "1002 downloading 4/8"), covers(grid));
        stall1002.release();
        // Polls up to 100 times at 100 ms each for both to be done.
        for (int t = 0; t < 100 && !covers(grid).equals(Arrays.asList("1001 done", "1002 done")); t++) {
            host.run(100);
        }
        assertEquals(Arrays.asList("1001 done", "1002 done"), covers(grid));

        // one after the other: every page of 1001 before the first of 1002
        List<String> gets = new ArrayList<>();
        for (Map<String, String> r : StubServer.records()) {
            if (r.get("path").startsWith("/iphonefashion/100")) {
                // Cutting the 15-character "/iphonefashion/" leaves paths such as
                // "1001/images/p_010.jpg".
                gets.add(r.get("path").substring(15));
            }
        }
        System.out.println("files fetched: " + gets);
        // 1001's last page must be fetched before 1002's chapter cover t_004.
        assertTrue(gets.toString(), gets.indexOf("1001/images/p_010.jpg") < gets.indexOf("1002/images/t_004.jpg"));

        // every page lands decrypted in its magazine's folder: the server's picture, plain
        for (String mag : new String[] { "1001:10:1,3,6,9", "1002:8:1,4,7" }) {
            String[] m = mag.split(":");
            for (int p = 1; p <= Integer.parseInt(m[1]); p++) {
                String name = String.format("p_%03d.jpg", p);
                byte[] file = Files.readAllBytes(new File(Directory.MAGAZINES + "/" + m[0] + "/" + name).toPath());
                byte[] served = served(m[0] + "/images/" + name);
                // A page keeps the served length and must start with the JPEG start marker FF D8;
                // only bytes 16 onward are compared with the server's.
                assertEquals(served.length, file.length);
                assertEquals((byte) 0xFF, file[0]);
                assertEquals((byte) 0xD8, file[1]);
                assertArrayEquals(Arrays.copyOfRange(served, 16, served.length), Arrays.copyOfRange(file, 16, file.length));
            }
            for (String c : m[2].split(",")) {
                String name = String.format("t_%03d.jpg", Integer.parseInt(c));
                // Chapter covers are saved byte for byte as served.
                assertArrayEquals(served(m[0] + "/images/" + name),
                        Files.readAllBytes(new File(Directory.MAGAZINES + "/" + m[0] + "/" + name).toPath()));
            }
        }

        // the database holds the structure, chapters and media; the queue is empty
        MagazineDBUtil db = MagazineDBUtil.getInstance(host.app);
        assertEquals(10, db.getMagInfo("1001").getNumPage());
        assertEquals(10, db.getPagesCount("1001"));
        assertEquals(1, db.getDownloadState("1002"));
        List<ChapterInfo> chapters = ChapterDBUtil.getInstance(host.app).getChapterInfo("1001");
        assertEquals(4, chapters.size());
        assertEquals("春夏新装", chapters.get(1).getChapterName());
        assertEquals(3, chapters.get(1).getChapterIndex());
        System.out.println("media: " + db.getWebData("1001") + " / " + db.getTelData("1001") + " / "
                + db.getMapData("1001") + " / " + db.getVideoData("1001"));
        // 1002 carries no web media.
        assertNull(db.getWebData("1002"));
        assertNull(DownloadManagerDBUtil.getInstance(host.app).selectFristDowanloadInfo());

        // the server's record shows the two download reports
        List<String> reported = new ArrayList<>();
        // Reports are requests under 13, one per finished magazine, in download order.
        for (Map<String, String> r : StubServer.records("13")) {
            reported.add(r.get("param.magid"));
        }
        assertEquals(Arrays.asList("1001", "1002"), reported);

        // a downloaded cover opens the reader
        tap(grid, 1);
        host.run(300);
        assertEquals(MagazineDetailActivity.class, host.front().getClass());
        Intent reader = host.front().getIntent();
        assertEquals("1002 8 潮流风尚##2013年第4期 true", reader.getStringExtra("magId") + " "
                + reader.getIntExtra("magTotalNum", 0) + " " + reader.getStringExtra("magTitle") + " "
                + reader.getBooleanExtra("firstEnter", false));
        // Opening the reader sets 1002's read state to 1.
        assertEquals(1, db.getReadState("1002"));
    }
}
