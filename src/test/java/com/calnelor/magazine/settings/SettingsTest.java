/*
 * Drives the settings tab through Robolectric against the stub server, and each test opens one
 * thing the tab offers: the hot-app list, clearing cached pictures, the push switch, feedback,
 * about, and leaving with back. A fresh NewSettingsActivity is started before every test, so no
 * test relies on another's screen, but files, stored preferences and stub-server records carry
 * over. Tests advance the main looper with host.run before they read anything that is loaded or
 * sent in the background, and they read results through Robolectric shadows: started intents,
 * dialogs, toasts and notifications.
 */
package com.calnelor.magazine.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;
import com.calnelor.magazine.Host;
import com.calnelor.magazine.R;
import com.calnelor.magazine.StubServerBase;
import com.calnelor.magazine.activities.FeedbackActivity;
import com.calnelor.magazine.activities.NewSettingsActivity;
import com.calnelor.magazine.activities.SettingsActivity;
import com.calnelor.magazine.application.MagazineApplication;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.entities.DataHolder;
import com.calnelor.magazine.push.PushReceiver;
import com.calnelor.magazine.widget.SwitchButton;

import stubserver.StubServer;

/** The settings tab (NewSettingsActivity, as MainActivity adds it) and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends StubServerBase {
    /**
     * Owns the application, the activity stack and the simulated clock that every test steps
     * through.
     */
    private Host host;
    /**
     * The settings screen under test; the push test swaps it for a second instance to show the
     * switch is stored.
     */
    private Activity settings;

    /**
     * Runs before each test so that every test begins with an empty DataHolder and a settings
     * screen whose first loads have had 1.5 s to finish.
     */
    @Before
    public void open() {
        host = new Host();
        host.screens = new File("target/screens-settings");
        // MainActivity shares its DataHolder before it adds this tab (its layout is not on this branch).
        ((MagazineApplication) host.app).setDataHolder(new DataHolder());
        settings = host.start(new Intent(host.app, NewSettingsActivity.class), -1);
        host.run(1500);
    }

    /**
     * Reads a string resource, so expected texts follow the app's resources rather than copies of
     * them.
     */
    private String s(int id) {
        return host.app.getString(id);
    }

    /**
     * Five rows are expected, and the row at position 2 must show the title, details and icon from
     * the stub data; its icon must also be saved as app12.png, so a tap can only be checked once
     * that load has finished.
     */
    @Test
    public void listsHotAppsWithIconsAndATapOpensTheStorePage() {
        host.run(1500);
        host.show(settings);
        ListView list = settings.findViewById(R.id.new_settings_listview);
        assertEquals(2 + 3, list.getAdapter().getCount());
        View row = list.getChildAt(2);
        assertEquals("天气通", ((TextView) row.findViewById(R.id.hot_application_title)).getText());
        assertEquals("精准的天气预报与穿衣指数", ((TextView) row.findViewById(R.id.hot_application_details)).getText());
        assertNotNull(((ImageView) row.findViewById(R.id.hot_application_icon)).getDrawable());
        assertTrue(new File(Directory.HOT_APPLICATIONS, "app12.png").isFile());

        list.performItemClick(row, 2, 0);
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("market://details?id=com.example.weather", open.getDataString());
    }

    @Test
    public void clearCacheEmptiesTheDailyNewsFolderAfterConfirming() throws Exception {
        // An empty file one folder below DAILY_NEWS_PATH, so the clear has to remove subfolders
        // and not just top-level files.
        File picture = new File(Directory.DAILY_NEWS_PATH, "2026/p.jpg");
        picture.getParentFile().mkdirs();
        new FileOutputStream(picture).close();
        settings.findViewById(R.id.clear_local_image).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(s(R.string.clear_dialog_text), ((TextView) ask.findViewById(R.id.dele_dialog_content)).getText());
        // Nothing may be deleted while the confirmation dialog is only showing.
        assertTrue(picture.exists());
        ask.findViewById(R.id.delete_ok).performClick();
        host.run(1000);
        // list() gives null for a missing folder, so this fails if the clear removes
        // DAILY_NEWS_PATH itself; the folder must stay and be empty.
        assertEquals(0, new File(Directory.DAILY_NEWS_PATH).list().length);
        assertEquals(s(R.string.clear_ok_dialog), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The switch starts on; turning it off must silence a daily-news push, and after a restart the
     * switch must still read off.
     */
    @Test
    public void pushSwitchIsStoredAndDailyNewsPushesFollowIt() {
        SwitchButton push = settings.findViewById(R.id.switch_button);
        assertTrue(push.isChecked());
        push.performClick();
        NotificationManager notes = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        deliverDailyNewsPush();
        // Zero notifications shows the push was received and dropped, not merely delayed, since
        // deliverDailyNewsPush already ran the looper.
        assertEquals(0, shadowOf(notes).size());

        // Finishing and starting a new instance makes the switch read its state back from storage
        // instead of from the old view.
        settings.finish();
        host.run(200);
        settings = host.start(new Intent(host.app, NewSettingsActivity.class), -1);
        push = settings.findViewById(R.id.switch_button);
        assertFalse(push.isChecked());
        push.performClick();
        deliverDailyNewsPush();
        // The count is 1 and not 2 because the first delivery, with the switch off, posted
        // nothing.
        assertEquals(1, shadowOf(notes).size());
    }

    /**
     * Sends one JSON message the way the push library hands it over, by starting PushReceiver with
     * the message extra, then gives it 1 s to fetch and post its notification.
     */
    private void deliverDailyNewsPush() {
        String message = "{\"State\":{\"Code\":0},\"Contents\":{\"Data\":[{\"type\":4,\"pushid\":\"p9\","
                + "\"title\":\"每日精选\",\"summary\":\"s\",\"id\":\"1\",\"date\":\"2026-12-15\"}]}}";
        host.startService(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setClass(host.app, PushReceiver.class)
                .putExtra(JPushInterface.EXTRA_MESSAGE, message));
        host.run(1000);
    }

    /**
     * An empty send must show a toast and reach no server; after text is added, the request must
     * carry it, a success toast must show and the screen must close back to settings.
     */
    @Test
    public void feedbackRefusesEmptyTextAndSendsTheText() {
        settings.findViewById(R.id.feedback).performClick();
        host.run(300);
        Activity feedback = host.front();
        assertTrue(feedback instanceof FeedbackActivity);
        feedback.findViewById(R.id.send_feedback_button).performClick();
        assertEquals(s(R.string.content_can_not_be_empty), ShadowToast.getTextOfLatestToast());
        // The wait gives any wrongly sent request time to reach the stub before the records under
        // "12" are checked for none.
        host.run(500);
        assertTrue(StubServer.records("12").isEmpty());

        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("希望多一些旅行杂志");
        feedback.findViewById(R.id.send_feedback_button).performClick();
        host.run(1500);
        List<Map<String, String>> sent = StubServer.records("12");
        assertEquals("希望多一些旅行杂志", sent.get(0).get("param.content"));
        assertEquals(s(R.string.send_success), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
        assertTrue(host.front() instanceof NewSettingsActivity);
    }

    /**
     * The version must match on the about screen and on the settings tab's own label.
     */
    @Test
    public void aboutShowsTheVersion() {
        settings.findViewById(R.id.about_us).performClick();
        host.run(300);
        Activity about = host.front();
        assertTrue(about instanceof SettingsActivity);
        assertEquals("1.3.0", ((TextView) about.findViewById(R.id.app_version)).getText());
        assertEquals("1.3.0", ((TextView) settings.findViewById(R.id.new_settings_app_version)).getText());
    }

    @Test
    public void backAsksThenClosesTheApp() {
        // onKeyDown must return true, showing the tab consumed back itself instead of letting the
        // activity finish at once.
        assertTrue(settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(s(R.string.exit_dialog_title), ((TextView) ask.findViewById(R.id.dele_dialog_content)).getText());
        assertFalse(settings.isFinishing());
        ask.findViewById(R.id.delete_ok).performClick();
        host.run(1500);
        // Confirming must finish every activity on the stack, not only the settings screen.
        assertTrue(host.stack.isEmpty());
        assertNull(host.front());
    }
}
