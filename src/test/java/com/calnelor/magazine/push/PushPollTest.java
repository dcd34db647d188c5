/*
 * Checks the polling started by the app's start-up alarms. Each fired alarm makes one server
 * request and shows one notification, and five polls give five message types. Each notification's
 * content intent then opens its screen: the welcome screen, a web view intent, daily news, the
 * recommended-apps list and an app detail. fire is shared with PushMonitorTest.
 */
package com.calnelor.magazine.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.R;
import com.calnelor.magazine.StubServerBase;
import com.calnelor.magazine.activities.DailyNewsActivity;
import com.calnelor.magazine.activities.PushAppDetailActivity;
import com.calnelor.magazine.activities.RecommendActivity;
import com.calnelor.magazine.activities.WelcomeActivity;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.utils.PushUtil;

import stubserver.StubServer;

/** Polling from the start's alarms: one notification per message type, each opening its screen. */
@RunWith(RobolectricTestRunner.class)
public class PushPollTest extends StubServerBase {

    /** Lets time pass up to the alarm that starts {@code service}, fires it and runs what it starts. */
    static ShadowAlarmManager.ScheduledAlarm fire(Host host, Class<?> service) {
        // The first scheduled alarm whose pending intent targets the class is used. Time is moved
        // to 1 ms before it is due, then the alarm is fired by hand and the started work gets 1500
        // ms. If no alarm targets the class, the test fails.
        ShadowAlarmManager am = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(a.triggerAtTime - SystemClock.elapsedRealtime() - 1));
                am.fireAlarm(a);
                host.run(1500);
                return a;
            }
        }
        fail("no alarm for " + service);
        return null;
    }

    @Test
    public void pollsNotifyEachTypeAndEachOpensItsScreen() {
        Host host = new Host();
        Map<String, Notification> byTitle = new HashMap<>();
        for (int i = 0; i < 5; i++) {
            long last = PushUtil.getActivePushServiceTime(host.app);
            // Each poll's alarm is due 30 minutes after the active time stored by the poll before
            // it, within 200 ms.
            assertEquals(last + 30 * 60000, fire(host, PushService.class).triggerAtTime, 200);
            for (Notification n : shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getAllNotifications()) {
                // Notifications are kept by title, so five different titles show five message
                // types.
                byTitle.put(shadowOf(n).getContentTitle().toString(), n);
            }
        }
        assertEquals(5, StubServer.records("102").size());
        assertEquals(5, byTitle.size());

        assertTrue(host.start(open(byTitle, "新一期杂志上架"), -1) instanceof WelcomeActivity);
        Intent url = open(byTitle, "限时优惠");
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("http://api.example/web/push-102.html", url.getDataString());
        Intent daily = open(byTitle, "每日精选已更新");
        assertEquals(DailyNewsActivity.class.getName(), daily.getComponent().getClassName());
        // The daily-news intent carries today's date and the FROM_PUSH_SERVICE flag.
        assertTrue(daily.getStringExtra("DAILY_NEWS_DATE").startsWith(new SimpleDateFormat("yyyy/MM/dd").format(new Date())));
        assertTrue(daily.getBooleanExtra("FROM_PUSH_SERVICE", false));
        assertTrue(host.start(daily, -1) instanceof DailyNewsActivity);
        host.run(2000);
        String issue = String.valueOf(daily.getIntExtra("DAILY_NEWS_ID", 0));
        // Opening daily news requests issue DAILY_NEWS_ID from the stub server.
        assertTrue(StubServer.records("3002").stream().anyMatch(r -> issue.equals(r.get("param.qid"))));

        Activity recommend = host.start(open(byTitle, "精品应用推荐"), -1);
        host.run(2000);
        ListView list = (ListView) recommend.findViewById(R.id.recommend_list_view);
        assertEquals(2, list.getAdapter().getCount());
        // The recommend list shows two apps, and the first one's icon is saved on disk.
        assertTrue(new File(Directory.RECOMMEND_APPLICATIONS + "/app21.png").exists());
        ImageView icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.recommend_app_icon);
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);
        // A row view reused before its icon is in keeps the icon of the app it shows now.
        File first = new File(Directory.RECOMMEND_APPLICATIONS + "/app21.png");
        assertTrue(first.delete()); // the second app's icon alone is on the card, as after a cut-off visit
        // A row is made for app 0 and then reused for app 1 while app 0's icon is being fetched
        // again.
        View row = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, row, list);
        host.run(1500);
        assertTrue(first.exists());
        // After the fetch, app 0's icon is back on disk, yet the reused row shows app 1's icon;
        // one pixel is compared with app22.png.
        assertEquals(BitmapFactory.decodeFile(Directory.RECOMMEND_APPLICATIONS + "/app22.png").getPixel(5, 5),
                ((BitmapDrawable) ((ImageView) row.findViewById(R.id.recommend_app_icon)).getDrawable()).getBitmap()
                        .getPixel(5, 5));
        list.performItemClick(null, 1, 1);
        // Tapping an app opens its market link.
        assertEquals("market://details?id=com.example.album", shadowOf(host.app).getNextStartedActivity().getDataString());

        Activity detail = host.start(open(byTitle, "美妆日记"), -1);
        assertTrue(detail instanceof PushAppDetailActivity);
        host.run(1500);
        assertEquals("4.6MB", ((TextView) detail.findViewById(R.id.push_app_detail_size_content)).getText().toString());
        // The detail screen shows the size and rating loaded from the stub server.
        assertEquals(5f, ((RatingBar) detail.findViewById(R.id.push_app_detail_grade)).getRating(), 0);
        assertTrue(((ImageView) detail.findViewById(R.id.push_app_detail_icon)).getDrawable() instanceof BitmapDrawable);
        detail.findViewById(R.id.push_app_detail_download_button).performClick();
        assertEquals("market://details?id=com.example.makeup", shadowOf(host.app).getNextStartedActivity().getDataString());
        assertTrue(recommend instanceof RecommendActivity);
        // A record with eventid 468 and args 22 must exist on the stub server.
        assertTrue(StubServer.records().stream().anyMatch(r -> "468".equals(r.get("param.eventid")) && "22".equals(r.get("param.args"))));
    }

    private static Intent open(Map<String, Notification> byTitle, String title) {
        return shadowOf(byTitle.get(title).contentIntent).getSavedIntent();
    }
}
