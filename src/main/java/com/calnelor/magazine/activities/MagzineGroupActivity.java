/*
 * Shows one magazine group as a grid backed by a database cursor and decides on each tap whether
 * to download, resume or open a magazine. onCreate reads the group id, title, target magazine and
 * scroll position from the intent and builds the grid. When isBack is false and the network is up,
 * it also starts LoadGroupAllMaglistAsyTask, which fetches the group's list in the background,
 * stores it and requeries the cursor so the grid refreshes. The back button and the back key both
 * switch the shared tab host to tab 0, reset the three tab icons and finish. Cursors and adapter
 * observers are released in onDestroy.
 */
package com.calnelor.magazine.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.adapter.MagazineStoreGridAdapter;
import com.calnelor.magazine.application.MagazineApplication;
import com.calnelor.magazine.database.MagazineDBUtil;
import com.calnelor.magazine.download.DownloadImageService;
import com.calnelor.magazine.entities.DataHolder;
import com.calnelor.magazine.entities.MagInfo;
import com.calnelor.magazine.thread.LoadMagXmlDownloadAsyTask;
import com.calnelor.magazine.utils.NetworkUtil;
import com.calnelor.magazine.utils.PullXmlUtil;
import com.calnelor.magazine.utils.SdCardUtil;
import com.calnelor.magazine.utils.ToastUtil;
import com.calnelor.magazine.utils.Tracer;
import com.calnelor.magazine.utils.UploadDownloadMagazineUtil;
import com.calnelor.magazine.utils.YokaLog;

import java.util.List;

/**
 * @Description: 杂志组
 */
public class MagzineGroupActivity extends Activity {
	/** 组名 */
	private String groupName;
	/** 分类id */
	private String customeId;
	/** 主界面Back按钮 */
	private Button back;
	/** 标题文本 */
	private TextView title;
	/** GridView视图 */
	private GridView gridview;
	/** 数据库游标 */
	private Cursor cursor;
	/**
	 * Holds the cursor the adapter returned for the last tapped item, kept in a field so that
	 * onDestroy can close it.
	 */
	private Cursor adptperCursor;
	/** 数据适配器 */
	private MagazineStoreGridAdapter adapter;
	/** 上下文Context */
	private Context mContext;
	/** 需要跳转的杂志id */
	private String clickMagId;
	/** 数据开始显示的位置 */
	private int fristVisiblePosition;
	private MagazineApplication magazineApplication;
	private boolean isActivityVisibile = true;
	private final String TAG = "MagzineGroupActivity";
	private Tracer tracer;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_magazine_group);
		/** 获取上下文Context */
		mContext = this;
		tracer = new Tracer(mContext);
		/** 获取杂志组名，及分类ID */
		initNeedData();
		/** 初始化控件 */
		initUI();
		
		boolean isLoadData;

		// A true isBack skips the network refresh in initData, so a returning user sees only what
		// the database already holds.
		isLoadData = getIntent().getBooleanExtra("isBack", false);
		initData(isLoadData);

	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActivityVisibile = true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		/** 回收游标 */
		if (null != cursor && !cursor.isClosed()) {
			cursor.close();
		}
		if (null != adptperCursor && !adptperCursor.isClosed()) {
			adptperCursor.close();
		}
		if (null != adapter) {
			adapter.unregisterObservers();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		this.isActivityVisibile = false;
	}
	
	private void initNeedData() {
        magazineApplication = (MagazineApplication) getApplication();
		Intent intent = getIntent();
		customeId = intent.getStringExtra("customeId");
		groupName = intent.getStringExtra("groupName");
		clickMagId = intent.getStringExtra("magId");
		fristVisiblePosition = intent.getIntExtra(
				"fristVisiblePosition", 0);
	}

	/**
	 * The first call creates the adapter, attaches it and scrolls to fristVisiblePosition, and
	 * only then can the background fetch start; later calls just swap in the new cursor.
	 */
	private void initData(boolean isloadingData) {

		/** 创建游标 */
		cursor = MagazineDBUtil.getInstance(mContext)
				.selectAllVisibleBookMagByGroup(customeId);

		/** 获取第一可现实ID */
		getFristPosition(cursor, clickMagId);
		// Before this point fristVisiblePosition may have been replaced by the row of clickMagId,
		// which overrides the position taken from the intent.
		if (null == adapter) {
			/** 创建Adapter */
			adapter = new MagazineStoreGridAdapter(mContext, customeId, cursor);
			/** 设置数据和显示位置。 */
			if (null != gridview && gridview.getAdapter() == null) {
				gridview.setAdapter(adapter);
				gridview.setSelection(fristVisiblePosition);
			}

			/** 加载当前组的杂志数据 */
			if (NetworkUtil.isAvailable(mContext)&& !isloadingData) {
				LoadGroupAllMaglistAsyTask loadTask = new LoadGroupAllMaglistAsyTask(mContext);
				loadTask.execute(customeId);
			}
		} else {
			adapter.changeCursor(cursor);
		}
	}

	/**
	 * 获取第一可显示的杂志项
	 * 
	 * @param cursor
	 * @param magid
	 */
	private void getFristPosition(Cursor cursor, String magid) {
		// The cursor is walked from its first row, and the zero-based index of the row whose
		// MAG_ID matches is stored; for example, a match on the third row sets
		// fristVisiblePosition to 2. A null cursor, an empty id or no match keeps the value from
		// the intent.
		if (null == cursor || TextUtils.isEmpty(magid)) {
			return;
		}
		int i = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String temmagId = cursor.getString(cursor
					.getColumnIndex("MAG_ID"));
			if (temmagId.equals(magid)) {
				fristVisiblePosition = i;
				return;
			}
			i++;
			cursor.moveToNext();			
		}
	}

	/**
	 * 初始化控件
	 */
	private void initUI() {
		back = (Button) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);

		title.setText(groupName);

		gridview = (GridView) findViewById(R.id.gridview);
		/** 主界面Back按钮监听事件 */
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tracer.trace("1101013");
				magazineApplication.getDataHolder().getTabHost().setCurrentTab(0);
				DataHolder dataHolder = magazineApplication.getDataHolder();
				dataHolder.getMagazineStore().setImageResource(R.drawable.magazines_store_onclick_130);
				dataHolder.getMyMagazines().setImageResource(R.drawable.my_magazines_unclick_130);
				dataHolder.getSettings().setImageResource(R.drawable.more_settings_unclick_130);
				finish();
			}
		});
		/** 网格项的监听事件 */
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				gridviewClickHandler(gridview.getAdapter(), position);
			}
		});
	}

	/**
	 * 网格项的监听事件
	 * 
	 * @param adapter
	 * @param position
	 */
	private void gridviewClickHandler(Adapter adapter, int position) {
		if (null == adapter) {
			return;
		}
		// The item is cast to Cursor and read at its current row. MAG_CONTENT is the URL handed to
		// the download task, and a null URL ends the tap with only a log line.
		adptperCursor = (Cursor) adapter.getItem(position);
		if (adptperCursor == null) {
			YokaLog.e(TAG, "adptperCursor  is null");
			return;
		}

		String url = adptperCursor.getString(adptperCursor
				.getColumnIndex("MAG_CONTENT"));
		String magId = adptperCursor.getString(adptperCursor
				.getColumnIndex("MAG_ID"));


		if (null == url) {
			YokaLog.i(TAG, "url is null");
			return;
		}

		boolean isAvailiable = SdCardUtil.exists();
		boolean isNetWorkAvailable = NetworkUtil.isAvailable(mContext);
		// The stored state picks the branch. With -1, a card and a network, a first download
		// starts. With 2, the service resumes the download. With 0, the download resumes and the
		// magazine opens, and with 1 it only opens. Any other case only shows a toast: one when
		// the card is missing, or one when the network is down and the state is -1.
		int downloadState = MagazineDBUtil
				.getInstance(mContext).getDownloadState(magId);
		/** 第一次下载 */
		if (isAvailiable && isNetWorkAvailable
				&& downloadState == -1) {
			/** 判断可用空间是否够用 */
			if (!SdCardUtil.isAvaiableSpace(10)) {
				// When the space check fails, the first download is refused with a toast before
				// any read state is changed.
				ToastUtil.showToast(mContext,
						getString(R.string.sd_lack_of_space), true);
				return;
			}
			/** 改变杂志的未读/已读状态 */
			MagazineDBUtil.getInstance(mContext)
					.changeReadState(magId, "0");
			// The row's customer id goes to the download task together with the URL.
			String customerId = adptperCursor.getString(adptperCursor
					.getColumnIndex("MAG_CUSTOME_ID"));
			/** 下载杂志 */

			LoadMagXmlDownloadAsyTask load = new LoadMagXmlDownloadAsyTask(
					mContext, customerId);
			load.execute(url);

			/** 上传下载杂志的数据 */
			UploadDownloadMagazineUtil uploadDownloadMagazineUtil = new UploadDownloadMagazineUtil(
					mContext);
			uploadDownloadMagazineUtil.uploadDownloadMagazine(magId);
			/** trace code */
			tracer.trace("1101014", magId);
			
		} else if (downloadState == 2) {
			/** 跟踪代码 */
			tracer.trace("81", magId);
			tracer.trace("1101015", magId);
			/** 跟踪代码结束 */
			startServiceDownload(magId);
		} else if ((downloadState != 1) && (downloadState != 0)) {
			if (!isAvailiable) {
				ToastUtil.showToast(mContext, mContext.getResources()
						.getString(R.string.sdcard_no_exit), false);
			} else if (!NetworkUtil.isAvailable(mContext)
					&& downloadState == -1) {
				ToastUtil.showToast(mContext, mContext.getResources()
						.getString(R.string.network_is_unavailable), false);
			}

		} else {

			// State 1 only records trace events before opening; state 0 also restarts the service
			// download, and both then fall through to the detail screen.
			if (downloadState == 1) {
				tracer.trace("1101006", magId);
				tracer.trace("83", magId);
				tracer.trace("89", magId);

				tracer.trace("90", magId, "1");
			} else if (downloadState == 0) {
				tracer.trace("1101005", magId);
				tracer.trace("82", magId);
				startServiceDownload(magId);
			}
			MagInfo magIfo = MagazineDBUtil.getInstance(
					mContext).getMagInfo(magId);
			// The detail screen opens only when the database has a MagInfo for the id. The
			// magazine is first marked "1", where the first-download branch marked it "0".
			if (null != magIfo) {
				MagazineDBUtil.getInstance(mContext)
						.changeReadState(magId, "1");

				Intent toDetalAcitivtyIntent = new Intent();
				toDetalAcitivtyIntent.putExtra("magId", magId);
				toDetalAcitivtyIntent.putExtra("magTotalNum",
						magIfo.getNumPage());
				toDetalAcitivtyIntent.putExtra("magTitle",
						magIfo.getTitle());
				toDetalAcitivtyIntent.putExtra("firstEnter", true);
				toDetalAcitivtyIntent.setClass(mContext,MagazineDetailActivity.class);
				startActivity(toDetalAcitivtyIntent);
			}
		}
	}

	/**
	 * Passes the id to DownloadImageService; starting a service that is already running delivers
	 * another start command to it instead of creating a second instance.
	 */
	private void startServiceDownload(String magId) {
		Intent intent = new Intent(mContext, DownloadImageService.class);
		intent.putExtra("magId", magId);
		startService(intent);
	}

	/**
	 * tabhost 定义的activity切换
	 */
	private void startActivityInTabHost(Intent intent) {
		magazineApplication.getDataHolder().setIntent(intent);
		magazineApplication.getDataHolder().getTabHost().setCurrentTab(
				3);
		finish();
	}

	/**
	 * 更新当前的杂志组
	 * 
	 * @param customerId
	 * @param maglist
	 */
	private void updateMaglistGroup(String customerId, List<MagInfo> maglist) {
		// Stores the fetched list under the group's customer id, which the grid cursor selects by;
		// the background task calls it before asking for the requery.
		MagazineDBUtil.getInstance(this).insert(maglist,
				customerId);
	}

	/**
	 * @Description: 加载当前组的所有杂志
	 */
	private class LoadGroupAllMaglistAsyTask extends
			AsyncTask<String, Boolean, Void> {
		/**
		 * The dialog is cancelable, so pressing back closes it while the task itself keeps
		 * running.
		 */
		private ProgressDialog dialog;
		private Context mContext;

		public LoadGroupAllMaglistAsyTask(Context context) {
			this.mContext = context;
			dialog = new ProgressDialog(context);
			dialog.setCancelable(true);
			dialog.setMessage(context.getResources().getString(
					R.string.loading_data));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			// Only params[0] is used; an empty or null id skips the fetch, and the dialog simply
			// closes in onPostExecute.
			String customerId = params[0];
			if (!TextUtils.isEmpty(customerId)) {
				List<MagInfo> maglist = PullXmlUtil.listMag(mContext,
						customerId);
				if(maglist!=null && maglist.size()>0){
					updateMaglistGroup(customerId, maglist);
					// publishProgress moves the requery onto the UI thread, where onProgressUpdate
					// runs. It is called only after the rows are stored, so the requery sees them,
					// and an empty result leaves the grid unchanged.
					publishProgress(true);
				}else{
					System.out.println("no exist data");
				}
				
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Boolean... values) {
			super.onProgressUpdate(values);
			boolean isParseSuccess = values[0];
			if (isParseSuccess) {
				// Requerying the adapter's current cursor reloads its rows in place, so the grid
				// refreshes without a new adapter.
				adapter.getCursor().requery();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismisses only if the dialog is still showing, since the user may already have
			// cancelled it.
			if (null != dialog && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status = false;
		// Back does the same as the on-screen back button: tab 0, icons reset, finish. Only the
		// first press is consumed, and every other key returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			status = true;
			magazineApplication.getDataHolder().getTabHost()
					.setCurrentTab(0);
			DataHolder dataHolder = magazineApplication.getDataHolder();
			dataHolder.getMagazineStore().setImageResource(
					R.drawable.magazines_store_onclick_130);
			dataHolder.getMyMagazines().setImageResource(
					R.drawable.my_magazines_unclick_130);
			dataHolder.getSettings().setImageResource(
					R.drawable.more_settings_unclick_130);
			finish();

		}
		return status;
	}

}
