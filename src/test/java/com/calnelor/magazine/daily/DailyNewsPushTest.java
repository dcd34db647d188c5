/*
 * Starts the daily screen from an intent built as a push would send it, with no other activity
 * behind it. The test checks the pushed issue and its requests. It then checks that a volume key
 * leaves the screen open, while BACK starts WelcomeActivity and finishes the daily screen.
 */
package com.calnelor.magazine.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;

import com.calnelor.magazine.activities.DailyNewsActivity;
import com.calnelor.magazine.activities.WelcomeActivity;

import stubserver.StubServer;

/** Alone in its JVM, so that the daily page is the app's only activity (as when a push starts it). */
public class DailyNewsPushTest extends DailyNewsBase {

    /** A push notification's intent (PushService / PushReceiver): then BACK goes on into the app. */
    @Test
    public void pushOpensThePushedIssueAndBackLeadsIntoTheApp() {
        Intent i = new Intent(host.app, DailyNewsActivity.class);
        i.putExtra("DAILY_NEWS_ID", Integer.parseInt(String.valueOf(issueId(0))));
        i.putExtra("DAILY_NEWS_DATE", listDate(0));
        i.putExtra("fromPush", true);
        i.putExtra("push_id", "p100");
        i.putExtra("FROM_PUSH_SERVICE", true);
        Activity a = host.start(i, -1);
        host.run(3000);
        assertTrue(title(a).startsWith("今日精选：初夏的轻盈穿搭"));
        assertEquals(String.valueOf(issueId(0)), sent("3002", "qid").get(0));
        // Exactly one request was recorded under this key.
        assertEquals(1, StubServer.records("21").size());
        // A key other than BACK must leave the activity open.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        host.run(500);
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // peekNextStartedActivity leaves the intent in the queue, so the host run below still
        // starts WelcomeActivity.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(a).peekNextStartedActivity().getComponent().getClassName());
        host.run(500);
        assertTrue(a.isFinishing());
        assertFalse(host.front() instanceof DailyNewsActivity);
    }
}
