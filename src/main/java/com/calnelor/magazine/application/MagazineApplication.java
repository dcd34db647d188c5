/*
 * Sets up the app process on start and keeps a few objects shared across screens. onCreate runs in
 * a fixed order: push SDK init, database singleton, activity manager lookup, old-data database
 * upgrade, start of the image download service, a one-time device uuid in the YOKA_SP preferences,
 * device registration and location upload, and last the push service and its monitor when
 * PushUtil's stored time stamp is 0. uncaughtException tears the process down by closing the
 * database, popping all activities and exiting.
 */
package com.calnelor.magazine.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.calnelor.magazine.activities.ActivityManager;
import com.calnelor.magazine.database.DatabaseHelper;
import com.calnelor.magazine.database.MagazineDBUtil;
import com.calnelor.magazine.download.DownloadImageService;
import com.calnelor.magazine.entities.DataHolder;
import com.calnelor.magazine.push.YokaPushManager;
import com.calnelor.magazine.utils.PositionUtil;
import com.calnelor.magazine.utils.PushUtil;
import com.calnelor.magazine.utils.RegisterDeviceInfoUtil;
import com.calnelor.magazine.utils.UUIDUtil;
import com.calnelor.magazine.utils.YokaLog;

import java.util.ArrayList;
import java.util.HashMap;

public class MagazineApplication extends Application implements
		Thread.UncaughtExceptionHandler {
	private static final String TAG = "MagazineApplication";
	/**
	 * Preferences file name; onCreate keeps the generated device uuid under the key "uuid" in it,
	 * opened in private mode.
	 */
	public final static String SHAREDPREFERENCES = "YOKA_SP";
	private ActivityManager activityManager;
	private DataHolder dataHolder;
	private ArrayList<String> friends; // save listened friend list
	private HashMap<Context, Boolean> contextMap = new HashMap<Context, Boolean>();
	private Context context;

	/**
	 * activity manager
	 * 
	 * @return the activityManager
	 */
	public ActivityManager getActivityManager() {
		return activityManager;
	}

	/**
	 * @param activityManager
	 *            the activityManager to set
	 */
	public void setActivityManager(ActivityManager activityManager) {
		this.activityManager = activityManager;
	}

	public DataHolder getDataHolder() {
		return dataHolder;
	}

	public void setDataHolder(DataHolder dataHolder) {
		this.dataHolder = dataHolder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		YokaLog.d(TAG, "杂志gogogo启动......");
		context = this.getApplicationContext();
		// 初始化jpush
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
		MagazineDBUtil.getInstance(this);
		// uncaughtException calls popAllActivity on this field, so it relies on onCreate having
		// assigned it before that handler runs.
		activityManager = ActivityManager.getActivityManagerInstance();
		/** 数据库升级，由旧版本数据库结构转到新版本 */
		DatabaseHelper.newInstance(this.context).upgradeOldVersionData();
		/** 下载服务 */
		Intent svc = new Intent(getApplicationContext(), DownloadImageService.class);
		context.startService(svc);
		SharedPreferences sp = getSharedPreferences(SHAREDPREFERENCES, MODE_PRIVATE);

		Log.d(TAG, "sp.contains(RegisterDeviceInfoUtil.UUID) is "+sp.contains("uuid"));
		// The uuid is written only when the key is missing, so it stays the same across launches;
		// commit writes synchronously, so the value is stored before the registration and location
		// calls below start.
		if (!sp.contains("uuid")) {
			sp.edit().putString("uuid", UUIDUtil.generateUUID()).commit();
		}
		RegisterDeviceInfoUtil rdiu = new RegisterDeviceInfoUtil(context);
		rdiu.registerDeviceInfo();
		PositionUtil pu = new PositionUtil(context);
		pu.uploadLocalInformation();

		/** 启动消息服务 */
		if (PushUtil.getLastTimeStamp(this) == 0) {
			YokaPushManager.newInstance(this.context).startPushService();
			// 增加对消息服务的监控
			YokaPushManager.newInstance(this.context).startPushMonitor();
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		YokaLog.e(TAG, "uncaughtException------>" + thread + "  ex  " + ex);
		// The database is closed before activities are popped, and System.exit(0) then ends the
		// process, so nothing after it runs.
		MagazineDBUtil.getInstance(this).dbClose();
		activityManager.popAllActivity();
		System.exit(0);
	}

	/**
	 * @return the friends
	 */
	public ArrayList<String> getFriends() {
		return friends;
	}

	/**
	 * @param friends
	 *            the friends to set
	 */
	public void setFriends(ArrayList<String> friends) {
		this.friends = friends;
	}

	/**
	 * friends is null until setFriends is called, so call that first; clear empties the very list
	 * that was passed in, so any caller holding that reference sees it empty too.
	 */
	public void clearFriends() {
		friends.clear();
	}

	/**
	 * @return the contextMap
	 */
	public HashMap<Context, Boolean> getContextMap() {
		return contextMap;
	}

	/**
	 * @param contextMap
	 *            the contextMap to set
	 */
	public void setContextMap(HashMap<Context, Boolean> contextMap) {
		this.contextMap = contextMap;
	}

}
