/*
 * Shows the locally stored magazines of one customer in a two-column grid and runs their page
 * downloads in the background. onCreate rebuilds two queues from the database, one for magazines
 * already in the downloading state and one for waiting magazines, and promotes the head of the
 * waiting queue when nothing is downloading. onResume reads the intent held by the application's
 * DataHolder and reloads the grid cursor. A running DownloadTask fetches a magazine's chapter
 * images and then its pages, writing progress to the database and refreshing the grid. When it
 * finishes, it starts the next waiting magazine only if downloadingMap is empty and the static
 * networkStatus flag, which the Wi-Fi receiver sets, is true.
 */
package com.calnelor.magazine.activities;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.adapter.MyMagazineAdapter;
import com.calnelor.magazine.application.MagazineApplication;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.database.ChapterDBUtil;
import com.calnelor.magazine.database.DownloadManagerDBUtil;
import com.calnelor.magazine.database.MagazineDBUtil;
import com.calnelor.magazine.download.DownloadContentProvider;
import com.calnelor.magazine.entities.DataHolder;
import com.calnelor.magazine.entities.MagInfo;
import com.calnelor.magazine.utils.DownloadUtil;
import com.calnelor.magazine.utils.HandlerContainer;
import com.calnelor.magazine.utils.SdCardUtil;
import com.calnelor.magazine.utils.Tracer;
import com.calnelor.magazine.utils.YokaLog;
import com.calnelor.magazine.widget.DeleteDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MyMagazineActivity extends BaseActivity {

	private MagazineApplication magazineApplication;
	private Intent intent;
	private Context context;
	private Button backButton;
	private MyMagazineAdapter mAdapter;
	/**
	 * Tab index read from the "tabHost" intent extra (default 0); the back handlers treat 1 and 99
	 * specially, and any other value selects the store icon. Static, so every instance of this
	 * activity shares it.
	 */
	private static int fromTabHost;
	private TextView topText; // 标题

	private GridView gv;
	private DeleteDialog deleteDialog;
	private Cursor initCursor;
	private boolean DEBUG = false;
	private static final String TAG = "MyManazineActivity";

	private WifiStateChangeReceiver mReceiver;
	/**
	 * Read by DownloadTask on its background thread before each page; onResume and the Wi-Fi
	 * receiver set it to true when Wi-Fi reports WIFI_STATE_ENABLED.
	 */
	public static boolean networkStatus = true;// 保存网络状态
	private WifiManager mWifiManger;// 网络管理器

	private String downloadMagId;
	private boolean downloadRequest;/* 是否有下载请求 */
	/**
	 * Loaded from the intent's "totalNum" extra in onResume.
	 */
	private int downloadTotalNum;/* 总共页数 */
	// 已有页数
	private int downloadCurrentPage;
	private String customerId;
	private Tracer tracer;
	/**
	 * One instance shared by onCreate, onResume, the background page loop (which mutates it) and
	 * onProgressUpdate (which replaces it).
	 */
	private MagInfo magInfo;

	/**
	 * Prefixes passed to DownloadUtil.downloadImage: chapter for chapter images, vertical for page
	 * images.
	 */
	private String chapter = "t_";
	private String vertical = "p_";

	/**
	 * Magazine ids awaiting download, filled in onCreate from selectWaiting and consumed head
	 * first.
	 */
	private Queue<String> waitingMagIdQueue = new ConcurrentLinkedQueue<String>();
	/**
	 * Running tasks keyed by magazine id; onPostExecute chains the next waiting magazine only when
	 * this map is empty.
	 */
	private HashMap<String, DownloadTask> downloadingMap = new HashMap<String, MyMagazineActivity.DownloadTask>();/* 下载HashMap */
	/**
	 * Per-magazine flag; page progress is written to the database only while the entry exists and
	 * holds false.
	 */
	private HashMap<String, Boolean> stopFlagMap = new HashMap<String, Boolean>();/* 停止下载标志 */
	/**
	 * Ids in the downloading state when the activity was created, plus any waiting id promoted in
	 * onCreate.
	 */
	private Queue<String> historyDownloadingTask = new ConcurrentLinkedQueue<String>();/* 下载队列 */
	private String title;
	/**
	 * Per-magazine queue of chapter indexes that DownloadTask drains before fetching pages.
	 */
	private HashMap<String, Queue<Integer>> chapterIndexMap = new HashMap<String, Queue<Integer>>();/* 章节集合 */
	/**
	 * Set to false when a grid click is accepted so further taps are ignored; set back to true in
	 * onResume, or at once when the tapped magazine's download state is 2.
	 */
	private boolean clickEnable = false;/* 点击事件控制位 */
	/**
	 * True from onResume until onPause or onStop; download progress is published to the UI only
	 * while it is true.
	 */
	private boolean actVisible;/* Activity可见状态 */
	/**
	 * Set by onPostExecute when a task ends while networkStatus is false; the receiver logs it
	 * when Wi-Fi returns.
	 */
	private String interruptMagId = ""; /* 断网时下载的magId */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_my_magazine);
		// The receiver is registered here and unregistered in onDestroy, so the two calls stay
		// paired over the activity's life.
		registerReceive();
		context = this;
		tracer = new Tracer(context);
		deleteDialog = new DeleteDialog();
		mWifiManger = (WifiManager) getSystemService(Context.WIFI_SERVICE);// 获取网络管理器
		backButton = (Button) findViewById(R.id.back_button);
		// Same logic as onKeyDown: returns to the tab in fromTabHost and restores the icons. For
		// 99 it opens MagzineGroupActivity only when customerId and title are both non-empty.
		// magazineApplication is set at the end of onCreate, before any click can reach this.
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				magazineApplication.getDataHolder().getTabHost()
						.setCurrentTab(fromTabHost);
				DataHolder dataHolder = magazineApplication.getDataHolder();
				if (fromTabHost == 1) {
					dataHolder
							.getMagazineStore()
							.setImageResource(
									R.drawable.magazines_store_unclick_130);
					dataHolder.getMyMagazines().setImageResource(
							R.drawable.my_magazines_onclick_130);
					dataHolder.getSettings().setImageResource(
							R.drawable.more_settings_unclick_130);
				} else if (fromTabHost == 99) {
					if (!TextUtils.isEmpty(customerId)
							&& !TextUtils.isEmpty(title)) {
						Intent intent = new Intent();
						intent.putExtra("groupName", title);
						intent.putExtra("customeId", customerId);
						intent.putExtra("fristVisiblePosition", 0);
						intent.putExtra("isBack", true);
						intent.setClass(context, MagzineGroupActivity.class);
						startActivity(intent);
					}
				} else {
					dataHolder
							.getMagazineStore()
							.setImageResource(
									R.drawable.magazines_store_onclick_130);
					dataHolder.getMyMagazines().setImageResource(
							R.drawable.my_magazines_unclick_130);
					dataHolder.getSettings().setImageResource(
							R.drawable.more_settings_unclick_130);
				}

			}
		});
		topText = (TextView) findViewById(R.id.top_text);
		gv = (GridView) findViewById(R.id.grid_view);
		gv.setNumColumns(2);
		gv.setVerticalScrollBarEnabled(false);
		// initCursor installs the working click listener, which replaces this one once the grid is
		// loaded.
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
		});
		// A long press opens the delete dialog. Confirming stops the magazine's download, reloads
		// the local list, and leaves this tab when no magazine remains. Returns false, so the long
		// press is reported as not consumed.
		gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			int position;
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				this.position = position;
				deleteDialog
						.DeleteDialogBuilder(MyMagazineActivity.this.context);
				deleteDialog
						.setOkButtonListener(new DeleteDialog.OkButtonListener() {
							public void okOnClick() {
								if (DEBUG) {
									Log.d(TAG, "+++++++删除杂志+++++++");
								}
								Cursor tempCur = (Cursor) mAdapter
										.getItem(position);
								// The column index comes from initCursor; the row comes from the
								// adapter's cursor, which is the same selectLocal result after
								// changeCursor.
								String magId = tempCur
										.getString(initCursor
												.getColumnIndex("MAG_ID"));
								System.out.println("+++++++删除杂志+++++++");

								MagInfo maginfo = MagazineDBUtil.getInstance(
										context).getMagInfo(magId);
								System.out.println("maginfo====="
										+ maginfo.toString());

								// The download record must be cleared before requerying, so that
								// the reloaded list reflects the new state.
								stopServiceDownload(maginfo);
								initCursor = MagazineDBUtil.getInstance(context)
										.selectLocal(customerId);
								mAdapter.changeCursor(initCursor);
								// With no local magazine left, the activity switches back to the
								// tab it came from.
								if (initCursor.getCount() == 0) {
									// 本地已没有杂志
									magazineApplication.getDataHolder()
											.getTabHost().setCurrentTab(
													fromTabHost);
									DataHolder dataHolder = magazineApplication
											.getDataHolder();
									if (fromTabHost == 1) {
										dataHolder
												.getMagazineStore()
												.setImageResource(
														R.drawable.magazines_store_unclick_130);
										dataHolder
												.getMyMagazines()
												.setImageResource(
														R.drawable.my_magazines_onclick_130);
										dataHolder
												.getSettings()
												.setImageResource(
														R.drawable.more_settings_unclick_130);
									}else{
										dataHolder
										.getMagazineStore()
										.setImageResource(
												R.drawable.magazines_store_onclick_130);
										dataHolder
												.getMyMagazines()
												.setImageResource(
														R.drawable.my_magazines_unclick_130);
										dataHolder
												.getSettings()
												.setImageResource(
														R.drawable.more_settings_unclick_130);
									}
								}
							}
						});
				return false;
			}

		});
		YokaLog.d(TAG, "MyMagazineActivity创建");
		// Rebuilds the in-memory queues from the database. Each cursor is moved to its first row
		// and then walked getCount() times.
		Cursor hisCur = MagazineDBUtil.getInstance(context).selectDownloading();
		hisCur.moveToFirst();
		// 当前下载项
		for (int i = 0; i < hisCur.getCount(); i++) {
			String magId = hisCur.getString(hisCur
					.getColumnIndex("MAG_ID"));
			historyDownloadingTask.offer(magId);
			hisCur.moveToNext();
		}
		hisCur.close();
		// 等待下载项
		hisCur = MagazineDBUtil.getInstance(context).selectWaiting();
		hisCur.moveToFirst();
		for (int i = 0; i < hisCur.getCount(); i++) {
			String magId = hisCur.getString(hisCur
					.getColumnIndex("MAG_ID"));
			waitingMagIdQueue.offer(magId);
			hisCur.moveToNext();
		}
		// 如果当前没有下载项，放入等待队列第一项开始下载
		if (historyDownloadingTask.size() == 0
				&& waitingMagIdQueue.size() != 0) {
			String magId = waitingMagIdQueue.poll();
			magInfo = new MagInfo();
			magInfo.setId(magId);
			magInfo.setClickState(0);
			MagazineDBUtil.getInstance(context).updateButtonState(magInfo);
			historyDownloadingTask.offer(magId);
		}
		hisCur.close();
		if (DEBUG) {
			Log.d(TAG, "下载未完成记录:" + historyDownloadingTask.toString()
					+ " size:" + historyDownloadingTask.size() + "\n"
					+ "等待下载项:" + waitingMagIdQueue.toString() + " size:"
					+ waitingMagIdQueue.size());
		}
		// Assigned last; the listeners above and onResume depend on it being set before they run.
		magazineApplication = (MagazineApplication) this.getApplication();
		YokaLog.d(TAG, "MyMagazineActivity onCreate()");
	}

	/**
	 * Deletes the download-manager record for the magazine. If its click state is not -1, it then
	 * updates the magazine's row through the content provider to click state -1 and page count 0.
	 * Example: a magazine with state 0 ends with MAG_CLICK_STATE -1 and MAG_PAGES_COUNT 0; one
	 * already at -1 gets only the record delete.
	 */
	private void stopServiceDownload(MagInfo magInfo) {
		System.out.println("*************stopServiceDownload************");
		System.out.println("magInfo===" + magInfo.toString());
		final DownloadManagerDBUtil downloadUtil;
		downloadUtil = DownloadManagerDBUtil
				.getInstance(getApplicationContext());
		downloadUtil.delete(magInfo.getId());
		ContentResolver mContentResolver = getApplicationContext()
				.getContentResolver();

		Uri uri = DownloadContentProvider.MAGAZINE_CONTENT_URI;
		if (magInfo.getClickState() != -1) {
			System.out.println("*************dddd************");
			ContentValues contentValues = new ContentValues();
			contentValues.put("MAG_ID", magInfo.getId());
			contentValues.put("MAG_CLICK_STATE",
					-1);
			contentValues
					.put("MAG_CUSTOME_ID", magInfo.getCustomerId());
			contentValues
					.put("MAG_PAGES_COUNT", 0);
			mContentResolver.update(uri, contentValues, "MAG_ID"
					+ "=?", new String[] { magInfo.getId() });

			System.out.println("*************dddd*****1111*******");
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		tracer.trace("76");
		// Shared intent kept by DataHolder; onPause and onStop write into this same object.
		intent = magazineApplication.getDataHolder().getIntent();

		if ((mWifiManger.getWifiState()) == WifiManager.WIFI_STATE_ENABLED) {
			networkStatus = true;
		}
		// 改变底部TabHost选中项
		DataHolder dataHolder = magazineApplication.getDataHolder();
		dataHolder.getMagazineStore().setImageResource(
				R.drawable.magazines_store_unclick_130);
		dataHolder.getMyMagazines().setImageResource(
				R.drawable.my_magazines_onclick_130);

		dataHolder.getSettings().setImageResource(
				R.drawable.more_settings_unclick_130);
		// Download request details come from the shared intent on every resume, not only at
		// creation.
		fromTabHost = intent.getIntExtra("tabHost", 0);
		// 当前下载杂志信息

		downloadMagId = intent.getStringExtra("magID");
		customerId = intent.getStringExtra("customerId");
		// Without a customerId extra, the customer is taken from the stored record of the
		// requested magazine.
		if (customerId == null && downloadMagId != null) {
			customerId = MagazineDBUtil.getInstance(context)
					.getMagInfo(downloadMagId).getCustomerId();
		}
		title = intent.getStringExtra("title");
		topText.setText(title);
		downloadRequest = intent.getBooleanExtra("download", false);
		downloadTotalNum = intent.getIntExtra("totalNum", 0);
		// Becomes the starting page of the next DownloadTask.
		downloadCurrentPage = MagazineDBUtil.getInstance(context)
				.getPagesCount(downloadMagId);
		magInfo = new MagInfo();
		// The grid is loaded only when the SD card exists; otherwise mAdapter keeps its previous
		// value, which is null on first resume.
		if (SdCardUtil.exists()) {
			initCursor();
		}
		clickEnable = true;
		actVisible = true;
	}

	/**
	 * Sets the bottom icons to the "my magazines" selection, and only when the application and its
	 * TabHost are both available.
	 */
	private void changeTabHostBackgroundImg() {
		if (magazineApplication != null) {
			TabHost tabHost = magazineApplication.getDataHolder().getTabHost();

			if (tabHost != null) {
				magazineApplication
						.getDataHolder()
						.getMagazineStore()
						.setImageResource(
								R.drawable.magazines_store_unclick_130);

				magazineApplication
						.getDataHolder()
						.getMyMagazines()
						.setImageResource(
								R.drawable.my_magazines_onclick_130);

				magazineApplication.getDataHolder().getSettings()
						.setImageResource(R.drawable.more_settings_unclick_130);
			}
		}
	}

	/**
	 * Releases the Wi-Fi receiver and the adapter's observer when the activity is destroyed.
	 */
	protected void onDestroy() {
		super.onDestroy();
		unRegisterReceive();
		if (mAdapter != null) {
			mAdapter.unregisterObserver();
		}
	}

	/**
	 * Clears the download flag and magID in the shared intent, so a later resume does not repeat
	 * the same download request.
	 */
	protected void onStop() {
		super.onStop();
		actVisible = false;
		intent.putExtra("download", false);
		intent.putExtra("magID", "");
	}

	protected void onPause() {
		super.onPause();
		actVisible = false;
		intent.putExtra("download", false);
		intent.putExtra("magID", "");
		if (DEBUG) {
			Log.d(TAG, "+++ close cursor onPause");
		}
	}

	/**
	 * Requeries the customer's local magazines. The first call creates the adapter and later calls
	 * swap its cursor. It also installs the guarded click listener.
	 */
	private void initCursor() {
		initCursor = MagazineDBUtil.getInstance(context).selectLocal(
				customerId);

		if (mAdapter == null) {
			mAdapter = new MyMagazineAdapter(MyMagazineActivity.this,
					initCursor,customerId);
			gv.setAdapter(mAdapter);
		} else {
			mAdapter.changeCursor(initCursor);
		}

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// 如果Dialog正常显示或者已经处于正在点击状态，则屏蔽其他的点击事件
				if (!deleteDialog.isShowing() && clickEnable) {
					clickEnable = false;
					gridviewClickHandler(position);
				}
			}
		});
	}

	/**
	 * Left-pads bit3 with addChar to len characters. Example: ("7", '0', 3) gives "007", and
	 * ("12", '0', 3) gives "012". It returns null when len <= 0 or when bit3 is already longer
	 * than len, as with ("1234", '0', 3).
	 */
	String num2Str(String bit3, char addChar, int len) {
		String str = null;
		if (len <= 0) {
			return str;
		}
		str = bit3;
		if (str.length() > len) {
			str = null;
			return str;
		}
		int size = str.length();
		int chazhi = len - size;

		for (int i = 0; i < chazhi; i++) {
			str = addChar + str;
		}

		return str;
	}

	/**
	 * Reads MAG_ID, MAG_TITLE and MAG_NUM_PAGES from the tapped row. It opens
	 * MagazineDetailActivity unless the magazine's download state is 2, in which case it only
	 * re-enables clicks.
	 */
	private void gridviewClickHandler(int position) {
		// 进入书籍详细页面
		Cursor adptperCursor = (Cursor) mAdapter.getItem(position);
		if (adptperCursor != null) {
			String magId = adptperCursor.getString(adptperCursor
					.getColumnIndex("MAG_ID"));

			String magTitle = adptperCursor.getString(adptperCursor
					.getColumnIndex("MAG_TITLE"));

			int magTotalNum = adptperCursor.getInt(adptperCursor
					.getColumnIndex("MAG_NUM_PAGES"));

			// Element 0 is the title text before the first "##". Example: "Spring##No.3" gives
			// "Spring".
			String[] magBookName = segmentTitle(magTitle);
			if (magId != null
					&& !(MagazineDBUtil.getInstance(context)
							.getDownloadState(magId) == 2)) {
				tracer.trace("89", magId);

				tracer.trace("90",
						magId, "1");
				Intent intent = new Intent();

				intent.putExtra("magId", magId);
				intent.putExtra("magTotalNum", magTotalNum);
				intent.putExtra("magTitle", magTitle);
				intent.putExtra("firstEnter", true);
				intent.putExtra("magBookName", magBookName[0]);
				intent.setClass(context, MagazineDetailActivity.class);
				// Closes a delete dialog still open before leaving for the detail page.
				if (deleteDialog.isAlive()) {
					deleteDialog.cancel();

				}
				startActivity(intent);
			}else{
				clickEnable = true;
			}

		}

	}

	/**
	 * A title without "##" yields a one-element array holding the whole title, so index 0 always
	 * exists for a non-null title.
	 */
	private String[] segmentTitle(String title) {
		return title.split("##");
	}

	/**
	 * 注册接收Wifi状态变化广播的Receiver
	 */
	private void registerReceive() {
		// Listens only for WIFI_STATE_CHANGED_ACTION.
		IntentFilter filter = new IntentFilter(
				WifiManager.WIFI_STATE_CHANGED_ACTION);
		mReceiver = new WifiStateChangeReceiver();
		registerReceiver(mReceiver, filter);
	}

	private void unRegisterReceive() {
		unregisterReceiver(mReceiver);
	}

	/**
	 * Downloads one magazine: first every chapter image listed in the chapter table, then the
	 * pages from the starting page up to the stored total, inclusive. Progress goes to the
	 * database and the grid, and onPostExecute chains the next waiting magazine.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, Void> {
		String mag;

		protected void onPreExecute() {
		}

		protected Void doInBackground(String... magId) {
			// 下载当前杂志
			mag = magId[0];
			// Copied at start, because onPostExecute later overwrites downloadCurrentPage for the
			// next task.
			int startingPoint = downloadCurrentPage;

			Cursor tempCur = ChapterDBUtil.getInstance(context).selectAll(mag);
			chapterIndexMap.put(mag, new ConcurrentLinkedQueue<Integer>());
			for (int i = 0; tempCur != null && i < tempCur.getCount(); i++) {
				chapterIndexMap
						.get(mag)
						.offer(tempCur.getInt(tempCur
								.getColumnIndex("CHAPTER_INDEX")));
				tempCur.moveToNext();
			}
			if (tempCur != null) {
				tempCur.close();
			}
			/* 下载章节 */
			while (chapterIndexMap.get(mag) != null
					&& chapterIndexMap.get(mag).size() != 0) {
				String chapterIndex = num2Str(
						(chapterIndexMap.get(mag).poll() + ""), '0', 3);
				DownloadUtil.downloadImage(magId[0], chapterIndex, chapter,
						false);
			}
			if (chapterIndexMap.get(mag) != null
					&& chapterIndexMap.get(mag).size() == 0) {
				chapterIndexMap.remove(mag);
			}
			/* 逐页下载，网络断开时停止 */
			for (int i = startingPoint; i <= MagazineDBUtil.getInstance(context)
					.getTotalNumByMagId(mag); i++) {
				// On lost network, the stop flag is set if the magazine has one, and the task
				// cancels and leaves the loop.
				if (networkStatus != true) {
					if (stopFlagMap.get(mag) != null) {
						stopFlagMap.put(mag, true);
					}

					cancel(true);
					break;
				}
				String currentPageNum = num2Str((i + ""), '0', 3);
				DownloadUtil.downloadImage(magId[0], currentPageNum, vertical,
						true);
				// Progress is saved only while the stop flag exists, is false, and the network is
				// up.
				if (stopFlagMap.get(mag) != null
						&& !stopFlagMap.get(mag)
						&& networkStatus) {
					magInfo.setId(mag);
					magInfo.setPagesCount(i);
					MagazineDBUtil.getInstance(context).updatePagesCount(magInfo);
					if (stopFlagMap.get(mag) != null && stopFlagMap.get(mag)) {
						MagazineDBUtil.getInstance(context).fakeDelete(mag);
					} 
					{
						initCursor = MagazineDBUtil.getInstance(context)
								.selectLocal(customerId);
					}
					// 通知详细页面更新进度
					if (MagazineDetailActivity.broadcastSwitch &&i!=0 && mag
							.equals(MagazineDetailActivity.broadcastMagId)) {// 当前正在下载的杂志详情页面处于打开状态，则通知其刷新当前图片
						final Intent intent = new Intent();
						intent.setAction("com.calnelor.magazine.constants.REFRESH_PIC");// 发送自定义的Action
						intent.putExtra("pageIndex", i);
						context.sendBroadcast(intent);
					}
					// After the last page the record is marked finished with click state 1.
					if (i == MagazineDBUtil.getInstance(context).getTotalNumByMagId(
							mag)) {
						if (DEBUG) {
							Log.d(TAG, ">>>>>>>下载完成... "
									+ " totalNum = "
									+ mag
									+ ":"
									+ i
									+ "/"
									+ MagazineDBUtil.getInstance(context)
											.getTotalNumByMagId(mag)
									+ " __当前downloadTask总数为"
									+ downloadingMap.size());
						
						}

						// 更新数据库下载状态为已完成
						magInfo.setClickState(1);
						MagazineDBUtil.getInstance(context)
								.updatePagesCount(magInfo);
						MagazineDBUtil.getInstance(context).updateButtonState(
								magInfo);
						
					}
					// 图片下载进度
					if (actVisible) {
						publishProgress(i);
					}
				}
			}// end of for循环
			return null;
		}

		// 更新界面进度条进程
		protected void onProgressUpdate(Integer... values) {
			/* 更新本地杂志列表下载进度 */
			if (DEBUG) {
				Log.d(TAG, "+++下载中..." + mag + ":" + values[0]
						+ "/"
						+ MagazineDBUtil.getInstance(context)
								.getTotalNumByMagId(mag)

						+ " & TaskID=" + this.hashCode() + " __当前downloadTask总数为"
						+ downloadingMap.size());
			}
			initCursor = MagazineDBUtil.getInstance(context).selectLocal(
					customerId);
			mAdapter.changeCursor(initCursor);
			if (values[0] == MagazineDBUtil.getInstance(context).getTotalNumByMagId(
					mag)) {
				// 通知杂志已下载完成
				Message mMessage = new Message();
				mMessage.what = HandlerContainer.UPDATE_PROGRESS;
				magInfo = MagazineDBUtil.getInstance(context).getMagInfo(mag);
				mMessage.obj = magInfo; // 将杂志信息传送给Handler
				HandlerContainer.getInstance().sendMessage(mMessage);
			}
		}

		protected void onPostExecute(Void result) {

			if (DEBUG) {
				Log.d(TAG, "+++" + mag + ":TASK已结束");
			}
			// With the network up, the task removes its own map entry and stop flag; otherwise its
			// id is kept as interruptMagId.
			if (networkStatus == true) {
				if (DEBUG) {
					Log.d(TAG, "+++" + mag + "TASK正常移除");
				}
				downloadingMap.remove(mag);
				if (stopFlagMap.get(mag) != null) {
					stopFlagMap.remove(mag);
				}
			} else {
				if (DEBUG) {
					Log.d(TAG, "+++" + mag + "因网络异常TASK移除");
				}
				interruptMagId = mag;
			}
			/* 如果等待队列为空或者网络异常，则不再往下下载队列中添加ID */
			if (!waitingMagIdQueue.isEmpty() && networkStatus) {
				// 下载队列为空时才开始下一项
				if (downloadingMap.isEmpty()) {
					String tempMagId = waitingMagIdQueue.poll();
					if (DEBUG) {
						Log.d(TAG, "+++从等待列队移除:" + tempMagId
								+ "并把该ID加入下载列队");
					}

					/* 手动触发更新列表项下载状态 */
					MagInfo tempMagInfo = new MagInfo();
					tempMagInfo.setId(tempMagId);
					tempMagInfo.setClickState(0);
					tempMagInfo.setPagesCount(0);
					MagazineDBUtil.getInstance(context).updatePagesCount(tempMagInfo);
					MagazineDBUtil.getInstance(context).updateButtonState(tempMagInfo);
					stopFlagMap.put(tempMagId, false);
					downloadCurrentPage = 0;
					downloadingMap.put(tempMagId,
							(DownloadTask) new DownloadTask().execute(tempMagId));
				}
			}
		}
	}

	/** 接收wifi状态改变类 */
	class WifiStateChangeReceiver extends BroadcastReceiver {

		/**
		 * Only WIFI_STATE_ENABLED changes state, by setting networkStatus true;
		 * WIFI_STATE_DISABLED is only logged.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				if (DEBUG) {
					Log.d(TAG, "++++++++++++++WIFI 状态改变");
				}
				if ((mWifiManger.getWifiState()) == WifiManager.WIFI_STATE_ENABLED) {

					if (DEBUG) {
						Log.d(TAG, "++++++++++++++WIFI 恢复正常");
					}
					networkStatus = true;
					if (DEBUG) {
						Log.d(TAG, "++++++++++++++WIFI 恢复正常 断开时magId"
								+ interruptMagId);
					}

				}
				if ((mWifiManger.getWifiState()) == WifiManager.WIFI_STATE_DISABLED) {

					if (DEBUG) {
						Log.d(TAG, "++++++++++++++WIFI 断开");
					}
				}
			}

		}
	}

	/**
	 * The first back press (repeat count 0) is consumed and navigates like the back button. Other
	 * keys return false without calling super.onKeyDown.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			handled = true;
			magazineApplication.getDataHolder().getTabHost()
					.setCurrentTab(fromTabHost);
			DataHolder dataHolder = magazineApplication.getDataHolder();
			if (fromTabHost == 1) {
				dataHolder.getMagazineStore().setImageResource(
						R.drawable.magazines_store_unclick_130);
				dataHolder.getMyMagazines().setImageResource(
						R.drawable.my_magazines_onclick_130);
				dataHolder.getSettings().setImageResource(
						R.drawable.more_settings_unclick_130);
			} else if (fromTabHost == 99) {
				if (!TextUtils.isEmpty(customerId)
						&& !TextUtils.isEmpty(title)) {
					Intent intent = new Intent();
					intent.putExtra("groupName", title);
					intent.putExtra("customeId", customerId);
					intent.putExtra("fristVisiblePosition", 0);
					intent.putExtra("isBack", true);
					intent.setClass(context, MagzineGroupActivity.class);
					startActivity(intent);
				}
			} else {
				dataHolder.getMagazineStore().setImageResource(
						R.drawable.magazines_store_onclick_130);
				dataHolder.getMyMagazines().setImageResource(
						R.drawable.my_magazines_unclick_130);
				dataHolder.getSettings().setImageResource(
						R.drawable.more_settings_unclick_130);
			}
		}

		return handled;
	}

	/**
	 * Deletes every file directly inside the magazine's folder under Directory.MAGAZINES except
	 * cover_snapshot.jpg, and does nothing when that path is not a directory.
	 */
	private class DeletePicTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... magId) {
			String magDir = Directory.MAGAZINES + "/" + magId[0];
			File magDirFile = new File(magDir);
			if (magDirFile.isDirectory()) {
				File[] files = magDirFile.listFiles();
				for (File f : files) {
					if (!f.getName().equals("cover_snapshot.jpg"))
						f.delete();
				}
			}
			return null;
		}

	}
}
