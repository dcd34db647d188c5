/*
 * Reader tests for magazine 1001. open downloads the magazine through the group screen and opens
 * it. The tests then drive the pager, spot markers, chapter list, bookmarks and sharing through
 * Host, checking screens by centre pixels and texts. Page files are numbered from 1 while pager
 * items count from 0, so item 2 shows p_003.jpg. The last two tests call the split and database
 * code directly, without the reader.
 */
package com.calnelor.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calnelor.magazine.activities.HotWebView;
import com.calnelor.magazine.activities.MagazineDetailActivity;
import com.calnelor.magazine.activities.PlayVideoActivity;
import com.calnelor.magazine.activities.WeiboShareActivity;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.database.BookmarkDBUtil;
import com.calnelor.magazine.database.MagazineDBUtil;
import com.calnelor.magazine.download.DownloadImageService;
import com.calnelor.magazine.download.DownloadTest;
import com.calnelor.magazine.entities.BookmarkInfo;
import com.calnelor.magazine.widget.YokaViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.weibo.net.Weibo;

/** The reader on magazine 1001 of the server replacement, downloaded through the app's own path. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest extends StubServerBase {
    private static final String MAG = "1001";
    private static final File SCREENS = new File("target/screens-reader");
    @Rule
    public TestName name = new TestName();
    private Host host;
    private MagazineDetailActivity reader;

    /** Opens 1001 as the app does: its cover in the group screen downloads it, then opens the reader. */
    private void open() {
        host = new Host();
        host.screens = new File(SCREENS, name.getMethodName());
        GridView covers = DownloadTest.group(host, "831");
        MagazineDBUtil db = MagazineDBUtil.getInstance(host.app);
        if (db.getDownloadState(MAG) != 1) {
            DownloadTest.tap(covers, 0);
            for (int t = 0; t < 300 && db.getDownloadState(MAG) != 1; t++) {
                host.run(100);
            }
        }
        DownloadTest.tap(covers, 0);
        host.run(300);
        reader = (MagazineDetailActivity) host.front();
    }

    private YokaViewPager pager() {
        return (YokaViewPager) reader.findViewById(R.id.detail_view_pager);
    }

    private ViewGroup page(int item) {
        return (ViewGroup) pager().getPositionView(item);
    }

    /**
     * Centre pixel of the bitmap in the page's content image, compared with fileColour to tell
     * which file is on screen.
     */
    private int shownColour(int item) {
        Bitmap b = ((BitmapDrawable) ((ImageView) page(item).findViewById(R.id.magazine_content)).getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private int fileColour(int page) {
        // The page number is zero padded to three digits; for example, 3 gives p_003.jpg.
        Bitmap b = BitmapFactory.decodeFile(Directory.MAGAZINES + "/" + MAG + String.format("/p_%03d.jpg", page));
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * A direct move, followed by 200 ms for the pager to settle.
     */
    private void goTo(int item) {
        pager().setCurrentItem(item, false);
        host.run(200);
    }

    /** Taps the n-th media marker of the page shown. */
    private void tapSpot(int n) {
        // Child 0 of a page is its content, so the n-th marker is child 1 + n.
        page(pager().getCurrentItem()).getChildAt(1 + n).performClick();
        host.run(200);
    }

    private static void shot(Dialog d, String file) throws Exception {
        // The dialog's content frame holds a single root view, and that is what gets saved.
        shot(((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0), file);
    }

    /** Saves a view that lives outside the activity's window (dialog, popup). */
    private static void shot(View v, String file) throws Exception {
        // Width is fixed at 480 pixels and height goes up to 800. The bitmap is at least 1 pixel
        // tall because createBitmap rejects a height of zero.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 480, v.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(480, Math.max(1, v.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        SCREENS.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(SCREENS, file + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void showsPageOneAndSwipesToPageTwo() {
        open();
        assertEquals("1", text(reader.getWindow().getDecorView(), R.id.current_page_number));
        assertEquals(fileColour(1), shownColour(0));
        long t = SystemClock.uptimeMillis();
        // A swipe from x 300 to 60 in four 60-pixel moves, 10 ms apart, then 800 ms for the pager
        // to settle on the next page.
        pager().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        for (int i = 1; i <= 4; i++) {
            pager().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300 - i * 60, 200, 0));
        }
        pager().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 60, 200, 0));
        host.run(800);
        host.show(reader);
        assertEquals(1, pager().getCurrentItem());
        assertEquals("2", text(reader.getWindow().getDecorView(), R.id.current_page_number));
        assertEquals(fileColour(2), shownColour(1));
        // The two files must differ, or the colour checks above could not tell the pages apart.
        assertNotEquals(fileColour(1), fileColour(2));
    }

    @Test
    public void pageArrivingWhileOpenIsShown() {
        open();
        // Deleting p_010.jpg leaves item 9 without its image file.
        File last = new File(Directory.MAGAZINES + "/" + MAG + "/p_010.jpg");
        last.delete();
        goTo(9);
        int placeholder = shownColour(9);
        page(9).findViewById(R.id.magazine_content).performLongClick();
        // Bookmarking is refused with a warning while the page file is missing.
        assertEquals(host.app.getString(R.string.bm_cannot_sign_warn), ShadowToast.getTextOfLatestToast());
        host.startService(new Intent(host.app, DownloadImageService.class).putExtra("magId", MAG));
        // Up to 10 s for the download service to write the file, then 300 ms for the open reader
        // to show it.
        for (int t = 0; t < 100 && !last.exists(); t++) {
            host.run(100);
        }
        host.run(300);
        host.show(reader);
        assertEquals(fileColour(10), shownColour(9));
        assertNotEquals(placeholder, shownColour(9));
    }

    @Test
    public void chapterListJumpsToTheChapter() throws Exception {
        open();
        reader.findViewById(R.id.list_button).performClick();
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView().findViewById(R.id.pop_list_view);
        shot(popup.getContentView(), "chapters");
        // The popup lists four chapters. Its second row is chapter 003, and tapping it closes the
        // popup and moves to item 2, page 3.
        assertEquals(4, list.getCount());
        View row = list.getChildAt(1);
        assertEquals("003", text(row, R.id.list_win_book_num));
        assertEquals("春夏新装", text(row, R.id.list_win_book_title));
        row.performClick();
        host.run(200);
        assertTrue(!popup.isShowing());
        assertEquals(2, pager().getCurrentItem());
        assertEquals("3", text(reader.getWindow().getDecorView(), R.id.current_page_number));
        assertEquals(fileColour(3), shownColour(2));
    }

    @Test
    public void bookmarkWithNoteIsListedAndOpensItsPage() throws Exception {
        open();
        goTo(3);
        // A long press on a page that is present opens the bookmark dialog. Signing with a note
        // closes it.
        page(3).findViewById(R.id.magazine_content).performLongClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.popup_bookmark_edittext)).setText("春装搭配");
        shot(popup, "bookmark-add");
        popup.findViewById(R.id.popup_bookmark_sign_button).performClick();
        assertTrue(!popup.isShowing());
        goTo(0);
        // The book title opens the bookmarks dialog; the first row carries the note just saved.
        reader.findViewById(R.id.book_title).performClick();
        Dialog marks = ShadowDialog.getLatestDialog();
        ListView list = (ListView) marks.findViewById(R.id.bookmark_listview);
        host.run(300);
        shot(marks, "bookmarks");
        Cursor c = (Cursor) list.getItemAtPosition(0);
        assertEquals("春装搭配", c.getString(c.getColumnIndex("MARK_CONTENT")));
        assertEquals("潮流风尚", text(list.getChildAt(0), R.id.magazine_name_bookmark));
        // Tapping the row brings the pager back to the bookmarked item 3.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(3, pager().getCurrentItem());
    }

    @Test
    public void emptyNoteIsRefused() {
        open();
        page(0).findViewById(R.id.magazine_content).performLongClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.popup_bookmark_edittext)).setText("  ");
        popup.findViewById(R.id.popup_bookmark_sign_button).performClick();
        assertEquals(host.app.getString(R.string.bm_sign_null_warn), ShadowToast.getTextOfLatestToast());
        assertTrue(popup.isShowing());
        assertTrue(!BookmarkDBUtil.getInstance(host.app).isExistForBookmark("p_001", MAG));
    }

    @Test
    public void webSpotOpensHotWebViewOnItsLink() {
        open();
        goTo(1);
        // The second marker on page 2 starts HotWebView with that marker's link and the page
        // number as a string.
        tapSpot(1);
        Activity web = host.front();
        assertTrue(web instanceof HotWebView);
        assertEquals("http://api.example/web/1001-2b.html", web.getIntent().getStringExtra("webUrl"));
        assertEquals("2", web.getIntent().getStringExtra("pageNumber"));
    }

    @Test
    public void phoneSpotShowsTelDialog() throws Exception {
        open();
        goTo(3);
        host.show(reader);
        // The first marker on page 4 opens a dialog with the name and number of the phone spot.
        tapSpot(0);
        Dialog tel = ShadowDialog.getLatestDialog();
        shot(tel, "tel");
        assertEquals("订阅热线", text(tel.getWindow().getDecorView(), R.id.name));
        assertEquals("4008101234", text(tel.getWindow().getDecorView(), R.id.number));
    }

    @Test
    public void mapSpotsShowTheirPlaceAndLocateTheDevice() throws Exception {
        open();
        // Each row gives the pager item, the expected title and the expected coordinate text. The
        // location button appends the fix that HostApplication set.
        String[][] spots = { { "4", "旗舰店", "39.9087,116.3975\n39.9151,116.4039" }, { "8", "体验中心", "31.2304,121.4737" } };
        for (String[] spot : spots) {
            goTo(Integer.parseInt(spot[0]));
            tapSpot(0);
            Dialog map = ShadowDialog.getLatestDialog();
            assertEquals(spot[1], text(map.getWindow().getDecorView(), R.id.map_title_textview));
            assertEquals(spot[2], text(map.getWindow().getDecorView(), R.id.baidumapsView));
            map.findViewById(R.id.map_location_btn).performClick();
            host.run(300);
            shot(map, "map-" + spot[0]);
            assertEquals(spot[2] + "\n我的位置 31.23,121.47", text(map.getWindow().getDecorView(), R.id.baidumapsView));
            map.findViewById(R.id.map_back).performClick();
            assertTrue(!map.isShowing());
        }
    }

    @Test
    public void videoSpotOpensPlayVideo() {
        open();
        goTo(6);
        // The first marker on page 7 starts PlayVideoActivity with the marker's video address.
        tapSpot(0);
        Activity video = host.front();
        assertTrue(video instanceof PlayVideoActivity);
        assertEquals("http://api.example/video/1001-7.mp4", video.getIntent().getStringExtra("video_url"));
    }

    @Test
    public void sinaShareSignsInFirstThenPostsThePage() {
        open();
        goTo(1);
        reader.findViewById(R.id.share_button).performClick();
        host.run(500);
        host.show(reader);
        String page = Directory.MAGAZINES + "/" + MAG + "/p_002.jpg";
        // The Weibo button opens WeiboShareActivity with the path of the current page's image
        // file.
        reader.findViewById(R.id.my_magazine_sina_weibo).performClick();
        host.run(500);
        WeiboShareActivity editor = (WeiboShareActivity) host.front();
        assertEquals(page, editor.getIntent().getStringExtra("imagePath"));
        ((EditText) editor.findViewById(R.id.weibo_content_text)).setText("春夏新装");
        editor.findViewById(R.id.weibo_share_button).performClick();
        host.run(1000);
        // The last entry in Weibo.POSTS must hold the typed text and the image path, and the
        // reader must be the front again.
        String[] post = Weibo.POSTS.get(Weibo.POSTS.size() - 1);
        assertEquals("春夏新装 " + page, post[1] + " " + post[2]);
        assertEquals(reader, host.front());
        // A second press starts the share activity straight away; the check reads it from the
        // started intents without running Host.
        reader.findViewById(R.id.my_magazine_sina_weibo).performClick();
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(WeiboShareActivity.class.getName(), share.getComponent().getClassName());
    }

    @Test
    public void mediaStringsSplitPerPage() {
        // splitMediaData groups marker strings by page number. This input gives pages 2 and 10,
        // two markers on page 2 and one on page 10, and a null input gives an empty map.
        HashMap<Integer, ArrayList<String[]>> web = MagazineDetailActivity.splitMediaData(
                "00220_485,98_664|http://a/1|null||150_40,120_90|http://a/2|null#010100_300|N|1#");
        assertEquals(2, web.size());
        assertEquals(2, web.get(2).size());
        assertEquals("http://a/2", web.get(2).get(1)[1]);
        assertEquals("100_300", web.get(10).get(0)[0]);
        assertTrue(MagazineDetailActivity.splitMediaData(null).isEmpty());
    }

    @Test
    public void bookmarkIsReplacedPerPage() {
        BookmarkDBUtil db = BookmarkDBUtil.getInstance(RuntimeEnvironment.getApplication());
        // A second insert for the same page and magazine replaces the first note; a different page
        // keeps its own row, so magazine 9 ends with two rows.
        db.insert(new BookmarkInfo("9", 1, "p_002", "A##B", "t", "one"));
        db.insert(new BookmarkInfo("9", 1, "p_002", "A##B", "t", "two"));
        db.insert(new BookmarkInfo("9", 2, "p_003", "A##B", "t", "three"));
        assertEquals("two", db.getContentByMagId("p_002", "9"));
        assertEquals("three", db.getContentByMagId("p_003", "9"));
        Cursor c = db.selectAllBookmark();
        int rows = 0;
        while (c.moveToNext()) {
            rows += "9".equals(c.getString(c.getColumnIndex("MAG_ID"))) ? 1 : 0;
        }
        c.close();
        assertEquals(2, rows);
    }
}
