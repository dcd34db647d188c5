/*
 * Turns JPush and Baidu push broadcasts into system notifications on an IntentService worker
 * thread. A caller passes the intent to runIntentInService, which takes a static partial wake lock
 * and starts this service. onDestroy releases the lock once the service stops after its queued
 * intents. onHandleIntent logs JPush registration and notification events, and hands custom
 * message text from either provider to messageAnalysis. That method parses the text with PushUtil,
 * records the push id with PushReceivedTracer and picks the screen to open from the message type.
 * showNotification then posts a notification whose tap starts that screen.
 */
package com.calnelor.magazine.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import cn.jpush.android.api.JPushInterface;

import com.calnelor.magazine.R;
import com.calnelor.magazine.activities.DailyNewsActivity;
import com.calnelor.magazine.activities.PushAppDetailActivity;
import com.calnelor.magazine.activities.RecommendActivity;
import com.calnelor.magazine.activities.WelcomeActivity;
import com.calnelor.magazine.utils.PreferenceUtil;
import com.calnelor.magazine.utils.PushReceivedTracer;
import com.calnelor.magazine.utils.PushUtil;
import com.calnelor.magazine.utils.YokaLog;

import org.apache.commons.lang3.StringUtils;

public class PushReceiver extends IntentService {

    private static final String TAG = "PushReceiver";

    /**
     * Tag for the wake lock held in the static field below. The field is static so that
     * runIntentInService, which runs before any instance exists, and the instance's onDestroy
     * share one lock.
     */
    private static final String WAKELOCK_KEY = "FASHION_PUSH";
    // 锁对象
    private static PowerManager.WakeLock mWakeLock;

    private Context mContext;

    private NotificationManager mNotificationManager = null;

    public PushReceiver() {
        super("PushReceiverService2");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.mContext = this;

        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // The tracer field declared at the end of the class is created here, before any
        // onHandleIntent call, so messageAnalysis can always use it.
        mPushReceivedTracer = new PushReceivedTracer(mContext);

        YokaLog.d(TAG, "PushService is open..");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        // Every branch that reads the bundle assumes the intent carries extras. Comparing through
        // the constant keeps these checks working for a null action.
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle
                    .getString(JPushInterface.EXTRA_REGISTRATION_ID);
            YokaLog.d(TAG, "接收Registration Id : " + regId);
        } else if (JPushInterface.ACTION_UNREGISTER.equals(intent.getAction())) {
            String regId = bundle
                    .getString(JPushInterface.EXTRA_REGISTRATION_ID);
            YokaLog.d(TAG, "接收UnRegistration Id : " + regId);
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
                .getAction())) {
            String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
            YokaLog.d(TAG, "接收到推送下来的自定义消息: " + message);
            // Only JPush custom messages are parsed; JPush notification and open events below are
            // only logged.
            messageAnalysis(message, PushUtil.PUSH_FROM_JPUSH);
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
                .getAction())) {
            YokaLog.d(TAG, "接收到推送下来的通知");

            int notifactionId = bundle
                    .getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            YokaLog.d(TAG, "接收到推送下来的通知的ID: " + notifactionId);

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
                .getAction())) {
            YokaLog.d(TAG, "用户点击打开了通知");

        } else {
            // A Baidu message also lands in this branch and is logged as unhandled before the
            // Baidu check after the chain handles it.
            YokaLog.d(TAG, "Unhandled intent - " + intent.getAction());
        }

        // 百度推送消息
        if (intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")) {
            // Getting here needs a non-null action, since the check above calls equals on
            // getAction().
            Bundle extras = intent.getExtras();
            // 消息内容
            String message = extras.getString("message_string");

            messageAnalysis(message, PushUtil.PUSH_FROM_BAIDUPUSH);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * The wake lock is created once and is not reference counted, so any number of acquires is
     * undone by the single release in onDestroy. setClassName points the intent at this package's
     * push.PushReceiver service whatever component it named before.
     */
    static void runIntentInService(Context context, Intent intent) {
        if (mWakeLock == null) {
            // 这里获得锁对象
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    WAKELOCK_KEY);
            mWakeLock.setReferenceCounted(false);
        }
        // 这里获得锁
        mWakeLock.acquire();
        intent.setClassName(context, context.getPackageName()
                + ".push.PushReceiver");
        context.startService(intent);
    }

    private void messageAnalysis(String msgString, int from) {

        // The from flag tells PushUtil which provider sent the text. A null result or type -1
        // returns before tracing.
        PushUtil.MsgInfo msg = PushUtil.newInstance(this).messageParsing(msgString, from);

        if (msg == null || msg.type == -1) {
            YokaLog.d(
                    TAG,
                    "Cannot show notification because get response field is null or type is '-1'");
            return;
        }

        // Tracing happens before the type switch, so a push is counted even when it shows nothing,
        // for example when daily news is switched off or the type is not 0 to 4.
        mPushReceivedTracer.tracePush(msg.pushId);

        YokaLog.e(TAG, "提示：收到push！！！！");
        switch (msg.type) {

        case 0:
            // 通知应用首页
            Intent MainIntent = new Intent(this, WelcomeActivity.class);
            // fromPush and push_id go with every screen intent except the type 1 link, which is an
            // ACTION_VIEW of a URI rather than an app screen.
            MainIntent.putExtra("fromPush", true);
            MainIntent.putExtra("push_id", msg.pushId);
            showNotification(msg.title, msg.summary, MainIntent);
            break;

        case 1:
            // 通知打开链接
            if (!StringUtils.isBlank(msg.apkUrl)) {
                Uri uri = Uri.parse(msg.apkUrl);
                Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                showNotification(msg.title, msg.summary, mIntent);
            } else {
                YokaLog.d(TAG,
                        "Type is '1' but cannot show notify because apk url is null");
            }
            break;

        case 2:
            // 通知到推荐页面
            Intent recommendIntent = new Intent(this, RecommendActivity.class);
            recommendIntent.putExtra("fromPush", true);
            recommendIntent.putExtra("push_id", msg.pushId);
            showNotification(msg.title, msg.summary, recommendIntent);
            break;

        case 3:
            // 通知到应用详情
            Intent pushAppIntent = new Intent(this, PushAppDetailActivity.class);
            pushAppIntent.putExtra("fromPush", true);
            pushAppIntent.putExtra("push_id", msg.pushId);
            pushAppIntent.putExtra("PushAppDetailInfo",
                    msg.pushAppDetailInfo);
            showNotification(msg.title, msg.summary, pushAppIntent);
            break;

        case 4:
            // 通知到每日精华
            if (PreferenceUtil.getPushInfoState(mContext) == 0) {
                YokaLog.w(TAG, "收到消息！每日精华push关闭状态不展现。");
                return;
            }

            // The parsed object must be a String[]; with fewer than two entries, no notification
            // is shown. The first entry is trimmed and parsed, so {" 12 ", d} opens daily news 12
            // for date d, while a non-numeric id throws NumberFormatException.
            String[] dailynewsArray = (String[]) msg.object;
            if (dailynewsArray.length > 1) {
                String id = dailynewsArray[0];
                String date = dailynewsArray[1];
                Intent dailyIntent = new Intent(this, DailyNewsActivity.class);
                dailyIntent.putExtra("DAILY_NEWS_ID", Integer.parseInt(id.trim()));
                dailyIntent.putExtra("DAILY_NEWS_DATE", date);
                dailyIntent.putExtra("fromPush", true);
                dailyIntent.putExtra("push_id", msg.pushId);
                dailyIntent.putExtra("FROM_PUSH_SERVICE", true);
                showNotification(msg.title, msg.summary, dailyIntent);
            }
            break;

        default:
            break;
        }
    }

    private void showNotification(String title, String summary, Intent intent) {

        // The title is also the ticker text. The notification is removed when tapped and uses the
        // default sound, vibration and lights.
        Notification inotify = new Notification(R.drawable.app_icon, title,
                System.currentTimeMillis());
        inotify.flags |= Notification.FLAG_SHOW_LIGHTS;
        inotify.flags |= Notification.FLAG_AUTO_CANCEL;
        inotify.defaults = Notification.DEFAULT_ALL;

        // Math.random() lies in [0, 1), so round gives 0 to 100 inclusive. For example, 0.996
        // becomes 99.6 and rounds to 100.
        int random = (int) Math.round(Math.random() * 100);

        PendingIntent contentIntent = PendingIntent.getActivity(this, random,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        inotify.setLatestEventInfo(this, title, summary, contentIntent);

        // The notification id is the request code, so a push that draws an earlier one's code
        // replaces that notification too, and none is left whose tap was cancelled. The title hash
        // in the log is not used as the id, but a null title throws there.
        mNotificationManager.notify(random, inotify);

        YokaLog.d(TAG,
                "notify -> title hash code : " + title.hashCode());
    }

    // PUSH收到统计
    private PushReceivedTracer mPushReceivedTracer;

}
