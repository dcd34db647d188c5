/*
 * Keeps a home-screen widget showing the current day's news images, cycling through them and
 * opening the chosen story when tapped. onStart registers mBR and draws an empty frame with
 * updateAppWidget, which broadcasts ACTION_UPDATE; mBR then queues updateDailyNews on the single
 * loader thread. The load downloads missing images into a per-day folder, records each file's news
 * id and date in SharedPreferences, rebuilds mDrawableList and newsIdList, and broadcasts
 * ACTION_UPDATE_FINISH. mBR shows the first image and starts two repeating alarms: one that pages
 * forward and one that reloads. The service starts itself again from onDestroy unless
 * ACTION_CLOSE_SERVICE has cleared widgetSwitch first.
 */
package com.calnelor.magazine.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import com.calnelor.magazine.R;
import com.calnelor.magazine.activities.DailyNewsActivity;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.entities.DailyNews;
import com.calnelor.magazine.entities.OtherDailyNews;
import com.calnelor.magazine.utils.BitmapUtil;
import com.calnelor.magazine.utils.DailyNewsUtil;
import com.calnelor.magazine.utils.Tracer;
import com.calnelor.magazine.widget.LauncherWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WidgetService extends Service {
	
	private String TAG = "WidgetService";
	private boolean DEBUG = false;
	
	private RemoteViews rv;
	private AppWidgetManager mAppWidgetManager;
	public static final String WIDGET_ID = "Widget_Id";
	private int mAppWidgetId;
	private SharedPreferences mPerferences;
	private String currentDate;
	private AlarmManager switchAm;
	private AlarmManager requestAm;
	private Intent switchAlarmIntent;
	private PendingIntent pSwitchAlarmIntent;
	private Intent requestAlarmIntent;
	private PendingIntent pRequestAlarmIntent;
	/**
	 * Five page-indicator slots; currentIndex picks the slot, so it must stay between 0 and 4. A
	 * slot is lit by setting scrollbarColor and cleared by setting resource 0.
	 */
	private int[] scrollbars = {R.id.scrollbar_1, 
								R.id.scrollbar_2, 
								R.id.scrollbar_3,
								R.id.scrollbar_4, 
								R.id.scrollbar_5};
	private int scrollbarColor = R.drawable.launcher_widget_scrollbar;

	
	private IntentFilter filter;
	private final String ACTION_APP_WIDGET_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";
	private final String ACTION_CLICK_NEXT = "com.calnelor.magazine.widget.ACTION_CLICK_NEXT";
	private final String ACTION_CLICK_PREVIOUS = "com.calnelor.magazine.widget.ACTION_CLICK_PREVIOUS";
	public static final String ACTION_UPDATE_FROM_CONFIG = "com.calnelor.magazine.widget.ACTION_UPDATE_FROM_CONFIG";
	private final String ACTION_UPDATE_FINISH = "com.calnelor.magazine.widget.ACTION_UPDATE_FINISH";
	private final String ACTION_UPDATE = "com.calnelor.magazine.widget.ACTION_UPDATE";
	private final String ACTION_START_ACTIVITY = "com.calnelor.magazine.widget.ACTION_START_ACTIVITY";
	private final String ACTION_SWITCH_ALARM = "com.calnelor.magazine.widget.ACTION_ALARM_UPDATE";
	private final String ACTION_REQUEST_ALARM = "com.calnelor.magazine.widget.ACTION_REQUEST_DATE";
	
	private ArrayList<BitmapDrawable> mDrawableList;
	private ArrayList<Integer> newsIdList = new ArrayList<Integer>();
	
	private final String packageName = "com.calnelor.magazine";
	/**
	 * Preferences keyed by a bare image file name hold its news id, and the same name with this
	 * prefix holds its news date; checkPreference deletes any file that is missing either one.
	 */
	private String KEYPREFIX = "date_";
	
	/**
	 * Position of the shown image in mDrawableList, newsIdList and scrollbars alike;
	 * ACTION_UPDATE_FINISH resets it to 0.
	 */
	private int currentIndex = 0;
	/**
	 * While true, onDestroy starts the service again; onStart sets it and only
	 * ACTION_CLOSE_SERVICE clears it.
	 */
	private boolean widgetSwitch = false;
	public static final String ACTION_CLOSE_SERVICE = "com.calnelor.magazine.widget.ACTION_CLOSE_SERVICE";
    private Tracer tracer;
	/**
	 * One worker thread, so a reload queued while another runs waits instead of overlapping it.
	 */
	private ExecutorService loader = Executors.newSingleThreadExecutor();
	
	public WidgetService() {
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		widgetSwitch = true;
		
		filter = new IntentFilter();
		filter.addAction(ACTION_APP_WIDGET_UPDATE);
		filter.addAction(ACTION_CLICK_NEXT);
		filter.addAction(ACTION_CLICK_PREVIOUS);
		filter.addAction(ACTION_UPDATE_FINISH);
		filter.addAction(ACTION_UPDATE);
		filter.addAction(ACTION_START_ACTIVITY);
		filter.addAction(ACTION_SWITCH_ALARM);
		filter.addAction(ACTION_UPDATE_FROM_CONFIG);
		filter.addAction(ACTION_REQUEST_ALARM);
		filter.addAction(ACTION_CLOSE_SERVICE);
		// The arrow, alarm and config intents are all plain broadcasts with these actions, so this
		// one receiver handles clicks, timers and reloads for as long as the service lives.
		registerReceiver(mBR, filter);
		tracer = new Tracer(this);
		
		mAppWidgetManager = AppWidgetManager.getInstance(this);
		// getSavedWidgetId gives -1 when no widget id has been stored under WIDGET_ID.
		updateAppWidget(WidgetService.this, getSavedWidgetId(WidgetService.this));
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(switchAm != null){
			switchAm.cancel(pSwitchAlarmIntent);
		}
		if(requestAm != null){
			requestAm.cancel(pRequestAlarmIntent);
		}
		unregisterReceiver(mBR);
		// Only set after the alarms are cancelled and the receiver is gone, so the new instance
		// starts from a fresh onStart and then redraws through ACTION_UPDATE_FROM_CONFIG.
		if(widgetSwitch){
			if(DEBUG) Log.d(TAG, "++++++++++++++++重新开启service");
			cleanScrollbars();
			Intent serviceIntent = new Intent(this, WidgetService.class);
			startService(serviceIntent);
			Intent intent = new Intent(ACTION_UPDATE_FROM_CONFIG);
			sendBroadcast(intent);
		}
	}
	
	private int getSavedWidgetId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(LauncherWidget.class.getName(), Context.MODE_PRIVATE);
		return prefs.getInt(WIDGET_ID, -1);
	}

	private BroadcastReceiver mBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(DEBUG){
				Log.d(TAG, "+++++++++++++++ from service action = " + action);
				Log.d(TAG, "+++++++++++++++ from service getSavedWidgetId = " + getSavedWidgetId(context));
			}
			
			if(ACTION_UPDATE_FROM_CONFIG.equals(action)){
				updateAppWidget(context, getSavedWidgetId(context));
			}else if(ACTION_UPDATE.equals(action)){
				updateDailyNewsInBackground(context);
			}else if(action.equals(ACTION_UPDATE_FINISH)){
				// A fresh list has been loaded, so the view restarts at its first image and first
				// indicator slot.
				currentIndex = 0;
				// With no images decoded, the widget keeps its empty frame and no alarms are set.
				if(mDrawableList.size() == 0) return;
				rv = new RemoteViews(packageName, R.layout.layout_launcher_widget_main);
				rv.setImageViewBitmap(R.id.launcher_widget_image, mDrawableList.get(currentIndex).getBitmap());
				setImageIntent(context);
				rv.setImageViewResource(scrollbars[currentIndex], scrollbarColor);
				setPageIntents(context);
				mAppWidgetManager.updateAppWidget(mAppWidgetId, rv);
				// Alarms are (re)armed only after a load that produced images.
				setAlarm(context);
			}
			
			// This is a second, separate chain: the actions tested here never match the ones
			// above, so each broadcast runs at most one branch in total.
			if(action.equals(ACTION_CLICK_NEXT)){
				nextPage(true, context);
				if(tracer != null) {
					tracer.trace("1101098");
				}
			}else if(action.equals(ACTION_CLICK_PREVIOUS)){
				nextPage(false, context);
				if(tracer != null) {
					tracer.trace("1101098");
				}
			}else if(ACTION_SWITCH_ALARM.equals(action)){
				nextPage(true, context);
			}else if(ACTION_REQUEST_ALARM.equals(action)){
				updateDailyNewsInBackground(context);
			}else if(ACTION_CLOSE_SERVICE.equals(action)){
				// Clear the flag before stopSelf so that onDestroy does not restart the
				// service.
				widgetSwitch = false;
				stopSelf();
			}
		}
	};
	
	private void updateAppWidget(Context context, int appWidgetId){
		// A fresh RemoteViews replaces the whole widget, so the indicator and arrow intents must
		// be set again before pushing it.
		rv = new RemoteViews(packageName, R.layout.layout_launcher_widget_main);
		mAppWidgetId = appWidgetId;
		mAppWidgetManager = AppWidgetManager.getInstance(context);
		
		// The first slot is lit before any image exists, which matches currentIndex 0 after the
		// load finishes.
		rv.setImageViewResource(scrollbars[0], scrollbarColor);
		
		setPageIntents(context);
        
		mAppWidgetManager.updateAppWidget(appWidgetId, rv);
		// The load is started through mBR rather than called directly, so it follows the same path
		// as the ACTION_UPDATE broadcast.
		Intent updateIntent = new Intent(ACTION_UPDATE);
		context.sendBroadcast(updateIntent);
	}
	
	// A full update replaces the widget's views, so every one carries the arrows' intents.
	private void setPageIntents(Context context){
		Intent nextPageIntent = new Intent(ACTION_CLICK_NEXT);
		// Both arrows use request code 0, but their actions differ, so the system keeps them as
		// two distinct PendingIntents.
		PendingIntent PNextintent = PendingIntent.getBroadcast(context, 0, nextPageIntent, 0);
        rv.setOnClickPendingIntent(R.id.launcher_widget_right_bt, PNextintent);
        
		Intent previousPageIntent = new Intent(ACTION_CLICK_PREVIOUS);
		PendingIntent Ppreviousintent = PendingIntent.getBroadcast(context, 0, previousPageIntent, 0);
        rv.setOnClickPendingIntent(R.id.launcher_widget_left_bt, Ppreviousintent);
	}
	
	// The load does network and file work, so it runs off the main thread, one load at a time; it
	// ends by broadcasting ACTION_UPDATE_FINISH, which mBR handles back on the main thread.
	private void updateDailyNewsInBackground(final Context context){
		loader.execute(new Runnable(){
			@Override
			public void run(){
				updateDailyNews(context);
			}
		});
	}
	
	private void updateDailyNews(Context context){
		ArrayList<OtherDailyNews> mOtherDailyNews = new ArrayList<OtherDailyNews>();
		ArrayList<String> url =  new ArrayList<String>();
		ArrayList<Integer> mDailyNewsIdList = new ArrayList<Integer>();
		StringBuffer folderName = new StringBuffer();
		
		// Stored in a field because checkPreference and updateFilesInDirectory read it; it must be
		// set before the pruning on the next line.
		mPerferences = context.getSharedPreferences(LauncherWidget.class.getName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mPerferences.edit();
		// Removes cached images whose id or date record is missing, so every file that is later
		// listed has both.
		checkPreference(Directory.LAUNCHER_WIDGET_IMAGE_PATH);
		int i = 0;
		DailyNews mDailyNews = DailyNewsUtil.getDailyNewsOfCurrentDay(context);
		Log.d(TAG, "updateDailyNews() after  " + mDailyNews);
		if(mDailyNews != null){
			// The list date is split on "/" into at most three parts and rejoined, and then only
			// the text before the first space is kept; for "a/b/c d" the folder is "abc".
			String[] folderNameArray = mDailyNews.getListDate().split("\\/", 3);
			for(i = 0; i < folderNameArray.length; i++){
				folderName.append(folderNameArray[i]);
			}
			String folder = folderName.toString().split(" ")[0];
			// A matching folder that already holds five files is reused without any download, but
			// it is still reloaded into the lists.
			if(checkFolder(folder)) {
				updateFilesInDirectory(Directory.LAUNCHER_WIDGET_IMAGE_PATH, folder, context);
				if(DEBUG) Log.d(TAG, "+++++++++ 已存在" + folder.length());
				return;
			}
			mDailyNewsIdList.clear();
			// The id list runs parallel to the url list: index 0 is the main story, followed by
			// the other stories in their own order.
			mDailyNewsIdList.add(mDailyNews.getId());
			String mDailyNewsDate = mDailyNews.getListDate();
			mOtherDailyNews.addAll(mDailyNews.getOtherDailyNewsList());
			url.add(mDailyNews.getImage());
			
			for(i = 0; i < mOtherDailyNews.size(); i++){
				url.add(mOtherDailyNews.get(i).getImage());
				mDailyNewsIdList.add(mOtherDailyNews.get(i).getId());	
			}
			for(i = 0; i < url.size(); i++){
				String urlName = url.get(i);
				// An empty URL ends the whole load here, before the commit, so no finish broadcast
				// is sent and the widget is not refreshed.
				if(urlName.length() == 0) return;
				// The file name is the last path segment; "a/b/c.jpg" gives "/c.jpg" and then
				// "c.jpg".
				String extension = urlName.substring(urlName.lastIndexOf('/'));
				String fileName = extension.replace("/", "");
				File mFile = new File(Directory.LAUNCHER_WIDGET_IMAGE_PATH + folder + File.separator + fileName);
				// Files that already exist are neither downloaded again nor re-recorded in
				// preferences.
				if(!mFile.exists()){
					Bitmap bitmap = BitmapUtil.downloadBitmap(urlName);
					BitmapUtil.saveImageToSd(bitmap, Directory.LAUNCHER_WIDGET_IMAGE_PATH + folder + File.separator, fileName);
					mEditor.putInt(fileName, mDailyNewsIdList.get(i));
					mEditor.putString(KEYPREFIX + fileName, mDailyNewsDate);
				}
			}
			mEditor.commit();
			updateFilesInDirectory(Directory.LAUNCHER_WIDGET_IMAGE_PATH, folder, context);
		}
	}
	
	// Synchronized with nextPage, which reads the lists this rebuilds on the loader thread.
	private synchronized void updateFilesInDirectory(String path, String folderName, Context context){
		// listFiles returns null when the folder is missing; the method then ends without sending
		// ACTION_UPDATE_FINISH.
		File file = new File(path + folderName + File.separator);
		File[] files = file.listFiles();
		if(files != null){
			HashMap <Long, String> map = new HashMap <Long, String>();
			Long[] createTime = new Long[files.length];
			int index = 0;
			for(File fl : files){
				if(!fl.isDirectory()){
					map.put(fl.lastModified(), fl.getName());
					createTime[index++] = fl.lastModified();
				}
			}
			File lastFile = new File(path + folderName + File.separator);
			File[] lastFiles = lastFile.listFiles();
			// Both lists are rebuilt in directory-listing order, index for index, and a file with
			// no stored id gets id 0.
			mDrawableList = new ArrayList<BitmapDrawable>();
			mDrawableList.clear();
			newsIdList.clear();
			for(File fl : lastFiles){
				if(!fl.isDirectory()){
					mDrawableList.add(new BitmapDrawable(BitmapFactory.decodeFile(fl.getPath())));
					newsIdList.add(mPerferences.getInt(fl.getName(), 0));
					// Overwritten for each file, so currentDate ends up as the date stored for the
					// last file listed.
					currentDate = mPerferences.getString(KEYPREFIX + fl.getName(), "");
				}
			}
			// Runs only after today's images are in memory, so the folder being shown is never
			// removed.
			deleteExpiredFolder(folderName);
			Intent updateInten = new Intent(ACTION_UPDATE_FINISH);
			context.sendBroadcast(updateInten);
		}else{
			return;
		}
	}
	
	private void setImageIntent(Context context){
		// The tap opens DailyNewsActivity for the id at currentIndex, along with the shared
		// currentDate.
		if(context != null){
			Log.d("Widget91LinearLayout4x2", "WidgetService==setImageIntent()== id is " + String.valueOf(newsIdList.get(currentIndex)) + ",date is " + currentDate);
			Intent intentClick = new Intent(context, DailyNewsActivity.class);
			intentClick.putExtra("DAILY_NEWS_ID", newsIdList.get(currentIndex));
			intentClick.putExtra("DAILY_NEWS_DATE", currentDate);
			intentClick.putExtra("fromWidget", true);
			// Request code 0 with an unchanged target class means this PendingIntent is reused,
			// and the extras set here are the ones stored for it.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentClick, Intent.FLAG_ACTIVITY_NEW_TASK);
			rv.setOnClickPendingIntent(R.id.launcher_widget_main_part, pendingIntent);
		}
	}
	
	private void checkPreference(String path) {
		// Walks the image root recursively and deletes only plain files, never folders.
		File lastFile = new File(path);
		
		if(lastFile.exists()){
			File[] lastFiles = lastFile.listFiles();
			for(File fl : lastFiles){
				if(fl.isDirectory()){
					checkPreference(fl.toString());
				}else{
					if(mPerferences.getInt(fl.getName(), 0) == 0 
							|| "".equals(mPerferences.getString(KEYPREFIX + fl.getName(), ""))){
						fl.delete();
					}
				}
			}
		}
	}
	
	private void deleteExpiredFolder(String folder){
		// Deletes every folder under the image root whose name does not contain today's folder
		// name.
		File dir = new File(Directory.LAUNCHER_WIDGET_IMAGE_PATH);
        File[] files = dir.listFiles();
        if(files != null){
	        for(int i = 0; i < files.length; i++){
	        	if(!files[i].getName().contains(folder)){
	        		if(files[i].isDirectory()){
	        			deleteNode(files[i]);
	        		}else{
	        			// A plain file with a foreign name stops the scan here, so entries after
	        			// it are left as they are.
	        			return;
	        		}
	        	}
	        }
        }
	}
	
	private void deleteNode(File node) {
		// Deletes depth-first: the children are removed before the directory itself, because
		// File.delete fails on a non-empty directory.
		if (node.isDirectory()) {
		    if (node.list().length == 0) {
		    	node.delete();
		        System.out.println("Directory is deleted: " 
		                             + node.getAbsolutePath());
		    } else { 
		    	String[] files = node.list();
		        for (String temp : files) {
		            File fileDelete = new File(node, temp);
		            deleteNode(fileDelete);
		        }
		 
		        if (node.list().length == 0) {
		        	node.delete();
		        }
		    }
		} else {
		    node.delete();
		}
	}
	
	private boolean checkFolder(String folder) {
		// True only when some entry whose name contains the folder name holds exactly five
		// entries; four or six means the images are fetched again.
		boolean flag = false;
		File dir = new File(Directory.LAUNCHER_WIDGET_IMAGE_PATH);
        File[] files = dir.listFiles();
        if(files != null){
	        for(int i = 0; i < files.length; i++){
	        	if(files[i].getName().contains(folder)){
	        		if(files[i].listFiles().length == 5){
	        			flag = true;
	        			break;
	        		}
	        	}
	        }
        }
        return flag;
	}

	private synchronized void nextPage(boolean next, Context context){
		// Runs on the main thread but is synchronized with updateFilesInDirectory, so it never
		// sees half-rebuilt lists.
		if(mDrawableList != null && mDrawableList.size() != 0){
			rv = new RemoteViews(packageName, R.layout.layout_launcher_widget_main);
			// The new RemoteViews sets every slot to empty, and then only the slot for the new
			// index is lit.
			cleanScrollbars();
			if(next){
				rv.setImageViewResource(scrollbars[currentIndex], 0);
				// The index wraps across the day's images: "next" from the last goes through -1 to
				// 0, and "previous" from 0 goes through the list size to the last.
				if(currentIndex == mDrawableList.size() - 1) currentIndex = -1;
				rv.setImageViewResource(scrollbars[++currentIndex], scrollbarColor);
			}else{
				rv.setImageViewResource(scrollbars[currentIndex], 0);
				if(currentIndex == 0) currentIndex = mDrawableList.size();
				rv.setImageViewResource(scrollbars[--currentIndex], scrollbarColor);
			}
			rv.setImageViewBitmap(R.id.launcher_widget_image, mDrawableList.get(currentIndex).getBitmap());
			setImageIntent(context);
			setPageIntents(context);
			mAppWidgetManager.updateAppWidget(mAppWidgetId, rv);
		}else{
			// Nothing has been loaded yet, so a page request or alarm starts a load instead.
			updateDailyNewsInBackground(context);
		}
	}
	
	private void setAlarm(Context context){
		// Both alarms use request code 0 but different actions, so they stay separate; cancelling
		// before setRepeating replaces any earlier schedule.
		switchAm = (AlarmManager)context.getSystemService(ALARM_SERVICE);
		requestAm = (AlarmManager)context.getSystemService(ALARM_SERVICE);
        switchAlarmIntent = new Intent(ACTION_SWITCH_ALARM);
        pSwitchAlarmIntent = PendingIntent.getBroadcast(context, 0, switchAlarmIntent, 0);
        requestAlarmIntent = new Intent(ACTION_REQUEST_ALARM);
        pRequestAlarmIntent = PendingIntent.getBroadcast(context, 0, requestAlarmIntent, 0);
        
        if(switchAm != null){
	        switchAm.cancel(pSwitchAlarmIntent);
	        // Pages forward every 300000 ms (5 minutes), counting from elapsed time since boot;
	        // ELAPSED_REALTIME alarms do not wake the device.
	        switchAm.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000 * 60 * 5, 1000 * 60 * 5, pSwitchAlarmIntent);
        }
        
        if(requestAm != null){
        	requestAm.cancel(pRequestAlarmIntent);
        	// Reloads every 3600000 ms (1 hour), which fetches new images once the current day's
        	// news changes.
        	requestAm.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000 * 60 * 60 , 1000 * 60 * 60, pRequestAlarmIntent);
        }
	}
	
	private void cleanScrollbars(){
		// Needs rv to be built already; it only changes the pending views and does not push them
		// to the widget.
		rv.setImageViewResource(scrollbars[0], 0);
		rv.setImageViewResource(scrollbars[1], 0);
		rv.setImageViewResource(scrollbars[2], 0);
		rv.setImageViewResource(scrollbars[3], 0);
		rv.setImageViewResource(scrollbars[4], 0);
	}

}
