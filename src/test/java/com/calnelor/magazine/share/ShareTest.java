/*
 * Tests account binding on the accounts screen and sharing from WeiboShareActivity, checking
 * results through the static POSTS and UPLOADS lists kept by Weibo, RMConnectCenter,
 * TencentWeiboApi and QzoneApi. Each test starts signed out and has a real JPEG page on disk,
 * whose path is passed as imagePath. The helpers chain in the order a user would: accounts opens
 * the screen from settings, bind signs in through its entries, editor opens the share screen for
 * one type, pickFriend adds a name through the friend list, and send captures the text and submits
 * it. Tests read the last entry of each list, so they never depend on what earlier tests appended.
 */
package com.calnelor.magazine.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.R;
import com.calnelor.magazine.StubServerBase;
import com.calnelor.magazine.activities.FriendListActivity;
import com.calnelor.magazine.activities.NewSettingsActivity;
import com.calnelor.magazine.activities.WeiboLogin130Activity;
import com.calnelor.magazine.activities.WeiboShareActivity;
import com.calnelor.magazine.application.MagazineApplication;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.entities.DataHolder;
import com.calnelor.magazine.utils.SinaWeiboUtil;
import com.renren.mobile.rmsdk.core.RMConnectCenter;
import com.tencent.qzone.QzoneApi;
import com.tencent.weibo.TencentWeiboApi;
import com.weibo.net.Weibo;

/**
 * Accounts (settings' "account") and the share editor as the reader's share bar opens it (extras
 * type and imagePath), against the Sina, Renren, Tencent and Qzone stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest extends StubServerBase {
    /**
     * Pixel colours expected at (1,1) of an entry's artwork, one for an unbound account and one
     * for a bound entry offering to unbind.
     */
    private static final int UNBOUND = 0xFF9E9E9E, UNBIND = 0xFFE53935;
    private Host host;
    /**
     * Path of the picture written in setUp; share tests compare it with the image path each API
     * received.
     */
    private String page;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.screens = new File("target/screens-share");
        // The SDKs' sessions and the Sina util live in statics: every test starts signed out.
        SinaWeiboUtil.getInstance(host.app).clearSinaToken();
        RMConnectCenter.getInstance(host.app).logout(host.app);
        // A 60 by 80 bitmap filled with one colour, saved as JPEG, gives the editor a decodable
        // picture at the path that the Renren and Tencent tests expect back.
        File picture = new File(Directory.MAGAZINES, "m1/p_001.jpg");
        picture.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFE57373);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        page = picture.getPath();
    }

    /**
     * Opens the accounts screen the way a user reaches it, through settings, and returns whatever
     * activity is in front after 300 ms.
     */
    private Activity accounts() {
        ((MagazineApplication) host.app).setDataHolder(new DataHolder()); // MainActivity's part
        Activity settings = host.start(new Intent(host.app, NewSettingsActivity.class), -1);
        settings.findViewById(R.id.account_settings).performClick();
        host.run(300);
        return host.front();
    }

    /**
     * Reads one pixel of the entry's bitmap, so the binding state is checked by what is drawn; it
     * throws ClassCastException if the entry's drawable is not a BitmapDrawable.
     */
    private static int art(Activity a, int entry) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(entry)).getDrawable()).getBitmap().getPixel(1, 1);
    }

    /**
     * Clicks each entry in turn, with 500 ms each for the sign-in to finish before the next
     * begins, and returns the accounts screen.
     */
    private Activity bind(int... entries) {
        Activity accounts = accounts();
        for (int entry : entries) {
            accounts.findViewById(entry).performClick();
            host.run(500);
        }
        return accounts;
    }

    /**
     * The tests use type 1 with Weibo, 2 with RMConnectCenter, 3 with TencentWeiboApi and 5 with
     * QzoneApi.
     */
    private WeiboShareActivity editor(int type) {
        return (WeiboShareActivity) host.start(new Intent(host.app, WeiboShareActivity.class)
                .putExtra("type", type).putExtra("imagePath", page), -1);
    }

    /**
     * The name is read from the adapter before the click so the caller can compare it with the
     * text; the click passes a null view and uses the row as both position and id.
     */
    private String pickFriend(WeiboShareActivity editor, int row) {
        editor.findViewById(R.id.weibo_at_button).performClick();
        host.run(800);
        Activity friends = host.front();
        assertTrue(friends instanceof FriendListActivity);
        ListView list = friends.findViewById(R.id.weibo_friends_listview);
        String name = (String) list.getAdapter().getItem(row);
        list.performItemClick(null, row, row);
        host.run(500);
        return name;
    }

    /**
     * The text is captured before the click, because what is compared afterwards is what the post
     * received, not what the field holds later.
     */
    private String send(WeiboShareActivity editor) {
        String text = ((EditText) editor.findViewById(R.id.weibo_content_text)).getText().toString();
        editor.findViewById(R.id.weibo_share_button).performClick();
        host.run(1000);
        return text;
    }

    /**
     * A tap on an unbound entry signs in without leaving the screen; a tap on a bound one asks
     * first, and only confirming unbinds.
     */
    @Test
    public void accountsShowUnboundThenBindAndUnbindSina() {
        Activity accounts = accounts();
        assertTrue(accounts instanceof WeiboLogin130Activity);
        assertEquals(UNBOUND, art(accounts, R.id.sina_weibo_entry));
        assertEquals(UNBOUND, art(accounts, R.id.renren_entry));
        assertEquals(UNBOUND, art(accounts, R.id.tencent_weibo_entry));

        accounts.findViewById(R.id.sina_weibo_entry).performClick();
        host.run(500);
        assertEquals(accounts, host.front());
        assertEquals(UNBIND, art(accounts, R.id.sina_weibo_entry));

        accounts.findViewById(R.id.sina_weibo_entry).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.share_logout_dialog_title), ((TextView) ask.findViewById(R.id.title)).getText());
        ask.findViewById(R.id.ok).performClick();
        assertEquals(UNBOUND, art(accounts, R.id.sina_weibo_entry));
    }

    @Test
    public void sharesAPageToSinaWithAFriendPickedFromTheList() {
        bind(R.id.sina_weibo_entry);
        WeiboShareActivity editor = editor(1);
        String friend = pickFriend(editor, 1);
        String text = send(editor);
        // Passing the text as the message shows it if the check fails; here the friend's mention
        // is added at the end with no trailing space.
        assertTrue(text, text.endsWith("@" + friend));
        // Each entry of Weibo.POSTS holds the text at index 1 and the image path at index 2.
        String[] post = Weibo.POSTS.get(Weibo.POSTS.size() - 1);
        assertEquals(text, post[1]);
        assertEquals(page, post[2]);
        assertEquals(host.app.getString(R.string.weibo_share_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesAPageToRenrenWithAFriend() {
        bind(R.id.renren_entry);
        WeiboShareActivity editor = editor(2);
        String friend = pickFriend(editor, 0);
        String text = send(editor);
        // The Renren mention ends with a space, unlike Sina's.
        assertTrue(text, text.endsWith("@" + friend + " "));
        assertArrayEquals(new String[] { text, page }, RMConnectCenter.UPLOADS.get(RMConnectCenter.UPLOADS.size() - 1));
        assertEquals(host.app.getString(R.string.weibo_share_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * With no imagePath extra, the Renren share must not upload, and the editor must stay open.
     */
    @Test
    public void renrenWithoutAPictureSendsNothingAndStays() {
        bind(R.id.renren_entry);
        int uploads = RMConnectCenter.UPLOADS.size();
        // The intent has no imagePath extra at all, not an empty one.
        WeiboShareActivity editor = (WeiboShareActivity) host.start(new Intent(host.app, WeiboShareActivity.class)
                .putExtra("type", 2), -1);
        send(editor);
        assertEquals(uploads, RMConnectCenter.UPLOADS.size());
        assertEquals(editor, host.front());
    }

    @Test
    public void sharesAPageToTencent() {
        bind(R.id.tencent_weibo_entry);
        String text = send(editor(3));
        assertArrayEquals(new String[] { text, page }, TencentWeiboApi.POSTS.get(TencentWeiboApi.POSTS.size() - 1));
        assertEquals(host.app.getString(R.string.weibo_share_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * No bind step: the share must sign in by itself and post the text with a null image.
     */
    @Test
    public void sharesToQzoneSigningInOnTheWay() {
        String text = send(editor(5));
        assertArrayEquals(new String[] { text, null }, QzoneApi.POSTS.get(QzoneApi.POSTS.size() - 1));
        assertEquals(host.app.getString(R.string.weibo_share_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Without a bound account, the Sina share must toast the login message, post nothing and keep
     * the editor open.
     */
    @Test
    public void sinaUnboundSaysToLogIn() {
        int posts = Weibo.POSTS.size();
        WeiboShareActivity editor = editor(1);
        send(editor);
        assertEquals(host.app.getString(R.string.weibo_please_login), ShadowToast.getTextOfLatestToast());
        assertEquals(posts, Weibo.POSTS.size());
        assertEquals(editor, host.front());
    }

    /**
     * A 2 s lifetime is set only for the bind, and is reset in finally because Weibo.expiresIn is
     * static and other tests need the long lifetime.
     */
    @Test
    public void sinaTokenExpiresAfterItsLifetime() throws InterruptedException {
        Weibo.expiresIn = "2";
        try {
            bind(R.id.sina_weibo_entry);
        } finally {
            Weibo.expiresIn = "86400";
        }
        assertTrue(SinaWeiboUtil.getInstance(host.app).getEffectiveSinaToken().startsWith("sina-"));
        // 2100 ms of real time passes the 2 s lifetime; this uses Thread.sleep, not host.run,
        // because the expiry is checked against the real clock.
        Thread.sleep(2100);
        send(editor(1));
        assertEquals(host.app.getString(R.string.weibo_please_login), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void counterTurnsRedPast140AndBack() {
        WeiboShareActivity editor = editor(1);
        EditText content = editor.findViewById(R.id.weibo_content_text);
        TextView counter = editor.findViewById(R.id.weibo_maxlength_textview);
        int colour = counter.getCurrentTextColor();
        assertEquals(String.valueOf(140 - content.length()), counter.getText());
        // Builds 141 'x' characters: the counter must read "0", not "-1".
        content.setText(new String(new char[141]).replace('\0', 'x'));
        assertEquals("0", counter.getText());
        assertEquals(Color.RED, counter.getCurrentTextColor());
        // Deleting 11 leaves 130 characters, so the counter reads 140 - 130 = "10".
        content.getText().delete(0, 11);
        assertEquals("10", counter.getText());
        assertEquals(colour, counter.getCurrentTextColor());
    }

    @Test
    public void aSinaFriendGoesInAtTheCursor() {
        bind(R.id.sina_weibo_entry);
        WeiboShareActivity editor = editor(1);
        EditText content = editor.findViewById(R.id.weibo_content_text);
        String before = content.getText().toString();
        content.setSelection(0);
        String friend = pickFriend(editor, 0);
        assertEquals("@" + friend + before, content.getText().toString());
    }
}
