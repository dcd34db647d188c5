/*
 * Schedules PushService and PushServiceMonitor with AlarmManager wake-up alarms on elapsed
 * realtime. One process-wide instance keeps the first context it was given and a PendingIntent for
 * PushService. Start and restart set a one-shot alarm one push cycle ahead, cancel removes it, and
 * the monitor alarm repeats every minute.
 */
package com.calnelor.magazine.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.calnelor.magazine.utils.PushUtil;
import com.calnelor.magazine.utils.YokaLog;

/**
 * Used to manage push service.
 *
 */
public class YokaPushManager {

	private static final String TAG = "PushManager";

	private static YokaPushManager pushManager;

	private Context context;

	private PendingIntent mAlarmSender;

	private YokaPushManager(Context context) {
		this.context = context;
		// Request code 0 and an equal intent make this the same PendingIntent each time it is
		// built. Setting an alarm with it therefore replaces any earlier alarm rather than adding
		// a second one.
		mAlarmSender = PendingIntent.getService(context, 0,
				new Intent(context, PushService.class), 0);
	}

	/**
	 * Initial push manager.
	 */
	public static YokaPushManager newInstance(Context context) {
		if (pushManager == null) {
			synchronized (YokaPushManager.class) {
				if (pushManager == null) {
					pushManager = new YokaPushManager(context);
				}
			}
		}
		return pushManager;
	}

	/**
	 * Schedules the push service after one push cycle.
	 */
	public void startPushService() {

		long firstTime = SystemClock.elapsedRealtime();
		YokaLog.d(TAG, "start pushService interval is " + 1
				+ " minutes");
		// One cycle ahead of now: a 15-minute cycle puts the trigger 900,000 ms after the current
		// elapsedRealtime.
		long triggerTime = firstTime
				+ PushUtil.getPushCycleMinutes(context) * 60 * 1000;
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// A wake-up alarm fires even while the device sleeps, and then starts PushService.
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, mAlarmSender);

	}

	/**
	 * Used to cancel push service.
	 */
	public void cancelPushService() {
		YokaLog.d(TAG, "cancel push service..");
		try {
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(mAlarmSender);
		} catch (Exception e) {
			YokaLog.e(TAG, e.toString());
		}
	}

	/**
	 * Used to restart push service.
	 */
	public void restartPushService(String cause) {
		YokaLog.d(TAG, "Restart pushService interval is "
				+ PushUtil.getPushCycleMinutes(context)
				+ " minutes ->Cause : " + cause);

		// 首先关闭PushService
		cancelPushService();

		// 重新设定定时
		mAlarmSender = PendingIntent.getService(context, 0,
				new Intent(context, PushService.class), 0);

		long firstTime = SystemClock.elapsedRealtime();
		long triggerTime = firstTime
				+ PushUtil.getPushCycleMinutes(context) * 60 * 1000;
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, mAlarmSender);

	}

	/**
	 * Used to start the push service monitor, repeating every minute.
	 */
	public void startPushMonitor() {
		YokaLog.d(TAG, "Start push service Moniter.");
		long firstTime = SystemClock.elapsedRealtime();
		PendingIntent monitorIntent = PendingIntent.getService(context, 0,
				new Intent(context, PushServiceMonitor.class), 0);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// The first trigger is now, so the monitor runs at once and then every 60,000 ms. Calling
		// this again replaces the earlier repeating alarm, since the PendingIntent is equal.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime,
				1 * 60 * 1000, monitorIntent);
	}
}
