/*
 * Checks how the app handles JPush custom messages that arrive as broadcasts. message builds the
 * server's JSON layout with one data item, send broadcasts it and returns every notification shown
 * so far, and traced looks for stub-server records by push id. The tests cover the notification,
 * the records made for receiving and opening it, the daily-news switch, the wake lock and
 * PushUtil's parsing for each message type.
 */
package com.calnelor.magazine.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import cn.jpush.android.api.JPushInterface;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.StubServerBase;
import com.calnelor.magazine.activities.WelcomeActivity;
import com.calnelor.magazine.utils.PreferenceUtil;
import com.calnelor.magazine.utils.PushUtil;

import stubserver.StubServer;

/** JPush custom messages sent to the app as broadcasts, and the message format. */
@RunWith(RobolectricTestRunner.class)
public class PushJPushTest extends StubServerBase {

    private static String message(String pushId, int type, String extra) {
        // extra is inserted raw at the end of the data item, so it must start with a comma; for
        // example ",\"id\":\"7\"" adds an id field.
        return "{\"State\":{\"Code\":0},\"Contents\":{\"Data\":[{\"pushid\":\"" + pushId + "\",\"type\":" + type
                + ",\"title\":\"标题" + pushId + "\",\"summary\":\"摘要\",\"url\":\"\"" + extra + "}]}}";
    }

    private static List<Notification> send(Host host, String message) {
        // The category must be the app's package name, and the JSON goes in EXTRA_MESSAGE.
        host.app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .addCategory(host.app.getPackageName()).putExtra(JPushInterface.EXTRA_MESSAGE, message));
        host.run(1500);
        // The list holds every notification shown so far in the test, not only the one from this
        // message.
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private static boolean traced(String hi, String pushId) {
        // This matches any stub-server record under the given key whose pushid parameter equals
        // pushId.
        return StubServer.records(hi).stream().anyMatch(r -> pushId.equals(r.get("param.pushid")));
    }

    @Test
    public void customMessageNotifiesIsTracedAndItsOpenIsTraced() {
        Host host = new Host();
        List<Notification> shown = send(host, message("j1", 0, ""));
        assertEquals(1, shown.size());
        assertTrue(traced("128", "j1"));

        // The notification's content intent is opened directly, and it must start WelcomeActivity
        // and make a second record under "21".
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertTrue(host.start(open, -1) instanceof WelcomeActivity);
        host.run(500);
        assertTrue(traced("21", "j1"));
    }

    @Test
    public void dailyNewsMessageShowsNothingWhileTheSwitchIsOffAndTheWakeLockGoes() {
        Host host = new Host();
        PreferenceUtil.setPushInfoState(host.app, 0);
        // With the switch off, the type-4 message shows nothing but is still recorded under "128".
        assertEquals(0, send(host, message("j2", 4, ",\"id\":\"7\",\"date\":\"2013/05/20 08:00:00\"")).size());
        assertTrue(traced("128", "j2"));
        PreferenceUtil.setPushInfoState(host.app, 1);
        // With the switch on, j3 is the only notification, since the count covers both messages.
        assertEquals(1, send(host, message("j3", 4, ",\"id\":\"7\",\"date\":\"2013/05/20 08:00:00\"")).size());
        // Destroying the last recorded service must release the wake lock.
        host.services.get(host.services.size() - 1).onDestroy(); // two messages, one service life
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void messageParsingPerType() {
        PushUtil util = PushUtil.newInstance(new Host().app);
        PushUtil.MsgInfo daily = util.messageParsing(message("a", 4, ",\"id\":\"7\",\"date\":\"2013/05/20 08:00:00\""), 1);
        // Type 4 gives a String[] holding the id and the date.
        assertArrayEquals(new String[] {"7", "2013/05/20 08:00:00"}, (String[]) daily.object);
        PushUtil.MsgInfo app = util.messageParsing(message("b", 3, ",\"app\":{\"name\":\"N\",\"grade\":\"4\"}"), 1);
        assertEquals("N", app.pushAppDetailInfo.getName());
        // Type 3 fills pushAppDetailInfo from the app block and takes the summary from the message
        // itself.
        assertEquals("摘要", app.pushAppDetailInfo.getSummary());
        // Without a type field the parsed type is -1. A non-zero State Code or text that is not
        // JSON gives null.
        assertEquals(-1, util.messageParsing(message("c", 9, "").replace("\"type\":9,", ""), 2).type);
        assertNull(util.messageParsing("{\"State\":{\"Code\":1},\"Contents\":{\"Data\":[]}}", 1));
        assertNull(util.messageParsing("not json", 1));
    }
}
