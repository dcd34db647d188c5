/*
 * Checks the launcher widget under Robolectric against the stub server. place() binds a widget
 * through the shadowed app-widget manager, runs its config activity and keeps the host, manager
 * and widget id in fields. shows(), click() and pictures() then read and drive that widget, so
 * each test calls place() first. A shown picture is matched to a file in today's folder by one
 * sampled pixel, and withDailyNews runs a test body against a filtered daily-news list while it
 * collects what app threads throw.
 */
package com.calnelor.magazine.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.R;
import com.calnelor.magazine.StubServerBase;
import com.calnelor.magazine.activities.DailyNewsActivity;
import com.calnelor.magazine.constants.Directory;

import stubserver.StubServer;

/** The home-screen widget placed through the app-widget manager, with the service's alarms. */
@RunWith(RobolectricTestRunner.class)
public class LauncherWidgetTest extends StubServerBase {

    /**
     * Today as eight digits, year first, naming the folder the widget fills. It is fixed when the
     * class loads, so a run that crosses midnight looks in the earlier day's folder.
     */
    private static final String DAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

    /**
     * These three are set anew by every place() call, and the helpers below read them; called
     * before place(), the helpers end in a NullPointerException.
     */
    private Host host;
    private ShadowAppWidgetManager manager;
    private int id;

    /** Places the widget as the home screen does: bind (which enables the provider), configure; the views are rebuilt on each update. */
    private View place() {
        host = new Host();
        manager = shadowOf(AppWidgetManager.getInstance(host.app));
        // Because views are rebuilt, no helper keeps a View across a click: each one fetches
        // getViewFor(id) again to see the latest update.
        manager.setAlwaysRecreateViewsDuringUpdate(true);
        id = manager.createWidget(LauncherWidget.class, R.layout.layout_launcher_widget_main);
        host.start(new Intent(host.app, LauncherWidgetConfig.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id), 0);
        host.run(4000);
        return manager.getViewFor(id);
    }

    /**
     * Runs job against the stub server serving only the daily-news lines that keep passes; returns
     * what the app's threads threw meanwhile (on a device, each one ends the app).
     */
    static List<Throwable> withDailyNews(Predicate<String> keep, Runnable job) throws Exception {
        // The filtered copy of dailynews.txt comes from dataWith; keep is applied to each line and
        // decides whether that line stays.
        Path data = dataWith("dailynews.txt", news -> news.stream().filter(keep).collect(Collectors.toList()));
        // Synchronized because the handler runs on whichever thread threw.
        List<Throwable> thrown = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        // The replaced default handler turns a throw on any app thread into an entry here, so
        // callers can assert that the list stays empty.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        // The server is stopped before the property is set and started after it, so the restarted
        // server serves the filtered data.
        StubServer.stop();
        System.setProperty("stubserver.data", data.toString());
        StubServer.start();
        try {
            job.run();
        } finally {
            // This runs even when job fails, so the handler, the property and the filtered data
            // never carry over into the next test, which gets the full data again.
            Thread.setDefaultUncaughtExceptionHandler(was);
            StubServer.stop();
            System.clearProperty("stubserver.data");
            StubServer.start();
        }
        return thrown;
    }

    private File[] pictures() {
        // listFiles gives null when the day's folder was never made, which the no-issue test
        // allows for.
        return new File(Directory.LAUNCHER_WIDGET_IMAGE_PATH + DAY).listFiles();
    }

    /** Whether the widget shows picture i of the day's folder, with its scrollbar mark. */
    private boolean shows(int i) {
        View v = manager.getViewFor(id);
        int[] marks = {R.id.scrollbar_1, R.id.scrollbar_2, R.id.scrollbar_3, R.id.scrollbar_4, R.id.scrollbar_5};
        for (int m = 0; m < 5; m++) {
            // Exactly mark i must hold a drawable; any other state fails the test here instead of
            // making shows() return false.
            assertEquals("mark " + m, m == i, ((ImageView) v.findViewById(marks[m])).getDrawable() != null);
        }
        int shown = ((BitmapDrawable) ((ImageView) v.findViewById(R.id.launcher_widget_image)).getDrawable())
                .getBitmap().getPixel(5, 5);
        // Only the pixel at (5, 5) is compared, so the shown bitmap counts as picture i when that
        // one pixel matches the decoded file.
        return shown == BitmapFactory.decodeFile(pictures()[i].getPath()).getPixel(5, 5);
    }

    private void click(int viewId) {
        manager.getViewFor(id).findViewById(viewId).performClick();
        host.run(300);
    }

    @Test
    public void placedWidgetShowsTheDaysFirstPictureAndTapOpensItsIssue() {
        // A folder for a long-past day, which placing the widget must delete while it fills
        // today's folder.
        new File(Directory.LAUNCHER_WIDGET_IMAGE_PATH + "20000101").mkdirs();
        place();
        assertEquals(5, pictures().length);
        assertFalse(new File(Directory.LAUNCHER_WIDGET_IMAGE_PATH + "20000101").exists());
        assertTrue(shows(0));

        manager.getViewFor(id).findViewById(R.id.launcher_widget_main_part).performClick();
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals(DailyNewsActivity.class.getName(), open.getComponent().getClassName());
        // The widget keeps each picture's issue id in its own SharedPreferences, keyed by the
        // picture's file name; 0 is what comes back when the key is absent.
        int issue = host.app.getSharedPreferences(LauncherWidget.class.getName(), Context.MODE_PRIVATE)
                .getInt(pictures()[0].getName(), 0);
        assertNotEquals(0, issue);
        assertEquals(issue, open.getIntExtra("DAILY_NEWS_ID", 0));
        // DAY.substring(0, 4) is the year, so the date extra must begin with the year and a slash.
        assertTrue(open.getStringExtra("DAILY_NEWS_DATE").startsWith(DAY.substring(0, 4) + "/"));
        assertTrue(host.start(open, -1) instanceof DailyNewsActivity);
        host.run(2000);
        // Opening the activity must leave a record under 3002 whose qid is the same issue.
        assertTrue(StubServer.records("3002").stream().anyMatch(r -> String.valueOf(issue).equals(r.get("param.qid"))));
    }

    @Test
    public void arrowsStepAndWrapAndFiveMinutesStepOn() {
        place();
        // Left from picture 0 wraps to the last of the five, index 4; right then comes back to 0.
        click(R.id.launcher_widget_left_bt);
        assertTrue(shows(4));
        click(R.id.launcher_widget_right_bt);
        assertTrue(shows(0));
        // Five minutes of main-looper time with no tap moves the widget on by one picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        host.run(300);
        assertTrue(shows(1));
    }

    /** A day of three pictures (its issue and two articles): the arrows wrap at three. */
    @Test
    public void arrowsWrapAtTheDaysPictureCount() throws Exception {
        // Dropping the lines that begin 0|3| and 0|4| leaves three pictures, so left from 0 lands
        // on index 2.
        assertEquals(List.of(), withDailyNews(l -> !l.startsWith("0|3|") && !l.startsWith("0|4|"), () -> {
            place();
            assertEquals(3, pictures().length);
            click(R.id.launcher_widget_left_bt);
            assertTrue(shows(2));
            click(R.id.launcher_widget_right_bt);
            assertTrue(shows(0));
        }));
    }

    /** The server has no issue for the day yet: the widget stays without pictures, and the app runs on. */
    @Test
    public void noIssueForTheDayLeavesTheWidgetEmpty() throws Exception {
        // With every line that starts 0| gone, the day has no issue; the folder may never be made,
        // hence the null case.
        assertEquals(List.of(), withDailyNews(l -> !l.startsWith("0|"), () -> {
            place();
            assertTrue(pictures() == null || pictures().length == 0);
        }));
    }

    @Test
    public void hourlyReloadKeepsTheDaysPictures() {
        place();
        // The count is taken before the hour passes, so only requests made by the reload are
        // checked.
        int downloads = StubServer.records().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60));
        host.run(2000);
        assertEquals(5, pictures().length);
        // No new /dailynews/ request means the reload kept the pictures already on disk.
        assertTrue(StubServer.records().subList(downloads, StubServer.records().size()).stream()
                .noneMatch(r -> r.get("path").startsWith("/dailynews/")));
        assertTrue(StubServer.records("3002").size() >= 2);
    }

    @Test
    public void removingTheWidgetStopsTheService() {
        place();
        Service service = host.services.get(host.services.size() - 1);
        // The disabled broadcast, which a provider receives when its last widget is removed, goes
        // straight to the provider's onReceive.
        manager.getAppWidgetProviderFor(id).onReceive(host.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        host.run(300);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
