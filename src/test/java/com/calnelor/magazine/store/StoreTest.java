/*
 * Drives MagazineStoreActivity against the stub server and checks what the user sees. That covers
 * the daily-news gallery and its dots, the group rows with their covers and states, and the update
 * dialog. It also covers the gallery's automatic sliding, a gallery tap, the more button after a
 * swipe, and the exit dialog on back. store, rows, texts and row are helpers shared with the other
 * store tests. store waits for the load, texts walks the view tree, and row finds a group row by
 * its name label. swipe synthesises a drag through the window's decor view.
 */
package com.calnelor.magazine.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.R;
import com.calnelor.magazine.StubServerBase;
import com.calnelor.magazine.activities.DailyNewsActivity;
import com.calnelor.magazine.adapter.MagazineStoreTopGallaryAdapter;
import com.calnelor.magazine.activities.MagazineStoreActivity;
import com.calnelor.magazine.activities.MagzineGroupActivity;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.database.MagazineDBUtil;
import com.calnelor.magazine.entities.MagInfo;
import com.calnelor.magazine.entities.DailyNews;
import com.calnelor.magazine.widget.MagazineStoreGallery;
import com.calnelor.magazine.widget.YokaGallery;

import stubserver.StubServer;

/** The store tab as Android starts it, against the server replacement (shared database). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreTest extends StubServerBase {
    Host host = new Host();

    /** Starts the store and lets it load: the top gallery plus the rows. */
    static MagazineStoreActivity store(Host host) {
        MagazineStoreActivity a = (MagazineStoreActivity) host.start(new Intent(host.app, MagazineStoreActivity.class), -1);
        // Polls in 100 ms steps, at most 100 times, until a second child appears in the rows
        // container.
        for (int t = 0; t < 100 && rows(a).getChildCount() < 2; t++) {
            host.run(100);
        }
        host.run(1500); // covers and pictures arrive
        return a;
    }

    static ViewGroup rows(Activity a) {
        return (ViewGroup) a.findViewById(R.id.linearLayout);
    }

    static List<String> texts(View v, List<String> out) {
        // isShown is false when the view or any ancestor is hidden, so labels that are not visible
        // are skipped.
        if (v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        }
        // The instanceof test sits in the loop condition, so leaf views end the walk at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    static View row(Activity a, String group) {
        // Starts at 1 because child 0 is not a group row. Every later child is expected to have a
        // groupName TextView.
        for (int i = 1; i < rows(a).getChildCount(); i++) {
            View row = rows(a).getChildAt(i);
            if (group.equals(((TextView) row.findViewById(R.id.groupName)).getText().toString())) {
                return row;
            }
        }
        // Thrown as an AssertionError so a missing row fails the test rather than erroring.
        throw new AssertionError("no row " + group);
    }

    @Test
    public void showsServerDaysAndGroupRows() {
        host.screens = new File("target/screens-store");
        MagazineStoreActivity a = store(host);
        host.show(a);
        List<Integer> ids = new ArrayList<>();
        for (DailyNews n : MagazineStoreTopGallaryAdapter.dailyLists) {
            ids.add(n.getId());
        }
        List<Integer> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // BASIC_ISO_DATE gives the day's digits with no separators, and times 10 gives the id
            // the server uses for that day. The list runs from today back through six earlier
            // days.
            days.add(Integer.parseInt(LocalDate.now().minusDays(i).format(DateTimeFormatter.BASIC_ISO_DATE)) * 10);
        }
        assertEquals(days, ids);
        // One dot per day in the gallery.
        assertEquals(7, ((ViewGroup) a.findViewById(R.id.gallery_point_linear)).getChildCount());
        assertEquals(9, rows(a).getChildCount() - 1);
        // row 0: five of the newest magazines (groups share a time stamp: any five), none downloaded
        List<String> lately = texts(rows(a).getChildAt(1), new ArrayList<String>());
        // Issue titles begin with digits, which sort before the CJK labels. After sorting,
        // subList(5) therefore leaves the row name and the five state labels.
        Collections.sort(lately);
        assertEquals("[最新杂志, 未下载, 未下载, 未下载, 未下载, 未下载]", lately.subList(5, lately.size()).toString());
        assertEquals("[时装搭配, 更多, 2013年第5期, 未下载, 2013年第4期, 未下载]",
                texts(row(a, "时装搭配"), new ArrayList<String>()).toString());
        // The cover of magazine 1004 must have been saved as a non-empty file under
        // Directory.MAGAZINES.
        assertTrue(new File(Directory.MAGAZINES + "/1004/cover_snapshot.jpg").length() > 0);
    }

    @Test
    public void offeredUpdateIsAnnounced() {
        store(host);
        // The first request recorded for interface 10 must carry the app's version in its hv
        // header.
        assertEquals("1.3.0", StubServer.records("10").get(0).get("header.hv"));
        Dialog update = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && texts(d.getWindow().getDecorView(), new ArrayList<String>()).contains("新增杂志搜索，修复已知问题")) {
                update = d;
            }
        }
        assertTrue(texts(update.getWindow().getDecorView(), new ArrayList<String>()).contains("魔杂志 1.4.0"));
    }

    @Test
    public void gallerySlidesEveryThreeSeconds() {
        MagazineStoreActivity a = store(host);
        MagazineStoreGallery g = a.magStoreGallery;
        // Each 3000 ms run must advance the selection by exactly one.
        int from = g.getSelectedItemPosition();
        host.run(3000);
        assertEquals(from + 1, g.getSelectedItemPosition());
        host.run(3000);
        assertEquals(from + 2, g.getSelectedItemPosition());
        ViewGroup dots = (ViewGroup) a.findViewById(R.id.gallery_point_linear);
        // The dot index equals the gallery position here, so the dot at from + 2 must now use the
        // selected drawable.
        assertEquals(R.drawable.mag_gallary_point_down,
                shadowOf(dots.getChildAt(from + 2).getBackground()).getCreatedFromResId());
    }

    @Test
    public void galleryTapOpensThatDay() {
        MagazineStoreActivity a = store(host);
        // Position 9 with seven days maps to day 9 % 7 = 2, which the position extra and the date
        // and id extras must match.
        a.magStoreGallery.performItemClick(a.magStoreGallery.getSelectedView(), 9, 9);
        Intent i = shadowOf(a).getNextStartedActivity();
        DailyNews day = MagazineStoreTopGallaryAdapter.dailyLists.get(2);
        assertEquals(DailyNewsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(2, i.getIntExtra("position", -1));
        assertEquals(day.getListDate(), i.getStringExtra("DAILY_NEWS_DATE"));
        assertEquals(day.getId(), i.getIntExtra("DAILY_NEWS_ID", 0));
        host.screens = new File("target/screens-store");
        host.start(i, -1);
        host.run(2000);
        assertTrue(host.front() instanceof DailyNewsActivity);
    }

    /** The user drags a row's covers 250 px to the left and lets go. */
    static void swipe(Activity a, View row) {
        // Scrolls the page so the row is in view before touching it.
        a.findViewById(R.id.scrollView).scrollTo(0, row.getTop());
        int[] at = new int[2];
        row.findViewById(R.id.listview).getLocationInWindow(at);
        View root = a.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // Presses at x 300, 50 px below the top of the row's cover list in window coordinates.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, at[1] + 50, 0));
        for (int i = 1; i <= 11; i++) {
            // Moves every 30 ms, 25 px further left each time, capped at step 10: x runs from 275
            // down to 50, and the eleventh move repeats 50.
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, 300 - Math.min(10, i) * 25, at[1] + 50, 0));
        }
        // Releases at x 50, 250 px left of the press.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 50, at[1] + 50, 0));
    }

    @Test
    public void moreOpensGroupGridAtTheLeftmostCover() {
        host.screens = new File("target/screens-store");
        MagazineStoreActivity a = store(host);
        List<MagInfo> more = new ArrayList<>();
        for (String id : "1003 1004 m1 m2 m3 m4 m5 m6".split(" ")) {
            more.add(StoreRulesTest.mag(id));
        }
        // Eight more magazines are added to group 832, so the row has covers to scroll past.
        MagazineDBUtil.getInstance(host.app).insert(more, "832"); // the group has grown since the load
        host.stack.get(0).pause().resume();
        View row = row(a, "美容护肤");
        swipe(a, row);
        host.run(1000);
        int left = ((YokaGallery) row.findViewById(R.id.listview)).getCurrentLeftPosition();
        // The swipe must have moved the row at least two covers to the left.
        assertTrue(left >= 2);
        row.findViewById(R.id.more).performClick();
        host.run(1500);
        Activity g = host.front();
        assertTrue(g instanceof MagzineGroupActivity);
        // The grid must be opened with the magazine at the row's leftmost index as both magId and
        // fristVisiblePosition.
        assertEquals("832 " + more.get(left).getId() + " " + left, g.getIntent().getStringExtra("customeId") + " " + g.getIntent().getStringExtra("magId")
                + " " + g.getIntent().getIntExtra("fristVisiblePosition", -1));
        // the group's own refresh (hi 29) leaves the server's two magazines
        assertEquals("[美容护肤, 2013年第5期, 未下载, 2013年第4期, 未下载]",
                texts(g.findViewById(R.id.title), new ArrayList<String>()).toString()
                        .replace("]", ", ") + texts(g.findViewById(R.id.gridview), new ArrayList<String>()).toString().substring(1));
    }

    @Test
    public void backAsksThenExits() {
        MagazineStoreActivity a = store(host);
        // onKeyDown is called directly, without dispatching through the window.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("[确定要退出魔杂志吗？, 确定, 取消]", texts(ask.getWindow().getDecorView(), new ArrayList<String>()).toString());
        // The confirm button carries the id delete_ok.
        ask.findViewById(R.id.delete_ok).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<String>()).contains("正在退出…"));
        // Right after confirming, only the exiting dialog is shown; the activity finishes only
        // after the following run.
        assertTrue(!a.isFinishing());
        host.run(1100);
        assertTrue(a.isFinishing() || a.isDestroyed());
    }
}
