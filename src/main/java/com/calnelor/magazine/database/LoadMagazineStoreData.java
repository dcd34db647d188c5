/*
 * Drives an initial data load behind a screen. execute shows a loading dialog when TABLE_MAG is
 * empty and the network is up, then starts LoadPullXmlAsyTask. In the background that task parses
 * the group and magazine list through PullXmlUtil, starts the group-icon download and refreshes
 * daily news. It then writes groups through GroupDBUtil and magazines through MagazineDBUtil. On
 * the main thread onPostExecute reports to the OnLoadDataFinishListener and dismisses the loading
 * dialog, with isNotReturnData carrying the outcome between the threads and the CompletionData
 * preferences recording a finished load.
 */
package com.calnelor.magazine.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.calnelor.magazine.R;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.entities.DailyNews;
import com.calnelor.magazine.entities.GroupInfo;
import com.calnelor.magazine.entities.MagazineGroup;
import com.calnelor.magazine.thread.DownloadGroupIconTask;
import com.calnelor.magazine.utils.DailyNewsUtil;
import com.calnelor.magazine.utils.NetworkUtil;
import com.calnelor.magazine.utils.PullXmlUtil;
import com.calnelor.magazine.utils.SdCardUtil;
import com.calnelor.magazine.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LoadMagazineStoreData {

	private Context mContext;

	private AlertDialog timeoutDialog;
	private Dialog mDialog;

	private Timer Refreshtimer;
	private TimerTask refreshTask;
	private Timer timeoutTimer;
	private TimerTask timeoutTask;

	private DatabaseHelper dbHelper;
	/**
	 * Cleared by onDestroy; while false, an empty parse result no longer marks failure and the
	 * timeout dialog is not shown again.
	 */
	private boolean isExitfalg = true;

	private MagazineDBUtil magazineDBUtil;

	private final int START_ACTIVITY_TO_ENTRANCE_AD = 0x10000;

	private final int LOADING_TIME_OUT = 0x10001;

	private GroupDBUtil dbUtil;

	/**
	 * True means the load counts as failed; it is set before writing and cleared only once the
	 * last GroupInfo entry is stored.
	 */
	private boolean isNotReturnData;

	private View loadingDialog;

	private final int MAX_TIME_OUT = 10000;

	// 监听加载数据页面结束
	private OnLoadDataFinishListener listener = null;

	public LoadMagazineStoreData(Context context) {

		MobclickAgent.onError(context);

		this.mContext = context;

		loadingDialog = View.inflate(mContext,
				R.layout.layout_welcome_act_loading_dialog, null);

		dbHelper = DatabaseHelper.newInstance(context);
		dbHelper.getReadableDatabase();
		magazineDBUtil = MagazineDBUtil.getInstance(mContext);
	}

	public void setOnLoadDataFinishListener(
			OnLoadDataFinishListener listener) {
		this.listener = listener;
	}

	public void execute() {
		isExitfalg = true;
		// Together with the next check, the loading dialog opens whenever TABLE_MAG has no rows
		// and the network is available, whatever the stored isHasData flag says; the mDialog null
		// test stops a second dialog from opening.
		if (!isHasData() && !isDatabaseHasData(mContext)) {
			if (NetworkUtil.isAvailable(mContext)) {
				if (mDialog == null) {
					mDialog = new AlertDialog.Builder(mContext).show();
					mDialog.getWindow().setContentView(loadingDialog);
				}
			}
		}

		if (isHasData() && !isDatabaseHasData(mContext)) {
			if (NetworkUtil.isAvailable(mContext)) {
				if (mDialog == null) {
					mDialog = new AlertDialog.Builder(mContext).show();
					mDialog.getWindow().setContentView(loadingDialog);
				}
			}
		}

		// 开始执行Pull Xml 操作
		LoadPullXmlAsyTask puseXmlTask = new LoadPullXmlAsyTask();
		// The listener must be set before this, since onPostExecute calls it without a null check.
		puseXmlTask.execute();
	}

	class LoadPullXmlAsyTask extends AsyncTask<Void, String, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Without external storage nothing is parsed or written; a toast message is posted
			// through onProgressUpdate instead.
			if (!SdCardUtil.exists()) {
				publishProgress((mContext.getResources()
						.getString(R.string.sdcard_no_exit)));
			} else {

				// 解析发行商 maglist
				HashMap<String, Object> dataInfo = PullXmlUtil
						.listAllGroupMaglist(mContext.getApplicationContext(),
								null);

				// An empty parse result marks the load failed unless onDestroy has run, and stops
				// before any icon, news or database work.
				if (dataInfo == null || dataInfo.size() == 0) {
					if (isExitfalg) {
						isNotReturnData = true;
					}
					return null;
				}

				// 初始化显示日报数据
				DailyNewsUtil dailyNewsUtil = new DailyNewsUtil(mContext);
				ArrayList<DailyNews> dailyNews = dailyNewsUtil
						.getAllDailyNews();

				saveAllGroupIcon(dataInfo);
				upDateDiaryNews(dailyNews);

				if ((dataInfo != null && dataInfo.size() > 0)) {
					// Failure is assumed up front; insertDataInDataBase resets this only if the
					// final GroupInfo entry is written.
					isNotReturnData = true;
					insertDataInDataBase(dataInfo);
				} else {
					if (isExitfalg) {
						isNotReturnData = true;
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			String result = values[0];
			ToastUtil.showToast(mContext, result, true);
		}

		@Override
		protected void onPostExecute(Void result) {

			// OnLoadFinish needs new data reported by MagazineDBUtil or DailyNewsDBUtil and a load
			// not marked failed; if neither this nor the failure case holds, no callback fires and
			// only the dialog is dismissed.
			if ((MagazineDBUtil.getInstance(mContext).isInsertNewData() || DailyNewsDBUtil.isNewData)) {
				if (!isNotReturnData) {
					listener.OnLoadFinish();
				}
			}

			if (isNotReturnData) {
				listener.OnLoadFail();
			}
			cancelDialog();
		}
	}

	private void saveAllGroupIcon(HashMap<String, Object> dataInfo) {
		if (dataInfo == null || dataInfo.size() <= 0) {
			return;
		}
		if (dataInfo.get("listMagazineGroup") == null) {
			return;
		}
		// The map values are untyped, so the entry under this key must be a List<MagazineGroup>
		// for the cast to succeed.
		List<MagazineGroup> lstGroups = (List<MagazineGroup>) dataInfo
				.get("listMagazineGroup");

		if (lstGroups != null && lstGroups.size() > 0) {
			DownloadGroupIconTask task = new DownloadGroupIconTask(lstGroups,
					Directory.GROUP_ICON_PATH);
			task.execute();
		}
	}

	private void upDateDiaryNews(ArrayList<DailyNews> dailyNews) {
		// New daily news is stored first, then the ids returned by selectOutDateIds(7) are
		// deleted; a null or empty id list skips the delete.
		DailyNewsDBUtil.getInstance(mContext).insert(dailyNews);
		ArrayList<String> listNews = DailyNewsDBUtil.getInstance(mContext)
				.selectOutDateIds(7);
		if (listNews != null && listNews.size() > 0) {
			DailyNewsDBUtil.getInstance(mContext).delete(listNews);
		}
	}

	private void insertDataInDataBase(HashMap<String, Object> dataInfo) {
		if (dataInfo == null || dataInfo.size() <= 0) {
			return;
		}

		List<MagazineGroup> lstGroups = null;
		List<GroupInfo> lstGroupMags = null;

		if (dataInfo.get("listMagazineGroup") != null) {
			lstGroups = (List<MagazineGroup>) dataInfo
					.get("listMagazineGroup");
		}

		if (dataInfo.get("listGroupInfo") != null) {
			lstGroupMags = (List<GroupInfo>) dataInfo
					.get("listGroupInfo");
		}

		// 将MagazineGroup保存到数据库
		if (lstGroups != null) {
			// The whole list is written once.
			if (lstGroups.size() > 0) {
				if (dbUtil == null) {
					// Fetched lazily with the application context, so the singleton keeps that
					// context rather than this screen's.
					dbUtil = GroupDBUtil
							.getInstance(mContext.getApplicationContext());
				}
				dbUtil.insert(lstGroups);
			}
		}

		if (lstGroupMags != null) {
			for (int i = 0; i < lstGroupMags.size(); i++) {
				GroupInfo groupInfo = lstGroupMags.get(i);
				// An entry is written only if the network is available at that moment.
				if (groupInfo != null && NetworkUtil.isAvailable(mContext)) {
					magazineDBUtil.insert(groupInfo.getMaglist(),
							groupInfo.getCustomerId());
					// Success hangs on the last index alone. With three entries, isNotReturnData
					// is cleared and isHasData stored only when entry 2 is non-null and the
					// network is up at i == 2, even if entries 0 and 1 were skipped.
					if (i == lstGroupMags.size() - 1) {
						isNotReturnData = false;
						setHasData(true, mContext);
					}
				}
			}
		}
	}

	// 如果activity被销毁结束所有的timer线程
	protected void onDestroy() {
		// Stops timers and pending handler messages so nothing fires against a finished screen;
		// isExitfalg is cleared only when the refresh timer was created.
		if (Refreshtimer != null) {
			isExitfalg = false;
			Refreshtimer.cancel();
			Refreshtimer.purge();
			if (refreshTask != null) {
				refreshTask.cancel();
			}
		}
		if (timeoutTimer != null) {
			Refreshtimer.cancel();
			timeoutTimer.purge();
			if (timeoutTask != null) {
				timeoutTask.cancel();
			}
		}
		if (handler != null) {
			boolean isHas = handler.hasMessages(START_ACTIVITY_TO_ENTRANCE_AD);
			if (isHas) {
				handler.removeMessages(START_ACTIVITY_TO_ENTRANCE_AD);
			}
			handler.removeMessages(LOADING_TIME_OUT);
		}
	}

	private void showDialog() {
		// The timeout dialog is built once and reused; retry only dismisses it, while exit also
		// finishes the host, which requires mContext to be an Activity.
		if (timeoutDialog == null) {
			AlertDialog.Builder build = new AlertDialog.Builder(mContext);
			View timeoutLayout = View.inflate(mContext,
					R.layout.layout_timeout_dialog, null);

			timeoutDialog = build.create();
			timeoutDialog.show();
			timeoutDialog.getWindow().setContentView(timeoutLayout);
			TextView retey = (TextView) timeoutLayout.findViewById(R.id.redo);
			TextView exit = (TextView) timeoutLayout.findViewById(R.id.exit);
			retey.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (timeoutDialog != null && timeoutDialog.isShowing()) {
						timeoutDialog.dismiss();
					}
				}
			});
			exit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (timeoutDialog != null && timeoutDialog.isShowing()) {
						timeoutDialog.dismiss();
						((Activity) mContext).finish();
					}
				}
			});
		}
		if (timeoutDialog != null) {
			// Shown again only if it is not already visible and the screen has not been destroyed.
			if (!timeoutDialog.isShowing() && isExitfalg) {
				timeoutDialog.show();
			}
		}
	}

	public void cancelDialog() {
		// 取消加载对话框

		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
	}

	public interface OnLoadDataFinishListener {
		public void OnLoadFinish();

		public void OnLoadFail();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// START_ACTIVITY_TO_ENTRANCE_AD closes the timeout dialog; LOADING_TIME_OUT opens it.
			if (msg.what == START_ACTIVITY_TO_ENTRANCE_AD) {
				if (mContext != null && timeoutDialog != null) {
					if (timeoutDialog.isShowing()) {
						timeoutDialog.dismiss();
					}
				}
			} else if (msg.what == LOADING_TIME_OUT) {
				// 加载超时，显示超时对话框
				showDialog();
			}
		};
	};

	public static void setHasData(boolean isHasData, Context mContext) {
		SharedPreferences.Editor editor = mContext.getSharedPreferences(
				"CompletionData", Context.MODE_APPEND)
				.edit();
		// clear() wipes every entry in the CompletionData file before the flag is written back.
		editor.clear();
		editor.putBoolean("isHasData", isHasData);
		editor.commit();
	}

	public boolean isHasData() {

		SharedPreferences sp = mContext.getSharedPreferences("CompletionData",
				Activity.MODE_PRIVATE);

		// False until setHasData has stored a value.
		return sp.getBoolean("isHasData", false);

	}

	public boolean isDatabaseHasData(Context mContext) {
		DatabaseHelper dbHelper = DatabaseHelper.newInstance(mContext);

		dbHelper.getReadableDatabase();

		Cursor cur = DatabaseHelper.db.query("TABLE_MAG", null,
				null, null, null, null, null);
		boolean isHasData;

		// True as soon as TABLE_MAG has one row; the cursor is closed on both branches.
		if (cur.moveToFirst()) {
			isHasData = true;
			cur.close();
		} else {
			isHasData = false;
			cur.close();
		}
		return isHasData;

	}

}
