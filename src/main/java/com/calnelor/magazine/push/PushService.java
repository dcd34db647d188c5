/*
 * Pulls a pending push message when its alarm fires and shows it as a notification. Each run first
 * stores the current elapsedRealtime as the active time that PushServiceMonitor checks, and asks
 * PushUtil to set up the next activation. The message type then selects the screen the
 * notification opens, following the same rules as PushReceiver but without push-id extras or
 * tracing. Notifications are keyed by the hash of the title.
 */
package com.calnelor.magazine.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;

import com.calnelor.magazine.R;
import com.calnelor.magazine.activities.DailyNewsActivity;
import com.calnelor.magazine.activities.PushAppDetailActivity;
import com.calnelor.magazine.activities.RecommendActivity;
import com.calnelor.magazine.activities.WelcomeActivity;
import com.calnelor.magazine.utils.PreferenceUtil;
import com.calnelor.magazine.utils.PushUtil;
import com.calnelor.magazine.utils.YokaLog;

import org.apache.commons.lang3.StringUtils;

public class PushService extends IntentService {

    private static final String TAG = "PushService";

    private Context mContext;

    private NotificationManager mNotificationManager = null;

    public PushService() {
        super("FashionPushService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.mContext = this;

        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        YokaLog.d(TAG, "PushService is open..");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // 记录Service启动时间
        long currentSystemClock = SystemClock.elapsedRealtime();
        // Saved before the pull, so a run whose pull fails or finds nothing still counts as a run
        // for the monitor and does not trigger a restart.
        PushUtil.newInstance(this).saveActivePushServiceTime(
                currentSystemClock);
        // 设置定时服务
        PushUtil.newInstance(this).activePushService(
                "push service opening the will to activate every time!");

        PushUtil.MsgInfo msg = PushUtil.newInstance(this).pullMessage();

        // Returning here still leaves the next activation set up by the call above.
        if (msg == null || msg.type == -1) {
            YokaLog.d(TAG,
                    "Cannot show notification because get response field is null or type is '-1'");
            return;
        }

        // A type outside 0 to 4 is read and then dropped without a notification.
        switch (msg.type) {

        case 0:
            // 通知应用首页
            Intent MainIntent = new Intent(this, WelcomeActivity.class);
            showNotification(msg.title, msg.summary, MainIntent);
            break;

        case 1:
            // 通知打开链接
            if (!StringUtils.isBlank(msg.apkUrl)) {
                // A blank apkUrl skips the notification. Any other string is parsed as a URI and
                // opened with ACTION_VIEW in a new task.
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
            showNotification(msg.title, msg.summary, recommendIntent);
            break;

        case 3:
            // 通知到应用详情
            Intent pushAppIntent = new Intent(this, PushAppDetailActivity.class);
            pushAppIntent.putExtra("PushAppDetailInfo",
                    msg.pushAppDetailInfo);
            showNotification(msg.title, msg.summary, pushAppIntent);
            break;

        // A push info state of 0 suppresses only this type; the other types ignore that setting.
        case 4:
            // 通知到每日精华
            if (PreferenceUtil.getPushInfoState(mContext) == 0) {
                YokaLog.w(TAG, "收到消息！每日精华push关闭状态不展现。");
                return;
            }

            // Needs a String[] with at least two entries: an id, parsed as an int after trimming,
            // and a date. For example, {" 7", d} opens daily news 7 for date d, and a shorter
            // array shows nothing.
            String[] dailynewsArray = (String[]) msg.object;
            if (dailynewsArray.length > 1) {
                String id = dailynewsArray[0];
                String date = dailynewsArray[1];
                Intent dailyIntent = new Intent(this, DailyNewsActivity.class);
                dailyIntent.putExtra("DAILY_NEWS_ID", Integer.parseInt(id.trim()));
                dailyIntent.putExtra("DAILY_NEWS_DATE", date);
                dailyIntent.putExtra("FROM_PUSH_SERVICE", true);
                showNotification(msg.title, msg.summary, dailyIntent);
            }
            break;

        default:
            break;
        }
    }

    private void showNotification(String title, String summary, Intent intent) {

        Notification inotify = new Notification(R.drawable.app_icon, title,
                System.currentTimeMillis());
        // The notification disappears once tapped and uses the default sound, vibration and
        // lights.
        inotify.flags |= Notification.FLAG_SHOW_LIGHTS;
        inotify.flags |= Notification.FLAG_AUTO_CANCEL;
        inotify.defaults = Notification.DEFAULT_ALL;

        // The request code is the title's hash, as the notification id below. With
        // FLAG_CANCEL_CURRENT, an equal code replaces the pending intent of an earlier
        // notification, which only a push with the same title replaces anyway.
        int requestCode = title.hashCode();

        PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        inotify.setLatestEventInfo(this, title, summary, contentIntent);

        // The notification id is the title's hash, so a later push with the same title replaces
        // the earlier notification. A null title throws at the request code above.
        mNotificationManager.notify(title.hashCode(), inotify);

        YokaLog.d(TAG,
                "notify -> title hash code : " + title.hashCode());
    }

}
