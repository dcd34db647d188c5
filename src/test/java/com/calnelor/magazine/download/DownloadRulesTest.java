package com.calnelor.magazine.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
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
        HashMap<String, Object> data = PullXmlUtil.listMagContext(new Host().app,
                "http://api.example/content.ashx?afid=1001", "831");
        MagInfo mag = (MagInfo) data.get("maginfo");
        assertEquals("1001 10", mag.getId() + " " + mag.getNumPage());
        List<ChapterInfo> chapters = (List<ChapterInfo>) data.get("chapters");
        assertEquals(4, chapters.size());
        ChapterInfo c = chapters.get(2);
        assertEquals("1001 3 街拍达人 6 t_006.jpg", c.getMagId() + " " + c.getChapterNo() + " "
                + c.getChapterName() + " " + c.getChapterIndex() + " " + c.getChapterCoverImgId());
        Map<String, Object> media = (Map<String, Object>) data.get("multimedias");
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
        new LoadMagXmlDownloadAsyTask(store, "831").execute("http://api.example/content.ashx?afid=9999");
        host.run(1000);
        assertEquals(host.app.getString(R.string.network_is_not_good), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void queueWorksOldestFirstAndHoldsEachOnce() throws Exception {
        DownloadManagerDBUtil queue = DownloadManagerDBUtil.getInstance(new Host().app);
        assertTrue(queue.insert("q2"));
        Thread.sleep(5);
        assertTrue(queue.insert("q1"));
        assertFalse(queue.insert("q2"));
        assertEquals("q2", queue.selectFristDowanloadInfo());
        queue.delete("q2");
        assertEquals("q1", queue.selectFristDowanloadInfo());
        queue.delete("q1");
    }

    @Test
    public void serviceQueuesAMagazineOnceAndMarksItWaiting() {
        MainActivity.isAppLive = false; // no app screen: the service only queues
        Host host = new Host();
        MagazineDBUtil db = MagazineDBUtil.getInstance(host.app);
        db.insert(PullXmlUtil.listMag(host.app, "833"), "833");
        assertEquals(-1, db.getDownloadState("1005"));
        Intent start = new Intent(host.app, DownloadImageService.class).putExtra("magId", "1005");
        host.startService(start);
        host.startService(start);
        host.startService(new Intent(host.app, DownloadImageService.class));
        host.run(300);
        assertEquals(2, db.getDownloadState("1005"));
        DownloadManagerDBUtil queue = DownloadManagerDBUtil.getInstance(host.app);
        assertEquals(Arrays.asList("1005"), queue.selectAllDowanloadInfo());
        queue.delete("1005");
    }

    @Test
    public void offlineTapOnANewCoverOnlyToasts() {
        Host host = new Host();
        MagazineDBUtil.getInstance(host.app).insert(PullXmlUtil.listMag(host.app, "832"), "832");
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        GridView grid = DownloadTest.group(host, "832");
        DownloadTest.tap(grid, 1);
        host.run(300);
        assertEquals(host.app.getString(R.string.network_is_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, MagazineDBUtil.getInstance(host.app).getDownloadState("1004"));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void pageOutsideMagazinesFolderRefused() {
        new Host();
        assertFalse(DownloadUtil.downloadImage("../escape", "001", DownloadUtil.DownloadType.CONTENT));
        assertFalse(new File(Directory.MAGAZINES + "/../escape/p_001.jpg").exists());
        for (Map<String, String> r : StubServer.records()) {
            assertFalse(r.get("path").contains("escape"));
        }
    }
}
