/*
 * Drives the 91-launcher widget views with no app-widget manager involved. load() does the
 * launcher's lookup and returns the live view it inflated; the tests then hold these views
 * directly and step them with clicks. pixel() samples the shown picture, and tap() clicks it and
 * captures the intent it starts. The 4x2 and 4x1 views are checked against each other: after the
 * same steps they must show the same picture and open the same issue.
 */
package com.calnelor.magazine.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.R;
import com.calnelor.magazine.StubServerBase;
import com.calnelor.magazine.activities.DailyNewsActivity;
import com.calnelor.magazine.ui.view.Widget91LinearLayout4x1;
import com.calnelor.magazine.ui.view.Widget91LinearLayout4x2;
import com.nd.android.pandahome.widget.listener.PandaWidgetListener;

import stubserver.StubServer;

/**
 * The 91 launcher's part, played plainly: it finds the app by its widget category, reads
 * res/xml/widget.xml, inflates the layout each entry names (4x2 and 4x1) and calls onLoad.
 */
@RunWith(RobolectricTestRunner.class)
public class Widget91Test extends StubServerBase {

    /** The widget.xml entry of this span: the launcher inflates its layout and calls onLoad. */
    private static View load(Host host, String spanY) throws Exception {
        String pkg = host.app.getPackageManager()
                .queryIntentActivities(new Intent("com.nd.android.pandahome.widget.category"), 0).get(0)
                .activityInfo.packageName;
        Resources res = host.app.getPackageManager().getResourcesForApplication(pkg);
        XmlResourceParser xml = res.getXml(R.xml.widget);
        // The loop body is empty: next() is called until it reaches a start tag whose spanY
        // attribute, read with no namespace, equals spanY. End tags, text and the other entry are
        // skipped.
        while (xml.next() != XmlPullParser.START_TAG || !spanY.equals(xml.getAttributeValue(null, "spanY"))) {
        }
        // Both entries must be four cells wide.
        assertEquals("4", xml.getAttributeValue(null, "spanX"));
        // getIdentifier gives 0 for a missing resource, so these two lines check that the named
        // title string and preview drawable exist.
        assertTrue(res.getIdentifier(xml.getAttributeValue(null, "title"), "string", pkg) != 0);
        assertTrue(res.getIdentifier(xml.getAttributeValue(null, "previewName"), "drawable", pkg) != 0);
        View v = LayoutInflater.from(host.app)
                .inflate(res.getIdentifier(xml.getAttributeValue(null, "layout"), "layout", pkg), null);
        ((PandaWidgetListener) v).onLoad(7);
        // The host runs after onLoad so that the first picture is shown before pixel() reads it.
        host.run(2500);
        return v;
    }

    private static int pixel(View v) {
        // The drawable is cast to BitmapDrawable, so pixel() needs a picture in place; the
        // no-issue test reads the drawable itself instead.
        return ((BitmapDrawable) ((ImageView) v.findViewById(R.id.launcher_widget_image)).getDrawable()).getBitmap()
                .getPixel(5, 5);
    }

    private static Intent tap(Host host, View v) {
        v.findViewById(R.id.launcher_widget_image).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so each tap's intent is
        // read once, and a later null means nothing was started.
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals(DailyNewsActivity.class.getName(), open.getComponent().getClassName());
        return open;
    }

    @Test
    public void views91ShowTheDaysPicturesAndOpenTheIssue() throws Exception {
        Host host = new Host();
        View desk4x2 = load(host, "2");
        assertTrue(desk4x2 instanceof Widget91LinearLayout4x2);
        View desk4x1 = load(host, "1");
        assertTrue(desk4x1 instanceof Widget91LinearLayout4x1);
        int first = pixel(desk4x2);
        assertEquals(first, pixel(desk4x1));
        int issue = tap(host, desk4x2).getIntExtra("DAILY_NEWS_ID", 0);
        assertNotEquals(0, issue);
        // Both views open the same issue for the first picture.
        assertEquals(issue, tap(host, desk4x1).getIntExtra("DAILY_NEWS_ID", 0));

        desk4x2.findViewById(R.id.launcher_widget_right_bt).performClick();
        desk4x1.findViewById(R.id.launcher_widget_right_bt).performClick();
        for (int i = 0; i < 15; i++) { // the 4x2 view's download thread, without starting what the taps asked for
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Idling the main looper delivers what the worker thread posts, while the real sleep
            // gives that thread wall-clock time; 15 rounds come to about 1.5 s.
            Thread.sleep(100);
        }
        assertNotEquals(first, pixel(desk4x2));
        assertEquals(pixel(desk4x1), pixel(desk4x2));
        int next = tap(host, desk4x2).getIntExtra("DAILY_NEWS_ID", 0);
        // The second picture belongs to a different issue than the first.
        assertNotEquals(issue, next);
        assertTrue(host.start(tap(host, desk4x1), -1) instanceof DailyNewsActivity);
        host.run(2000);
        // Once started, the 4x1 view's tap must request the second picture's issue.
        assertTrue(StubServer.records("3002").stream().anyMatch(r -> String.valueOf(next).equals(r.get("param.qid"))));
        ((PandaWidgetListener) desk4x2).onDestory(7);
    }

    /** The 4x1 view's lookup and download run off the launcher's thread: a tap returns before the picture is in. */
    @Test
    public void view4x1StepsOffTheLaunchersThread() throws Exception {
        Host host = new Host();
        View v = load(host, "1");
        int first = pixel(v);
        v.findViewById(R.id.launcher_widget_right_bt).performClick();
        // Read right after the click, the picture is still the first one, because the click's work
        // left the calling thread.
        assertEquals(first, pixel(v));
        host.run(2500);
        assertNotEquals(first, pixel(v));
    }

    /** The server has no issue for the day yet: both views show no picture, a tap opens nothing, the app runs on. */
    @Test
    public void noIssueForTheDayShowsNothingAndOpensNothing() throws Exception {
        assertEquals(List.of(), LauncherWidgetTest.withDailyNews(l -> !l.startsWith("0|"), () -> {
            // A Runnable cannot throw checked exceptions, so any thrown by load() are wrapped in
            // an AssertionError, which still fails the test.
            try {
                Host host = new Host();
                for (String spanY : new String[] {"1", "2"}) {
                    View v = load(host, spanY);
                    Drawable shown = ((ImageView) v.findViewById(R.id.launcher_widget_image)).getDrawable();
                    // Either no drawable or one without a bitmap counts as no picture.
                    assertTrue(shown == null || ((BitmapDrawable) shown).getBitmap() == null);
                    v.findViewById(R.id.launcher_widget_image).performClick();
                    assertNull(shadowOf(host.app).getNextStartedActivity());
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
    }

    /** The 4x2 view shows the picture it has stepped to, however late another download comes in, and a reload goes back to the first. */
    @Test
    public void view4x2ShowsAndOpensThePictureItIsOn() throws Exception {
        Host host = new Host();
        View v = load(host, "2");
        int first = pixel(v);
        int issue = tap(host, v).getIntExtra("DAILY_NEWS_ID", 0);
        v.findViewById(R.id.launcher_widget_right_bt).performClick();
        v.findViewById(R.id.launcher_widget_left_bt).performClick();
        // Right then left with no run between them: the view must end on the first picture even if
        // the right step's download finishes later.
        host.run(1500);
        assertEquals(first, pixel(v));
        v.findViewById(R.id.launcher_widget_right_bt).performClick();
        host.run(1500);
        assertNotEquals(first, pixel(v));
        ((PandaWidgetListener) v).onLoad(7);
        host.run(2500);
        // The second onLoad sends the view back to the first picture and to the issue that was
        // tapped at the start.
        assertEquals(first, pixel(v));
        assertEquals(issue, tap(host, v).getIntExtra("DAILY_NEWS_ID", 0));
    }
}
