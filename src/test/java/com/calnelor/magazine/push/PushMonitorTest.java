/*
 * Checks that the minute alarm of PushServiceMonitor re-arms polling when the last poll time is
 * too old. The monitor leaves polling alone when the poll is within 31 minutes, one 30-minute
 * cycle plus a minute. Time is moved on with the main looper, and PushPollTest.fire fires the
 * alarms.
 */
package com.calnelor.magazine.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.StubServerBase;
import com.calnelor.magazine.utils.PushUtil;

/** The monitor's minute alarm re-arms polling that stopped. */
@RunWith(RobolectricTestRunner.class)
public class PushMonitorTest extends StubServerBase {

    @Test
    public void monitorReArmsAStalledPoll() {
        Host host = new Host();
        YokaPushManager.newInstance(host.app).cancelPushService();
        // After cancelling, 32 minutes pass, which is longer than the 31-minute limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(32));
        PushPollTest.fire(host, PushServiceMonitor.class);
        long armed = SystemClock.elapsedRealtime();
        // The monitor arms the next poll 30 minutes after the moment it ran, within 2 s. That poll
        // shows one notification.
        assertEquals(armed + 30 * 60000, PushPollTest.fire(host, PushService.class).triggerAtTime, 2000);
        assertEquals(1, shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void monitorLeavesAPollWithinOneCyclePlusAMinute() {
        Host host = new Host();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(40));
        // For example, at 40 minutes the limit is the time 9 minutes and 1 s in. A poll stored at
        // that time is 30 min 59 s old and is left alone. One stored 2 s earlier is 31 min 1 s
        // old, and the monitor restarts polling, which stores the current time.
        long limit = SystemClock.elapsedRealtime() - 31 * 60000 + 1000;
        PushUtil.newInstance(host.app).saveActivePushServiceTime(limit);
        host.startService(new Intent(host.app, PushServiceMonitor.class));
        host.run(300);
        assertEquals(limit, PushUtil.getActivePushServiceTime(host.app));
        PushUtil.newInstance(host.app).saveActivePushServiceTime(limit - 2000);
        host.startService(new Intent(host.app, PushServiceMonitor.class));
        host.run(300);
        assertEquals(SystemClock.elapsedRealtime(), PushUtil.getActivePushServiceTime(host.app), 1000);
    }
}
