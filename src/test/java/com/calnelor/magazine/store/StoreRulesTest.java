/*
 * Exercises the rules beneath the store, using the stub server and the app's database singletons.
 * PullXmlUtil parses the catalogue and a magazine's page media, and the group and magazine tables
 * handle insert and reload. Further tests cover an update through the download content provider,
 * observer cleanup when screens close, daily-news pruning, and the group grid's start position.
 * Most tests write to the database directly and then start an activity through Host to see the
 * effect. serve builds one-off HTTP servers for documents the stub server lacks, and mag, group
 * and ids are fixtures that StoreTest also uses.
 */
package com.calnelor.magazine.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.R;
import com.calnelor.magazine.StubServerBase;
import com.calnelor.magazine.activities.MagazineStoreActivity;
import com.calnelor.magazine.activities.MagzineGroupActivity;
import com.calnelor.magazine.database.DailyNewsDBUtil;
import com.calnelor.magazine.database.GroupDBUtil;
import com.calnelor.magazine.database.MagazineDBUtil;
import com.calnelor.magazine.download.DownloadContentProvider;
import com.calnelor.magazine.entities.DailyNews;
import com.calnelor.magazine.entities.GroupInfo;
import com.calnelor.magazine.entities.MagInfo;
import com.calnelor.magazine.entities.MagazineGroup;
import com.calnelor.magazine.utils.HandlerContainer;
import com.calnelor.magazine.utils.PullXmlUtil;

/** The rules under the store: catalogue parsing, reload, daily-news pruning, the group grid's position. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest extends StubServerBase {
    Host host = new Host();

    @Test
    @SuppressWarnings("unchecked")
    public void catalogueParsing() {
        // The returned map holds the group list under listMagazineGroup and the per-group magazine
        // lists under listGroupInfo.
        HashMap<String, Object> all = PullXmlUtil.listAllGroupMaglist(host.app, null);
        List<MagazineGroup> groups = (List<MagazineGroup>) all.get("listMagazineGroup");
        assertEquals(8, groups.size());
        MagazineGroup g = groups.get(0);
        assertEquals("831 时装搭配", g.getCustomerId() + " " + g.getName());
        assertTrue(g.getIconUrl().endsWith("/groupicon/831.png") && g.getMagUrl().length() > 0);
        GroupInfo info = ((List<GroupInfo>) all.get("listGroupInfo")).get(0);
        assertEquals("831", info.getCustomerId());
        MagInfo m = info.getMaglist().get(1);
        assertEquals(2, info.getMaglist().size());
        // Four fields are joined with spaces, so one assertion checks id, title as delivered,
        // category and cover image id.
        assertEquals("1002 潮流风尚##2013年第4期 fashion cover_snapshot", m.getId() + " " + m.getTitle() + " "
                + m.getCategory() + " " + m.getCoverImId());
        assertTrue(m.getContent().endsWith("afid=1002"));
    }

    /** A server on 127.0.0.1:port that answers the requests of interface hi (any, if null) with xml, the rest with 404. */
    static HttpServer serve(int port, String hi, String xml) throws IOException {
        // Port 0 lets the system pick a free port, which pageMediaWithAnEmptyValueOrWithoutSpaces
        // reads back from getAddress. A backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            byte[] body = xml.getBytes(StandardCharsets.UTF_8);
            // A null hi answers every request; otherwise only a matching hi request header gets
            // the document.
            boolean asked = hi == null || hi.equals(ex.getRequestHeaders().getFirst("hi"));
            // A length of -1 tells HttpExchange there is no body, so the 404 is sent empty.
            ex.sendResponseHeaders(asked ? 200 : 404, asked ? body.length : -1);
            ex.getResponseBody().write(asked ? body : new byte[0]);
            // Closing the exchange finishes the response so the client is not left waiting.
            ex.close();
        });
        server.start();
        return server;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pageMediaWithAnEmptyValueOrWithoutSpaces() throws IOException {
        // A map entry of type 15 whose title is empty, with one point and one location, written
        // with a line break after every tag.
        String map = "<dict>\n<key>type</key>\n<string>15</string>\n<key>title</key>\n<string></string>\n"
                + "<key>point</key>\n<string>10_20</string>\n<key>location</key>\n<array>\n<string>1,2</string>\n</array>\n</dict>\n";
        // A web entry of type 13 with no whitespace between tags, carrying two frames and two
        // links.
        String web = "<dict><key>type</key><string>13</string><key>framearry</key><array><string>1_2,3_4</string>"
                + "<string>5_6,7_8</string></array><key>linkurlarry</key><array><string>l1</string><string>l2</string></array></dict>";
        // Each expected string starts with its two-character type, which is also the key into the
        // parsed multimedias map: "15 00110_20||1,2&#" is looked up under "15".
        String[] expected = { "15 00110_20||1,2&#", "13 0011_2,3_4|l1|null||5_6,7_8|l2|null#" };
        int i = 0;
        for (String dict : new String[] { map, web }) {
            // Each entry is served by its own server as page_001 of magazine m9, so one dict
            // cannot affect the other's parse.
            HttpServer server = serve(0, null, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<magazine>\n<id>m9</id>\n"
                    + "<multimedias>\n<key>page_001</key>\n<array>\n" + dict + "</array>\n</multimedias>\n</magazine>\n");
            try {
                HashMap<String, Object> parsed = PullXmlUtil.listMagContext(host.app,
                        "http://127.0.0.1:" + server.getAddress().getPort() + "/content.ashx?afid=m9", "831");
                String type = expected[i].substring(0, 2);
                assertEquals(expected[i++], type + " " + ((HashMap<String, Object>) parsed.get("multimedias")).get(type));
            } finally {
                server.stop(0);
            }
        }
    }

    /**
     * Fixture magazine: the title has the ## form that catalogueParsing shows, and the content URL
     * ends in afid plus the id, as the catalogue's do.
     */
    static MagInfo mag(String id) {
        MagInfo m = new MagInfo();
        m.setId(id);
        m.setTitle("T##" + id);
        m.setCategory("c");
        m.setCover("x");
        m.setCoverImId("cover_snapshot");
        m.setContent("http://api.example/content.ashx?afid=" + id);
        return m;
    }

    static MagazineGroup group(String id) {
        MagazineGroup g = new MagazineGroup();
        g.setCustomerId(id);
        g.setName("G" + id);
        g.setMagUrl("u");
        return g;
    }

    /**
     * Reads MAG_ID in cursor order and closes the cursor, so callers pass a fresh cursor and must
     * not reuse it.
     */
    static List<String> ids(Cursor c) {
        List<String> ids = new ArrayList<>();
        while (c.moveToNext()) {
            ids.add(c.getString(c.getColumnIndex("MAG_ID")));
        }
        c.close();
        return ids;
    }

    @Test
    public void reloadHidesWhatTheServerDroppedButKeepsDownloads() {
        GroupDBUtil groups = GroupDBUtil.getInstance(host.app);
        MagazineDBUtil mags = MagazineDBUtil.getInstance(host.app);
        groups.insert(Arrays.asList(group("901"), group("902")));
        // Inserting a list without 902 is a reload, and it must drop 902 from the useful groups
        // while keeping 901.
        groups.insert(Arrays.asList(group("901")));
        List<String> useful = new ArrayList<>();
        for (MagazineGroup g : groups.queryAllUsefulGroup()) {
            useful.add(g.getCustomerId());
        }
        assertTrue(useful.contains("901") && !useful.contains("902"));
        mags.insert(Arrays.asList(mag("a1"), mag("a2"), mag("a3")), "901");
        MagInfo done = mag("a2");
        done.setClickState(1);
        // a2 gets click state 1 before the reload that lists only a1.
        mags.updateButtonState(done);
        mags.insert(Arrays.asList(mag("a1")), "901");
        // After the reload a3 is hidden, while a2 stays visible because of its click state.
        assertEquals(Arrays.asList("a1", "a2"), ids(mags.selectAllVisibleBookMagByGroup("901")));
        mags.insert(Arrays.asList(mag("a3"), mag("a1")), "901");
        // Re-listed magazines come first in the server's order, and the kept a2 follows them.
        assertEquals(Arrays.asList("a3", "a1", "a2"), ids(mags.selectAllVisibleBookMagByGroup("901")));
    }

    @Test
    public void magazineRowsWithoutTheirCustomerOrRow() {
        MagazineDBUtil mags = MagazineDBUtil.getInstance(host.app);
        mags.insert(Arrays.asList(mag("r1")), "904");
        // Only MAG_ID and the state are put, leaving out MAG_CUSTOME_ID.
        ContentValues state = new ContentValues(); // a download state update, without MAG_CUSTOME_ID
        state.put("MAG_ID", "r1");
        state.put("MAG_CLICK_STATE", 2);
        // The update goes through the content resolver to DownloadContentProvider and must report
        // exactly one changed row.
        assertEquals(1, host.app.getContentResolver().update(DownloadContentProvider.MAGAZINE_CONTENT_URI, state,
                "MAG_ID=?", new String[] { "r1" }));
        assertEquals(2, mags.getDownloadState("r1"));
        // An id that was never inserted yields -1.
        assertEquals(-1, mags.getReadState("r2"));
    }

    @Test
    public void aFinishedDownloadOutsideTheLatelyRowKeepsItsCovers() {
        MagazineStoreActivity a = StoreTest.store(host);
        MagazineDBUtil mags = MagazineDBUtil.getInstance(host.app);
        View lately = StoreTest.row(a, "最新杂志");
        List<String> shown = StoreTest.texts(lately, new ArrayList<String>());
        Message done = new Message(); // as the shelf's download task sends it for a magazine it has finished
        done.what = HandlerContainer.UPDATE_PROGRESS;
        // Picks a magazine that is not in the newest row: 1002 if 1001 is listed there, otherwise
        // 1001.
        done.obj = mags.getMagInfo(ids(mags.selectAllVisibleBookMagByGroupLately()).contains("1001") ? "1002" : "1001");
        HandlerContainer.getInstance().sendMessage(done);
        host.run(300);
        assertTrue(shown.contains("未下载"));
        // The texts captured before the message must be unchanged afterwards, so the row's covers
        // and states stay as they were.
        assertEquals(shown, StoreTest.texts(lately, new ArrayList<String>()));
    }

    @Test
    public void closedStoreAndGroupGridStopWatchingTheirMagazines() {
        Uri magazines = DownloadContentProvider.MAGAZINE_CONTENT_URI;
        StoreTest.store(host).finish();
        host.run(100);
        Intent more = new Intent(host.app, MagzineGroupActivity.class).putExtra("groupName", "时装搭配")
                .putExtra("customeId", "831").putExtra("isBack", true);
        host.start(more, -1).finish();
        host.run(100);
        // Each of these URIs under the magazine content URI must have no observers left. The
        // watched string is the assertion message, so a failure names the URI.
        for (String watched : new String[] { "RECENT", "RECENT831", "831", "start", "finish" }) {
            assertEquals(watched, 0, shadowOf(host.app.getContentResolver())
                    .getContentObservers(Uri.withAppendedPath(magazines, watched)).size());
        }
    }

    @Test
    public void dailyNewsPrunedToSevenDays() {
        ArrayList<DailyNews> old = new ArrayList<>();
        for (int id : new int[] { 10, 20 }) {
            DailyNews n = new DailyNews();
            n.setId(id);
            // id / 10 turns ids 10 and 20 into the day digits 1 and 2.
            n.setListDate("2013/01/0" + id / 10 + " 08:00:00");
            n.setImages("http://api.example/dailynews/" + id + ".jpg");
            old.add(n);
        }
        DailyNewsDBUtil.getInstance(host.app).insert(old);
        // Starting the store loads the server's daily news and prunes the table.
        StoreTest.store(host);
        ArrayList<DailyNews> kept = DailyNewsDBUtil.getInstance(host.app).selectAllDailyNews();
        assertEquals(7, kept.size());
        for (DailyNews n : kept) {
            // Every kept id is above 20, so both seeded entries were removed.
            assertTrue(n.getId() > 20);
        }
    }

    @Test
    public void groupGridOpensAtTheTappedMagazine() {
        List<MagInfo> list = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            list.add(mag("g" + i));
        }
        MagazineDBUtil.getInstance(host.app).insert(list, "903");
        // Touch mode is on, as after a real tap, before the grid is opened.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // the user tapped "more"
        Intent more = new Intent(host.app, MagzineGroupActivity.class).putExtra("groupName", "G903")
                .putExtra("customeId", "903").putExtra("magId", "g25").putExtra("isBack", true);
        GridView grid = (GridView) host.start(more, -1).findViewById(R.id.gridview);
        host.run(300);
        assertEquals(30, grid.getCount());
        // The tapped magazine g25 is at index 25, and the grid opens with index 24 as its first
        // visible position.
        assertEquals(24, grid.getFirstVisiblePosition());
    }

    @Test
    public void coversShowTheirDownloadStateOnResume() {
        MagazineStoreActivity a = StoreTest.store(host);
        MagazineDBUtil mags = MagazineDBUtil.getInstance(host.app);
        // Magazines 1001 to 1003 get click states 0, 2 and 1, each with 10 pages and a pages count
        // of 3.
        int[] states = { 0, 2, 1 };
        for (int i = 0; i < 3; i++) {
            MagInfo m = mag("100" + (i + 1));
            m.setClickState(states[i]);
            m.setNumPage(10);
            m.setPagesCount(3);
            mags.updateButtonState(m);
            mags.updatePageNum(m);
            mags.updatePagesCount(m);
        }
        // Pausing and resuming the bottom activity of the stack makes the store re-read these
        // states on resume.
        host.stack.get(0).pause().resume();
        host.run(300);
        View fashion = StoreTest.row(a, "时装搭配");
        assertEquals("[时装搭配, 更多, 2013年第5期, 下载中, 2013年第4期, 等待下载]",
                StoreTest.texts(fashion, new ArrayList<String>()).toString());
        ProgressBar bar = (ProgressBar) ((ViewGroup) fashion.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.progress);
        // The first cover's bar shows the pages count 3 as progress against the 10 pages as max.
        assertEquals("3/10", bar.getProgress() + "/" + bar.getMax());
        assertTrue(StoreTest.texts(StoreTest.row(a, "美容护肤"), new ArrayList<String>()).contains("已下载"));
    }

    @Test
    public void withoutSdCardTheLoadSaysSo() {
        // With external storage reported as removed, starting the store must show a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.start(new Intent(host.app, MagazineStoreActivity.class), -1);
        host.run(1000);
        assertEquals("没有检测到SD卡", ShadowToast.getTextOfLatestToast());
    }
}
