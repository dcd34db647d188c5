/*
 * Queues magazines for download and then fetches their images on a worker thread. onStartCommand
 * runs once per start request: it may mark the magazine row through the content provider and adds
 * its id to the DownloadManagerDBUtil queue. The super call then hands the intent to
 * onHandleIntent, which drains the queue one magazine at a time, downloads chapter images and then
 * content pages, and stores page progress through the provider. Shared state is the download
 * table, the magazine row and MainActivity.isAppLive, which is checked between downloads.
 */
package com.calnelor.magazine.download;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.calnelor.magazine.activities.MainActivity;
import com.calnelor.magazine.database.ChapterDBUtil;
import com.calnelor.magazine.database.DownloadManagerDBUtil;
import com.calnelor.magazine.database.MagazineDBUtil;
import com.calnelor.magazine.entities.ChapterInfo;
import com.calnelor.magazine.entities.MagInfo;
import com.calnelor.magazine.utils.DownloadUtil;
import com.calnelor.magazine.utils.NetworkUtil;
import com.calnelor.magazine.utils.Num2Str;
import com.calnelor.magazine.utils.SdCardUtil;
import com.calnelor.magazine.utils.YokaLog;

import java.util.List;

public class DownloadImageService extends IntentService {

	public static final int ACTION_DELETE_TASK = 1048577;
	public static final int ATCION_ADD_TASK = 1048576;

	private static final String TAG = DownloadImageService.class
			.getSimpleName();

	public DownloadImageService() {
		super(TAG);

	}

	MagazineDBUtil magazineUtil;
	ChapterDBUtil chapaterUtil;
	DownloadManagerDBUtil downloadUtil;
	ContentResolver mContentResolver;
	/**
	 * All magazine row updates go to the magazine list URI, handled by the provider's MAGAZINE
	 * branch.
	 */
	Uri uri;

	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("onCreate");
		magazineUtil = MagazineDBUtil
				.getInstance(getApplicationContext());
		chapaterUtil = ChapterDBUtil
				.getInstance(getApplicationContext());
		downloadUtil = DownloadManagerDBUtil
				.getInstance(getApplicationContext());
		mContentResolver = this.getApplicationContext().getContentResolver();
		uri = DownloadContentProvider.MAGAZINE_CONTENT_URI;
	}

	@Override
	public IBinder onBind(Intent intent) {
		System.out.println("onBind");

		return super.onBind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");

		String magId = intent.getStringExtra("magId");
		
		// Only a non-empty id not already in the download table is queued, so repeated starts for
		// one magazine add no duplicate.
		if (!TextUtils.isEmpty(magId) && !downloadUtil.isExistId(magId)) {
			MagInfo mag = magazineUtil.getMagInfo(magId);
			
			// From click state -1 the row is set to 2 first, and the id is queued only if that
			// update changed at least one row.
			if (mag.getClickState()==-1) {
				
				
				
				ContentValues contentValues = new ContentValues();
				mag.setClickState(2);
				contentValues.put("MAG_CLICK_STATE", 2);
				// MAG_ID and MAG_CUSTOME_ID go into every row update alongside the column being
				// changed.
				contentValues.put("MAG_ID", mag.getId());
				contentValues.put("MAG_CUSTOME_ID", mag.getCustomerId());
				int num = mContentResolver.update(uri, contentValues, "MAG_ID"
						+ "=?", new String[] { magId });
				if (num > 0) {
					downloadUtil.insert(magId);
				}

			} else {
				if(!downloadUtil.isExistId(magId)){
					downloadUtil.insert(magId);
				}
				
				
			}
			
		}
		// The super call passes the intent to the worker thread; because one onHandleIntent drains
		// the whole queue, later intents may find it already empty.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		YokaLog.i(TAG, "onStart");
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		YokaLog.i(TAG, "onDestroy");

	}

	@Override
	public void setIntentRedelivery(boolean enabled) {
		super.setIntentRedelivery(enabled);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		System.out.println("onHandleIntent ");

		
		// The queue head is read again after each magazine, so ids added while a download runs are
		// picked up in the same call.
		String downloadMagid = downloadUtil.selectFristDowanloadInfo();
		
		boolean flag = true;
		// The loop stops when the network is down, the queue is empty or the SD card is missing.
		// It also stops once flag is cleared by a pause, by the app leaving or by a page that fails.
		while (NetworkUtil.isAvailable(getApplicationContext()) && !TextUtils.isEmpty(downloadMagid)
				&& SdCardUtil.exists() && flag) {
			System.out.println("**********download**********");
			if (!MainActivity.isAppLive) {
				// Leaving here keeps the task queued, so a later start resumes it.
				break;
			}
			
			MagInfo mag = magazineUtil
					.getMagInfo(downloadMagid);
		
			
			// A saved page count above the total drops the task and moves on to the next queued
			// id.
			if (mag.getPagesCount() > mag.getNumPage()) {
				downloadUtil.delete(downloadMagid);
				downloadMagid = downloadUtil.selectFristDowanloadInfo();
				continue;
			}
			
			// Resumes at the saved page count, with 0 mapped to 1 because pages start at 1. For
			// example, a saved count of 12 restarts at page 12. Every chapter is fetched each time.
			int index = mag.getPagesCount();
			if (index == 0) {
				index = 1;
			}
			
			
			if (mag.getClickState() != 0) {

				// Click state 0 is written before any image is fetched.
				ContentValues contentValues = new ContentValues();
				mag.setClickState(0);
				contentValues.put("MAG_CLICK_STATE", 0);
				contentValues.put("MAG_ID", mag.getId());
				contentValues.put("MAG_CUSTOME_ID", mag.getCustomerId());
				mContentResolver.update(uri, contentValues, "MAG_ID"
						+ "=?", new String[] { mag.getId() });

			}
			
			List<ChapterInfo> chapterList = chapaterUtil
					.getChapterInfo(mag.getId());
			
			if (chapterList != null&&!chapterList.isEmpty()&&flag) {
				
				for (int j = 0; j < chapterList.size();j++) {
					
					if (!MainActivity.isAppLive) {
						// Clearing flag ends the outer loop after this pass, but the page loop
						// below still starts and stops after its first page through its own
						// isAppLive check.
						flag = false;
						break;
					}
					ChapterInfo info = chapterList.get(j);
					YokaLog.i(TAG, "index ===="+info.getChapterIndex());
					
					String name = Num2Str.num2Str(
							String.valueOf(info.getChapterIndex()), '0', 3);
					DownloadUtil.downloadImage(mag.getId(), name,
							DownloadUtil.DownloadType.CHAPTER);

				}
				
			}
			
			// Counts consecutive failures of the current page and is reset after each saved page.
			int tries = 0;
			for (int i = index; i <= mag.getNumPage(); i++) {

				String name = Num2Str.num2Str(String.valueOf(i), '0', 3);
				boolean pageSaved = DownloadUtil.downloadImage(mag.getId(),
						name, DownloadUtil.DownloadType.CONTENT);

				// These checks run before progress is written, so a page saved just before a stop
				// is not counted and is fetched again on resume.
				if (magazineUtil.getDownloadState(downloadMagid) != 0) {
					flag = false;
					break;
				}
				if (!MainActivity.isAppLive) {
					flag = false;
					break;
				}

				if (pageSaved) {
					tries = 0;
					System.out.println("save success"+name + "  cuID" + mag.getCustomerId()
							+ " index==" + i + "   total==" + mag.getNumPage());
					
					
					YokaLog.i(TAG, "save success"+name + "  cuID" + mag.getCustomerId()
							+ " index==" + i + "   total==" + mag.getNumPage());
					ContentValues contentValues = new ContentValues();
				
					// The stored count is the last saved page number, so a resumed download
					// fetches that page once more.
					contentValues.put("MAG_PAGES_COUNT", i);
					contentValues.put("MAG_ID", mag.getId());
					contentValues.put("MAG_CUSTOME_ID", mag.getCustomerId());
					mContentResolver.update(uri, contentValues, "MAG_ID"
							+ "=?", new String[] { mag.getId() });

				} else {
					
					// 网络可用时重试当前页
					if (NetworkUtil.isNetworkAvailable(this) && ++tries < 3) {
						// Repeats the same page, up to three tries in all, while the network reports
						// available. Otherwise the download stops at this page, which the stored
						// count keeps as the resume point.
						i--;
					} else {
						// The stored count still holds the last saved page, which becomes the
						// resume point.
						flag = false;
						break;
					}

				}

			}
			
			// Completion is judged by the count read back from the database, not by the loop
			// variable, and the row then gets click state 1.
			if (magazineUtil.getPagesCount(mag.getId())==mag.getNumPage()) {

				ContentValues contentValues = new ContentValues();

				mag.setClickState(0);
				contentValues.put("MAG_CLICK_STATE",
						1);
				contentValues.put("MAG_ID", mag.getId());
				contentValues.put("MAG_CUSTOME_ID", mag.getCustomerId());
				int num = mContentResolver.update(uri, contentValues, "MAG_ID"
						+ "=?", new String[] { mag.getId() });
				// 删除下载任务
				if (num > 0) {
					// If the update changed no row, the task stays queued and the queue head
					// returns the same id again.
					downloadUtil.delete(mag.getId());
				}

			}
		
			
			 downloadMagid = downloadUtil.selectFristDowanloadInfo();
			
			
		}

	}

}
