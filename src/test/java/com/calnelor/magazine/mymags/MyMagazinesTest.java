/*
 * Drives the shelf tab and the group grid of the running app under Robolectric and checks what the
 * user would see and what is left behind. Every test starts from the data that ShelfJob's setup
 * writes through Shelf.put, and most tests reach the shelf through Shelf.open. Screens are read as
 * bracketed text strings built by Shelf.rows, Shelf.row and Shelf.texts. Effects are checked in
 * the magazine and download databases, the magazine folders, started intents, dialogs and popups.
 * Each step is followed by host.run with a time span before its result is read, so asserts come
 * after the app has acted.
 */
package com.calnelor.magazine.mymags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.R;
import com.calnelor.magazine.activities.MagazineCategoryActivity;
import com.calnelor.magazine.activities.MagazineDetailActivity;
import com.calnelor.magazine.activities.MagazineSortActivity;
import com.calnelor.magazine.activities.MainActivity;
import com.calnelor.magazine.activities.MagzineGroupActivity;
import com.calnelor.magazine.activities.MyMagazineActivity;
import com.calnelor.magazine.activities.MyMagazineActivityNews;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.database.DownloadManagerDBUtil;
import com.calnelor.magazine.database.MagazineDBUtil;
import com.calnelor.magazine.download.DownloadContentProvider;
import com.calnelor.magazine.entities.MagazineGroup;

/** The shelf's and the group grid's jobs, one test each (data: Shelf.put). */
public class MyMagazinesTest extends ShelfJob {

    /**
     * The first row is the recent section holding 1005, the magazine Shelf.put leaves unread and
     * half downloaded. It is followed by one row per group with read magazines, in the database
     * order that groupRows takes from GroupDBUtil.
     */
    @Test
    public void showsRecentThenEachGroupWithProgressAndHelpOnce() {
        MyMagazineActivityNews a = Shelf.open(host);
        host.run(500);
        assertEquals("[最近下载][2013年夏季号][阅读]\n" + Shelf.groupRows(Arrays.asList("时装搭配", "美容护肤")), Shelf.rows(a));
        ListView list = (ListView) a.findViewById(R.id.my_magazine_listView);
        ProgressBar bar = (ProgressBar) list.getChildAt(0).findViewById(R.id.progress1);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Max 7 and progress 3 come from mag("1005", 0, 7, 3, "0") in Shelf.put: 7 pages in all, 3
        // fetched.
        assertEquals(7, bar.getMax());
        assertEquals(3, bar.getProgress());
        // A group's row shows a finished magazine, so its progress bar is hidden but keeps its
        // space (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, Shelf.row(a, "时装搭配").findViewById(R.id.progress1).getVisibility());
        View help = a.findViewById(R.id.help_image);
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        // Tapping the help image leaves a marker file at Directory.HELP_LAYOUT. The second open at
        // the end of this test then finds the help image GONE.
        assertTrue(new File(Directory.HELP_LAYOUT).exists());
        Shelf.back(a);
        // A back key on the shelf brings up the exit dialog, which is checked by its title text
        // followed by its confirm text.
        assertTrue(Shelf.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new StringBuilder())
                .contains("[" + a.getString(R.string.exit_dialog_title) + "][" + a.getString(R.string.exit_dialog_confirm) + "]"));
        host.show(a);
        assertEquals(View.GONE, Shelf.open(host).findViewById(R.id.help_image).getVisibility());
    }

    /**
     * The filter popup lists 全部 at position 0 and then the groups. The count of 9 is 全部 plus the
     * eight groups that ShelfRulesTest's saved-order test relies on.
     */
    @Test
    public void filterShowsOnlyTheChosenGroup() {
        MyMagazineActivityNews a = Shelf.open(host);
        a.findViewById(R.id.my_magazine_screen_button).performClick();
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView choices = (ListView) popup.getContentView().findViewById(R.id.select_List);
        assertEquals("全部", choices.getAdapter().getItem(0));
        int beauty = 1;
        // The group's position is found by scanning, so the test does not depend on the order of
        // the groups.
        while (!choices.getAdapter().getItem(beauty).equals("美容护肤")) {
            beauty++;
        }
        assertEquals(9, choices.getAdapter().getCount());
        // The position is passed as both position and id, with no view, so only the list's
        // item-click listener runs.
        choices.performItemClick(null, beauty, beauty);
        host.run(300);
        assertFalse(popup.isShowing());
        // Only the chosen group's row stays; the recent section goes as well, since 1005 belongs
        // to another group.
        assertEquals("[美容护肤][2013年第5期][阅读]\n", Shelf.rows(a));
        host.show(a);
    }

    /**
     * The sort button opens MagazineSortActivity, whose first visit shows a help view. Of the two
     * groups with read magazines, the lower one in the sort list is dragged to the top. The new
     * order must show on the shelf at once and again after the whole frame is closed and opened.
     */
    @Test
    public void draggingAGroupReordersTheShelfAndTheOrderSurvivesARestart() {
        MyMagazineActivityNews a = Shelf.open(host);
        a.findViewById(R.id.my_magazine_sort_button).performClick();
        host.run(500);
        Activity sort = host.front();
        assertTrue(sort instanceof MagazineSortActivity);
        View help = sort.findViewById(R.id.help_view);
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        ListView list = (ListView) sort.findViewById(R.id.listview);
        // the later of the two groups with read magazines goes to the top
        List<String> order = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            order.add(((MagazineGroup) list.getItemAtPosition(i)).getName());
        }
        // For example, if 美容护肤 is at index 2 and 时装搭配 at index 5, then 时装搭配 is moved, because 5 >
        // 2.
        String moved = order.indexOf("时装搭配") > order.indexOf("美容护肤") ? "时装搭配" : "美容护肤";
        String other = moved.equals("时装搭配") ? "美容护肤" : "时装搭配";
        View from = list.getChildAt(order.indexOf(moved));
        int x = from.getWidth() / 2;
        // x and y are the middle of the dragged row in the list's own coordinates, where the drag
        // starts.
        int y = (from.getTop() + from.getBottom()) / 2;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // The pause comes between the down event and the first move, so the held press lasts 800
        // ms before the row moves.
        host.run(800);
        touch(list, MotionEvent.ACTION_MOVE, x, y - from.getHeight() / 2);
        // The drag goes half a row up first and then to 2 pixels below the top of row 0, so it
        // ends inside the first row.
        touch(list, MotionEvent.ACTION_MOVE, x, list.getChildAt(0).getTop() + 2);
        host.show(sort);
        touch(list, MotionEvent.ACTION_UP, x, list.getChildAt(0).getTop() + 2);
        Shelf.back(sort);
        String shelf = "[最近下载][2013年夏季号][阅读]\n[" + moved + "][2013年第5期][阅读]\n[" + other + "][2013年第5期][阅读]\n";
        host.run(500);
        assertEquals(shelf, Shelf.rows(a));
        // getParent() is the tab frame, and finishing it closes the shelf with it. The next
        // Shelf.open starts a fresh frame, so a matching shelf shows that the order was stored.
        a.getParent().finish();
        host.run(200);
        assertEquals(shelf,
                Shelf.rows(Shelf.open(host)));
        Shelf.open(host).findViewById(R.id.my_magazine_sort_button).performClick();
        host.run(300);
        // The sort help is hidden on the second visit to the sort screen.
        assertEquals(View.GONE, host.front().findViewById(R.id.help_view).getVisibility());
    }

    /**
     * The event's down time and event time are both 0 and it has no meta state. It is dispatched
     * straight to the view and recycled afterwards, since obtain takes it from a shared pool.
     */
    private static void touch(View v, int action, int x, int y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * A long press on a cover enters edit mode, and after that a tap marks a cover instead of
     * opening it. Two magazines are marked and deleted here: 1005 from the recent row and 1003
     * from 美容护肤.
     */
    @Test
    public void deletingInEditModeRemovesFilesRowQueueAndState() {
        MyMagazineActivityNews a = Shelf.open(host);
        host.run(300);
        ListView list = (ListView) a.findViewById(R.id.my_magazine_listView);
        list.getChildAt(0).findViewById(R.id.book_img1).performLongClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_bar).getVisibility());
        list.getChildAt(0).findViewById(R.id.book_img1).performClick();
        Shelf.row(a, "美容护肤").findViewById(R.id.book_img1).performClick();
        host.run(200);
        // The edit bar's text counts the marked magazines, here 2.
        assertTrue(Shelf.texts(a.findViewById(R.id.edit_bar), new StringBuilder()).contains("已选择 2 本杂志"));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.delete_img1).getVisibility());
        host.show(a);
        a.findViewById(R.id.edit_del_botton).performClick();
        host.run(1000);
        assertEquals("[时装搭配][2013年第5期][阅读]\n", Shelf.rows(a));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.edit_bar).getVisibility());
        MagazineDBUtil db = MagazineDBUtil.getInstance(host.app);
        // A deleted magazine's download state goes to -1, and 1005 also leaves the download queue.
        assertEquals(-1, db.getDownloadState("1003"));
        assertEquals(-1, db.getDownloadState("1005"));
        assertFalse(DownloadManagerDBUtil.getInstance(host.app).isExistId("1005"));
        // Deleting keeps only the cover snapshot in a magazine's folder.
        assertEquals(Arrays.asList("cover_snapshot.jpg"), Arrays.asList(new File(Directory.MAGAZINES + "/1003").list()));
        assertEquals(Arrays.asList("cover_snapshot.jpg"), Arrays.asList(new File(Directory.MAGAZINES + "/1005").list()));
        // 1001 is untouched: 11 files, that is one cover plus the 10 pages that Shelf.mag fetched
        // for it.
        assertEquals(11, new File(Directory.MAGAZINES + "/1001").list().length);
        // The group screen for 832 still lists 1003, now with the mag_load_none text instead of
        // the read label.
        host.start(new Intent(host.app, MagzineGroupActivity.class).putExtra("customeId", "832").putExtra("groupName", "美容护肤"), -1);
        host.run(1000);
        assertTrue(Shelf.texts(host.front().getWindow().getDecorView(), new StringBuilder())
                .contains("[美容护肤][2013年第5期][" + a.getString(R.string.mag_load_none) + "]"));
    }

    /**
     * Tapping a cover starts MagazineDetailActivity for that magazine.
     */
    @Test
    public void coverOpensTheReaderWithTheFullTitle() {
        MyMagazineActivityNews a = Shelf.open(host);
        host.run(300);
        Shelf.row(a, "时装搭配").findViewById(R.id.book_img1).performClick();
        Intent reader = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MagazineDetailActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("1001", reader.getStringExtra("magId"));
        // The title joins the book name and the issue with "##", and magBookName carries the book
        // name alone.
        assertEquals("潮流风尚##2013年第5期", reader.getStringExtra("magTitle"));
        assertEquals("潮流风尚", reader.getStringExtra("magBookName"));
        // 10 is the page count that Shelf.put gave 1001.
        assertEquals(10, reader.getIntExtra("magTotalNum", 0));
        host.run(1000);
        assertTrue(Shelf.texts(host.front().getWindow().getDecorView(), new StringBuilder()).contains("[潮流风尚]"));
    }

    /**
     * Tapping a group in the category list switches the frame to tab 3, which shows
     * MyMagazineActivity with that group's grid. The grid opens the reader like the shelf does,
     * and deleting from the grid switches the frame to tab 1. A grid whose frame is closed no
     * longer follows the database.
     */
    @Test
    public void groupTappedInTheCategoriesShowsItsGridWhoseTapOpensTheReader() {
        TabActivity main = (TabActivity) host.start(new Intent(host.app, MainActivity.class), -1);
        TabHost tabs = main.getTabHost();
        Activity categories = host.start(new Intent(host.app, MagazineCategoryActivity.class), -1);
        ListView list = (ListView) categories.findViewById(R.id.magazine_category_listview);
        int fashion = 0;
        while (!((MagazineGroup) list.getItemAtPosition(fashion)).getName().equals("时装搭配")) {
            fashion++;
        }
        list.performItemClick(null, fashion, fashion);
        assertEquals(3, tabs.getCurrentTab());
        categories.finish();
        host.run(500);
        // Once the category screen is finished, the frame's current local activity is the group
        // grid.
        MyMagazineActivity grid = (MyMagazineActivity) main.getLocalActivityManager().getCurrentActivity();
        assertEquals("时装搭配", ((TextView) grid.findViewById(R.id.top_text)).getText().toString());
        GridView gv = (GridView) grid.findViewById(R.id.grid_view);
        assertEquals("[2013年第5期][阅读]", Shelf.texts(gv, new StringBuilder()));
        gv.performItemClick(gv.getChildAt(0), 0, 0);
        Intent reader = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MagazineDetailActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("潮流风尚##2013年第5期", reader.getStringExtra("magTitle"));
        assertEquals("潮流风尚", reader.getStringExtra("magBookName"));
        host.run(500);
        assertEquals("[2013年第5期][阅读]\n", Shelf.rows(gv.getAdapter(), gv)); // the grid behind the reader keeps its row
        host.front().finish();
        host.run(500);
        // The long-click listener is called directly with the first cell, which brings up the
        // delete dialog.
        gv.getOnItemLongClickListener().onItemLongClick(gv, gv.getChildAt(0), 0, 0);
        host.show(grid);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_ok).performClick();
        host.run(300);
        assertEquals(-1, MagazineDBUtil.getInstance(host.app).getDownloadState("1001"));
        // Confirming the delete sets 1001's state to -1, empties the grid and switches the frame
        // to tab 1.
        assertEquals(0, gv.getCount());
        assertEquals(1, tabs.getCurrentTab());
        // A key-down with code 4 on the grid leaves the frame on tab 1.
        grid.onKeyDown(4, new android.view.KeyEvent(0, 4));
        assertEquals(1, tabs.getCurrentTab());
        // once the frame is closed, its grid follows the database no more
        main.finish();
        host.run(300);
        saved(host, "1001", "831", 1);
        // The provider update in saved() would give 831 a magazine again, but the grid's adapter
        // stays empty.
        assertEquals(0, gv.getAdapter().getCount());
    }

    /** A magazine's state changed as the download service changes it. */
    private static void saved(Host host, String magId, String customerId, int state) {
        // The update goes through the content resolver to DownloadContentProvider's magazine URI,
        // selected by MAG_ID. It sets the click state and the customer id. The host.run afterwards
        // means the caller's checks come after the app has had time to act on the change.
        ContentValues v = new ContentValues();
        v.put("MAG_ID", magId);
        v.put("MAG_CLICK_STATE", state);
        v.put("MAG_CUSTOME_ID", customerId);
        host.app.getContentResolver().update(DownloadContentProvider.MAGAZINE_CONTENT_URI, v, "MAG_ID=?", new String[] { magId });
        host.run(300);
    }

    /**
     * The first shelf's frame is closed before the database changes, and a second shelf is opened.
     * Setting 1003 to -1 through the provider removes 美容护肤 from the open shelf, while the closed
     * shelf's rows stay as they were before the change.
     */
    @Test
    public void aClosedShelfFollowsTheDatabaseNoMore() {
        MyMagazineActivityNews closed = Shelf.open(host);
        host.run(300);
        String before = "[最近下载][2013年夏季号][阅读]\n" + Shelf.groupRows(Arrays.asList("时装搭配", "美容护肤"));
        closed.getParent().finish();
        host.run(200);
        MyMagazineActivityNews a = Shelf.open(host);
        host.run(300);
        saved(host, "1003", "832", -1);
        assertEquals("[最近下载][2013年夏季号][阅读]\n" + Shelf.groupRows(Arrays.asList("时装搭配")), Shelf.rows(a));
        assertEquals(before, Shelf.rows(closed));
    }
}
