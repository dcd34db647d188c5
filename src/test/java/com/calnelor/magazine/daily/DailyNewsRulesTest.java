/*
 * Checks rules of the daily news screen through Robolectric and the stub server. The detail
 * adapter turns an issue's contents into picture and text rows. Dragging past either end of the
 * issue list only toasts and requests no issue. The date strips keep their layout width at density
 * 3.0, and a missing issue shows a failure. Read marks are stored under the server's list date.
 * Screens are opened through DailyNewsBase helpers, and StubServer's records show which requests
 * were made.
 */
package com.calnelor.magazine.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.calnelor.magazine.R;
import com.calnelor.magazine.activities.DailyNewsActivity;
import com.calnelor.magazine.adapter.DailayNewDetailListViewAdapter;
import com.calnelor.magazine.entities.DailyNews;
import com.calnelor.magazine.utils.DailyReadStateRecord;

import stubserver.StubServer;

public class DailyNewsRulesTest extends DailyNewsBase {

    @Test
    public void contentsSplitAtImgMarkersIntoTextAndPictureRows() {
        DailyNews n = new DailyNews();
        n.setListDate("2026/12/01 08:00:00");
        // Two markers give four rows: each URL between [img] and [/img] becomes a picture row,
        // followed by a text row holding the text up to the next marker, so "One." keeps its
        // newline.
        n.setContents("[img]http://images.example/a.jpg[/img]One.\n[img]https://images.example/b.png[/img]Two.");
        Activity a = Robolectric.setupActivity(Activity.class);
        DailayNewDetailListViewAdapter adapter = new DailayNewDetailListViewAdapter(a, n, 480);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i));
        }
        assertEquals(List.of("http://images.example/a.jpg", "One.\n", "https://images.example/b.png", "Two."), rows);
        View text = adapter.getView(3, null, new FrameLayout(a));
        // The item is "Two." but its text view shows it with a newline added, and a text row hides
        // its image view.
        assertEquals("Two.\n", ((TextView) text.findViewById(R.id.textView)).getText().toString());
        assertEquals(View.GONE, text.findViewById(R.id.imageView).getVisibility());
        // Row 0 holds a URL, so its view is the reverse: image shown, text hidden.
        View picture = adapter.getView(0, null, new FrameLayout(a));
        assertEquals(View.VISIBLE, picture.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.GONE, picture.findViewById(R.id.textView).getVisibility());
    }

    @Test
    public void noLoadPastTheNewestOrTheOldestIssue() {
        Activity a = openFromStore(0);
        // Records are cleared after the screen opens, so only requests made by the drag count; an
        // empty list under 3002 means the drag loaded nothing.
        StubServer.clearRecords();
        drag(a, 150);
        assertEquals(a.getString(R.string.daily_frist), ShadowToast.getTextOfLatestToast());
        assertTrue(StubServer.records("3002").isEmpty());
        // Store position 6 serves here as the oldest issue; the opposite drag toasts daily_last
        // and the pager stays on item 1.
        Activity b = openFromStore(6);
        StubServer.clearRecords();
        drag(b, -150);
        assertEquals(a.getString(R.string.daily_last), ShadowToast.getTextOfLatestToast());
        assertEquals(1, pager(b).getCurrentItem());
        assertTrue(StubServer.records("3002").isEmpty());
    }

    /** A density the strip widths do not list (3.0): the date strips show, as wide as the layout has them. */
    @Test
    @Config(qualifiers = "+xxhdpi")
    public void dateStripsShowAtADensityOfThree() {
        Activity a = openFromStore(0);
        for (int id : new int[] {R.id.eh_left, R.id.eh_right}) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
            assertEquals(102, a.findViewById(id).getLayoutParams().width);
        }
    }

    @Test
    public void anIssueTheServerDoesNotHaveShowsTheFailure() {
        // Position 30 is an issue the server lacks; the toast is weibo_loading_failed,
        // dailynews_imageview stays shown and the pager holds one child.
        Activity a = openFromStore(30);
        host.show(a);
        assertEquals(a.getString(R.string.weibo_loading_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.dailynews_imageview).getVisibility());
        assertEquals(1, pager(a).getChildCount());
    }

    /** A 91-launcher widget sends the device clock as the date: the mark goes under the server's. */
    @Test
    public void readMarksAreKeptByTheServersDateAndSurviveTheScreen() {
        Intent i = new Intent(host.app, DailyNewsActivity.class);
        // The widget date keeps the server's day but carries a clock time, 08:00:00 becoming
        // 21:13:05, so the two keys differ.
        String clock = listDate(0).replace("08:00:00", "21:13:05");
        i.putExtra("DAILY_NEWS_ID", Integer.valueOf(issueId(0)));
        i.putExtra("DAILY_NEWS_DATE", clock);
        i.putExtra("fromWidget", true);
        Activity a = host.start(i, -1);
        host.run(3000);
        DailyReadStateRecord marks = DailyReadStateRecord.getInstance(a);
        assertEquals(List.of(issueId(0)), marks.getMarkIdsByDate(listDate(0)));
        // Nothing is stored under the clock string.
        assertNull(marks.getMarkIdsByDate(clock));
        a.finish();
        host.run(1000);
        // A fresh instance taken from the application after the screen has finished still reads
        // the mark.
        marks = DailyReadStateRecord.getInstance(host.app);
        assertEquals(List.of(issueId(0)), marks.getMarkIdsByDate(listDate(0)));
        marks.setMarkRead(listDate(1), issueId(1) + 2);
        // Marking the same id twice on one date stores it once.
        marks.setMarkRead(listDate(1), issueId(1) + 2);
        assertEquals(List.of(issueId(1) + 2), marks.getMarkIdsByDate(listDate(1)));
    }
}
