/*
 * Common set-up and helpers for the daily-news tests. Every test starts with empty server records,
 * a new Host, a screens folder named after the test and an empty read-state cache. The helpers
 * turn a day count into the listdate and id the app sends, open the screen as the store does, find
 * the pager, the current page, its title and footer, and drive a real drag. sent reads back what
 * the stub server recorded.
 */
package com.calnelor.magazine.daily;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.R;
import com.calnelor.magazine.StubServerBase;
import com.calnelor.magazine.activities.DailyNewsActivity;
import com.calnelor.magazine.utils.DailyReadStateRecord;
import com.calnelor.magazine.widget.DailyNewsViewPager;

import stubserver.StubServer;

/**
 * The daily-news screen against the stub server, started with the intents the app's starters send.
 * The window is the size Host.show draws (480x800), so the pager keeps one page width.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public abstract class DailyNewsBase extends StubServerBase {
    Host host;
    @Rule
    public TestName name = new TestName();

    @Before
    public void setUp() {
        StubServer.clearRecords();
        host = new Host();
        host.screens = new File("target/screens-daily/" + name.getMethodName());
        DailyReadStateRecord.getInstance(host.app).clearCache();
    }

    /**
     * Days are counted back from the real current date, so expected values shift with the day the
     * tests run.
     */
    static LocalDate day(int ago) {
        return LocalDate.now().minusDays(ago);
    }

    /**
     * The form "yyyy/MM/dd 08:00:00"; requests for the neighbouring days carry only the
     * "yyyy/MM/dd" part.
     */
    static String listDate(int ago) {
        return day(ago).format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + " 08:00:00";
    }

    /**
     * The yyyyMMdd digits times ten, so a day's issue id ends in 0 and its footer articles are
     * id+1, id+2 and so on. Eight digits times ten stay below Integer.MAX_VALUE.
     */
    static int issueId(int ago) {
        return Integer.parseInt(day(ago).format(DateTimeFormatter.BASIC_ISO_DATE)) * 10;
    }

    /** The store's top gallery tap (MagazineStoreActivity): int id, the stored listdate. */
    Activity openFromStore(int ago) {
        Intent i = new Intent(host.app, DailyNewsActivity.class);
        i.putExtra("position", 0);
        i.putExtra("DAILY_NEWS_DATE", listDate(ago));
        i.putExtra("DAILY_NEWS_ID", issueId(ago));
        Activity a = host.start(i, -1);
        // The run lets the first page and the neighbouring days load before the caller checks
        // them.
        host.run(3000);
        return a;
    }

    static DailyNewsViewPager pager(Activity a) {
        return (DailyNewsViewPager) a.findViewById(R.id.dailynews_view_pager);
    }

    static ListView page(Activity a) {
        // The page is the ListView at the pager's current position, so these helpers follow every
        // swipe.
        return (ListView) pager(a).getPositionView(pager(a).getCurrentItem());
    }

    static String title(Activity a) {
        return ((TextView) page(a).findViewById(R.id.title)).getText().toString();
    }

    /** A finger drag across the pager by dx pixels, as the touch screen delivers it. */
    void drag(Activity a, float dx) {
        View p = pager(a);
        int[] at = new int[2];
        p.getLocationInWindow(at);
        // The drag starts at the pager's horizontal centre, in window coordinates, 100 px below
        // its top edge.
        float x = at[0] + p.getWidth() / 2f, y = at[1] + 100;
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 20 ms apart, each a tenth of the way: for dx = -150 the finger goes 15 px left
        // at each step, and lifts at 220 ms.
        for (int i = 1; i <= 10; i++) {
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y, 0));
        host.run(1000);
    }

    /**
     * One entry per recorded request under that key, in order of arrival; the entry is null where
     * a request lacked the parameter.
     */
    static List<String> sent(String hi, String param) {
        List<String> out = new ArrayList<>();
        for (Map<String, String> r : StubServer.records(hi)) {
            out.add(r.get("param." + param));
        }
        return out;
    }

    static ListView footer(Activity a) {
        return (ListView) page(a).findViewById(R.id.dailynews_footer_listview);
    }

    /**
     * Fails unless the row's title is black or the daily item colour, and returns true for the
     * latter. Rows are counted among the laid-out children.
     */
    static boolean grey(ListView footer, int row) {
        int c = ((TextView) footer.getChildAt(row).findViewById(R.id.dailynews_footer_title)).getCurrentTextColor();
        assertTrue(c == Color.BLACK || c == footer.getResources().getColor(R.color.daily_item_textview_color));
        return c != Color.BLACK;
    }

}
