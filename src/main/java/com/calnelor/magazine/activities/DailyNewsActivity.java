/*
 * Shows daily news issues as swipeable pages in a DailyNewsViewPager, with a strip of day numbers
 * that scrolls in step with page swipes. On resume, initData builds a one-page adapter from intent
 * extras once. LoadDailyNewSContent then fetches that day and its two neighbours on a background
 * thread and inserts the neighbours around it. Reaching either end of the pager starts
 * LoadDailyNewSPreviousorNextContent to add one more page. Loaded details are copied into the page
 * objects the adapter already holds, then refreshViewPager rebinds the visible pages. The touch
 * listener, MyOnPageChangeListener and mHandler share mDisplacement and averageDisplacement to
 * keep the strip aligned, and isExit lets background work stop early after onDestroy.
 */
package com.calnelor.magazine.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.calnelor.magazine.R;
import com.calnelor.magazine.adapter.DailayNewDetailListViewAdapter;
import com.calnelor.magazine.adapter.DailyNewsViewPagerAdapter;
import com.calnelor.magazine.adapter.DailyNewsViewPagerAdapter.OnClickDailyItemResponseListener;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.entities.DailyNews;
import com.calnelor.magazine.entities.OtherDailyNews;
import com.calnelor.magazine.utils.DailyNewsUtil;
import com.calnelor.magazine.utils.DailyReadStateRecord;
import com.calnelor.magazine.utils.FileUtil;
import com.calnelor.magazine.utils.FileUtil.YokaDate;
import com.calnelor.magazine.utils.NetworkUtil;
import com.calnelor.magazine.utils.Num2Str;
import com.calnelor.magazine.utils.PushCallbackTracer;
import com.calnelor.magazine.utils.ToastUtil;
import com.calnelor.magazine.utils.Tracer;
import com.calnelor.magazine.utils.YokaLog;
import com.calnelor.magazine.widget.DailyNewsViewPager;
import com.calnelor.magazine.widget.DailyNewsViewPager.OnPageChangeListener;
import com.calnelor.magazine.widget.DailyNewsViewPager.OnPageScrollFristListener;
import com.calnelor.magazine.widget.DailyNewsViewPager.OnPageScrollLastListener;
import com.calnelor.magazine.widget.ElasticHScrollView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DailyNewsActivity extends BaseActivity {

	private final String TAG = "DailyNewsActivity";
	private DailyNewsViewPager viewPager;
	private DailyNewsViewPagerAdapter viewPageAdapter;
	private Button back;
	/**
	 * The one in-flight end-of-pager load; loadAddItemDailyNews refuses to start another while it
	 * runs, and cancelling the progress dialog cancels it.
	 */
	LoadDailyNewSPreviousorNextContent loadAddItem;
	private ImageView loadFailImageview;
	private Context mContext;
	// 本次触摸累计的滑动距离
	private static int mDisplacement = 0;
	// 平均滑动距离
	private int averageDisplacement = 0;
	/**
	 * Two linked day-number strips; each is handed the other through setScrollView, but this class
	 * only ever scrolls hsLeft directly.
	 */
	private ElasticHScrollView hsLeft;
	private ElasticHScrollView hsRight;
	private LinearLayout leftLayout;
	private LinearLayout rightLayout;
	private TextView mDateTextView;
	private TextView mDayTextView;
	private TextView mMonthTextView;
	/**
	 * Date shown in the header views; both setDateText overloads overwrite it, and the one-day
	 * shift in setDateText(Date, boolean) starts from it.
	 */
	private Date currentDate;
	DailyNewsUtil util;
	private float x;
	/**
	 * One progress dialog shared by all three loading tasks, so whichever finishes first may
	 * dismiss it for the others.
	 */
	ProgressDialog dialog;
	Toast singleToast;
	// 是否是别推送调用
	boolean isFromPushService;
	/** 当天时间差 */
	private final long DAY_TIME_MILLIS = 24 * 60 * 60 * 1000;
	private Tracer tracer;
	private final String[] days = { "Sunday", "Monday", "Tuesday", "Wednesday",
			"Thursday", "Friday", "Saturday" };

	/**
	 * Screen density and width, read once in onCreate and used only to choose the strip width in
	 * mHandler.
	 */
	private float scale;

	private int widthPixels;

	// 用于滑动标识引索
	private int beginPageNum = 0;

	// 固定数组量
	private int ARRAY_MAX_COUNT = 200;

	// 是否能够滑动
	private boolean canScroll = false;

	/**
	 * Set in onDestroy; LoadDailyNewSContent checks it before fetching and DeleteDirCacheTask
	 * skips its remaining deletions once it is true.
	 */
	private boolean isExit;

	/**
	 * Footer click inside a page: loads another item of the same day into the current page, then
	 * marks it read and reports the click, but only while the network is available.
	 */
	OnClickDailyItemResponseListener onClickResponseListener = new OnClickDailyItemResponseListener() {

		@Override
		public void onClickDilayFooter(OtherDailyNews otherDailyNews,
				DailayNewDetailListViewAdapter adp) {
			// The task takes the adapter's current page object and later overwrites its fields in
			// place, so the current page then shows the clicked item.
			LoadingCurrentBtnItemContent loading = new LoadingCurrentBtnItemContent(
					mContext, viewPageAdapter.getItem(viewPager
							.getCurrentItem()), otherDailyNews);
			// Must precede execute, because onPostExecute calls forceClearCache on this adapter
			// without a null check.
			loading.setAdapter(adp);
			loading.execute();
			if (NetworkUtil.isAvailable(mContext)) {
				try {
					DailyReadStateRecord.getInstance(mContext).setMarkRead(
							otherDailyNews.getDate(), otherDailyNews.getId());
					util.traceDailyNewsClick(otherDailyNews.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dailynews);
		MobclickAgent.onError(this);
		mContext = this;
		tracer = new Tracer(mContext);
		util = new DailyNewsUtil(this);
		// Density and pixel width feed the strip-width choice; for example density 1.5 makes
		// (int)(2 * scale) equal 3, which gives a 45-pixel strip.
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		scale = dm.density;
		widthPixels = dm.widthPixels;
		// 判断是否从推送启动
		if (getIntent() != null
				&& getIntent().getBooleanExtra("fromPush", false)) {
			PushCallbackTracer mTracer = new PushCallbackTracer(mContext);
			mTracer.tracePush(getIntent().getStringExtra("push_id"));
		}
		// The dialog has to exist before initData runs in onResume, since every loading task shows
		// it in onPreExecute.
		initProgressDialog();
		initUI();
		// 添加接受widget数据统计
		if (getIntent().getBooleanExtra("fromWidget", false)) {
			// Recorded only when the launching intent carries fromWidget as true.
			tracer.trace("1101099");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("跳转onResume!!!!!!!!!!!!!!!!!!");
		// Runs on every resume, but initData returns early once the adapter exists, so the page
		// list is built only once per activity instance.
		initData();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isExit = true;
		// Frees the adapter's cached views around the current page before the strip views are
		// removed.
		viewPageAdapter.clearCache(viewPager, viewPager.getCurrentItem());
		// 移除所有view
		if (leftLayout != null) {
			leftLayout.removeAllViews();
		}
		if (rightLayout != null) {
			rightLayout.removeAllViews();
		}
		// 保存本地阅读记录
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Uses the application context and a separate thread so the save can finish after
				// this activity is gone.
				DailyReadStateRecord.getInstance(mContext.getApplicationContext()).saveData();
			}
		}).start();
	}

	private void initUI() {
		viewPager = (DailyNewsViewPager) findViewById(R.id.dailynews_view_pager);
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		loadFailImageview = (ImageView) findViewById(R.id.dailynews_imageview);
		// Fired on scrolling past index 0; a nonzero isLast on the first page means more exists,
		// so a load with isNext false inserts a new page at the front.
		viewPager.setOnPageScrollFristListener(new OnPageScrollFristListener() {
			@Override
			public void isFrist() {
				DailyNews item = viewPageAdapter.getItem(0);
				if (item != null && !TextUtils.isEmpty(item.getIsLast())) {
					String info = item.getIsLast();
					// The value is parsed as an integer after trimming; "0" means nothing further,
					// and the user gets a toast instead of a request.
					if (Integer.valueOf(info.trim()) != 0) {
						loadAddItemDailyNews(0, item, false);
					} else {
						showSingleToast(mContext.getResources().getString(
								R.string.daily_frist));
					}
				}
			}
		});
		// Fired on scrolling past the last page; a nonzero isFirst on that page starts a load with
		// isNext true, which appends after the current page.
		viewPager.setOnPageScrollLastListener(new OnPageScrollLastListener() {
			@Override
			public void isLast(int position) {
				DailyNews item = viewPageAdapter.getItem(position);
				if (item != null && !TextUtils.isEmpty(item.getIsFirst())) {
					String info = item.getIsFirst();
					if (Integer.valueOf(info.trim()) != 0) {
						loadAddItemDailyNews(position, item, true);
					} else {
						showSingleToast(mContext.getResources().getString(
								R.string.daily_last));
					}
				}
			}
		});

		// 设置viewpager　d滑动监听事件
		viewPager.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each ACTION_MOVE moves hsLeft by exactly one pixel in the drag direction,
				// however far the finger travelled, and counts it in mDisplacement.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					x = event.getX();
					mDisplacement = 0;
					break;
				case MotionEvent.ACTION_MOVE:
					float preX = x;
					float nowX = event.getX();
					int deltaX = (int) (preX - nowX);
					// A positive deltaX means the finger moved left; the bounds keep mDisplacement
					// strictly between -averageDisplacement and averageDisplacement, so one drag
					// never moves the strip more than one day's width.
					if (deltaX > 0 && (averageDisplacement - mDisplacement > 0)) {
						// canScroll is true only while onPageScrolled reports a nonzero pixel
						// offset, so touches that do not move the pager leave the strip still.
						if (canScroll) {
							hsLeft.scrollBy(1, 0);
							mDisplacement++;
						}
					} else if (deltaX < 0
							&& (averageDisplacement + mDisplacement > 0)) {
						if (canScroll) {
							hsLeft.scrollBy(-1, 0);
							mDisplacement--;
						}
					}
					x = nowX;
					break;
				case MotionEvent.ACTION_UP:
					break;
				}
				// Returning false lets the pager still receive and handle every touch event.
				return false;
			}
		});
		hsLeft = (ElasticHScrollView) findViewById(R.id.eh_left);
		hsRight = (ElasticHScrollView) findViewById(R.id.eh_right);
		hsLeft.setScrollView(hsRight);
		hsRight.setScrollView(hsLeft);
		// Both strips stay hidden until mHandler has sized them and scrolled them to their
		// starting entry.
		hsLeft.setVisibility(View.INVISIBLE);
		hsRight.setVisibility(View.INVISIBLE);
		leftLayout = (LinearLayout) hsLeft.findViewById(R.id.layout_left);
		rightLayout = (LinearLayout) hsRight.findViewById(R.id.layout_right);
		mDateTextView = (TextView) findViewById(R.id.date);
		mDayTextView = (TextView) findViewById(R.id.day);
		mMonthTextView = (TextView) findViewById(R.id.month);
		MyOnPageChangeListener listener = new MyOnPageChangeListener();
		viewPager.setOnPageChangeListener(listener);
	}

	private void initProgressDialog() {
		// Built only once; the cancel listener reaches only loadAddItem, so cancelling during the
		// other two tasks just hides the dialog.
		if (dialog == null) {
			dialog = new ProgressDialog(mContext);
			dialog.setCancelable(true);
			dialog.setMessage(mContext.getResources().getString(
					R.string.loading_data));
			dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// 取消当前loadAddItem请求
					if (loadAddItem != null
							&& loadAddItem.getStatus() == AsyncTask.Status.RUNNING) {
						YokaLog.i(TAG, "!!!!!!!!!!!cancel");
						loadAddItem.cancel(true);
					}
				}
			});
		}
	}

	private void initData() {
		Intent intent = getIntent();
		int currentID = intent.getIntExtra("DAILY_NEWS_ID", 0);
		String currentDate = intent.getStringExtra("DAILY_NEWS_DATE");
		Log.d(TAG, "DailyNewsActivity==initData()==currentDate is "
				+ currentDate + ",currentID is " + currentID);
		isFromPushService = intent.getBooleanExtra("FROM_PUSH_SERVICE", false);
		if (isFromPushService) {
			tracer.trace("1101097");
		}
		// A later resume with the adapter already set still records the push trace above but does
		// not reload.
		if (viewPageAdapter != null) {
			return;
		} else {
			// Both branches build the same single-page adapter from DAILY_NEWS_ID and
			// DAILY_NEWS_DATE; the id defaults to 0 and the date may be null if the extras are
			// absent.
			if (isFromPushService) {
				DailyNews currentDailyNews = new DailyNews();
				currentDailyNews.setId(currentID);
				currentDailyNews.setListDate(currentDate);
				ArrayList<DailyNews> dailyNews = new ArrayList<DailyNews>();
				dailyNews.add(currentDailyNews);
				viewPageAdapter = new DailyNewsViewPagerAdapter(mContext,
						dailyNews, onClickResponseListener);
				viewPager.setAdapter(viewPageAdapter);
				loadDailyNewContent(currentDailyNews, false);
				if (NetworkUtil.isAvailable(mContext)) {
					try {
						util.traceDailyNewsClick(viewPageAdapter.getItem(0)
								.getId());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				DailyNews currentDailyNews = new DailyNews();
				currentDailyNews.setId(currentID);
				currentDailyNews.setListDate(currentDate);
				ArrayList<DailyNews> dailyNews = new ArrayList<DailyNews>();
				dailyNews.add(currentDailyNews);
				viewPageAdapter = new DailyNewsViewPagerAdapter(mContext,
						dailyNews, onClickResponseListener);
				viewPager.setAdapter(viewPageAdapter);
				loadDailyNewContent(currentDailyNews, false);
				if (NetworkUtil.isAvailable(mContext)) {
					try {
						util.traceDailyNewsClick(viewPageAdapter.getItem(0)
								.getId());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void loadAddItemDailyNews(int position, DailyNews dailynews,
			boolean isNext) {
		if (!NetworkUtil.isAvailable(mContext)) {
			showSingleToast(mContext.getResources().getString(
					R.string.network_is_unavailable));
			return;
		}
		// A cancelled task still in RUNNING state does not block a new request; only a live,
		// uncancelled one does.
		if (loadAddItem != null
				&& loadAddItem.getStatus() == AsyncTask.Status.RUNNING
				&& !loadAddItem.isCancelled()) {
			YokaLog.e(TAG, "had  LoadDailyNewSPreviousorNextContent s load content");
			return;
		}
		YokaLog.i(TAG, "load  add  content");
		loadAddItem = new LoadDailyNewSPreviousorNextContent(mContext,
				position, dailynews, isNext);
		loadAddItem.execute();
	}

	private void loadDailyNewContent(DailyNews dailyNews, boolean isReload) {
		if (!NetworkUtil.isAvailable(mContext)) {
			showSingleToast(mContext.getResources().getString(
					R.string.network_is_unavailable));
			return;
		}
		LoadDailyNewSContent loadRefushContentTask = new LoadDailyNewSContent(
				mContext, dailyNews, isReload);
		loadRefushContentTask.execute();
	}

	/**
	 * Loads another item of the current page's date, looked up by its id and the current id, and
	 * writes it into the current page object.
	 */
	private class LoadingCurrentBtnItemContent extends
			AsyncTask<Void, String, Void> {

		private DailyNews currentDailyNews;
		OtherDailyNews otherDialyNews;
		DailayNewDetailListViewAdapter adapter;

		LoadingCurrentBtnItemContent(Context context,
				DailyNews currentDailyNews, OtherDailyNews otherDialyNews) {
			this.currentDailyNews = currentDailyNews;
			this.otherDialyNews = otherDialyNews;
		}

		private void setAdapter(DailayNewDetailListViewAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (currentDailyNews != null && otherDialyNews != null) {
				DailyNews currentItemDailyNews = util
						.getDailyNewsDetailInSameDay(currentDailyNews
								.getListDate(), otherDialyNews.getId(),
								currentDailyNews.getId());
				if (currentItemDailyNews != null
						&& !TextUtils.isEmpty(currentItemDailyNews
								.getContents())) {
					// Copies the result into the adapter's own object rather than replacing it, so
					// the pager sees the new content on rebind.
					setDialyData(currentDailyNews, currentItemDailyNews);
				} else {
					publishProgress(mContext.getApplicationContext()
							.getResources().getString(
									R.string.weibo_loading_failed));
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			ToastUtil.showToast(mContext.getApplicationContext(), values[0],
					false);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			// Rebinds the current page and its two neighbours, because each may hold views made
			// from the old content.
			refreshViewPager(viewPager.getCurrentItem(), currentDailyNews);
			adapter.forceClearCache();
		}
	}

	/**
	 * preivious or next 获取时候调用
	 */
	class LoadDailyNewSPreviousorNextContent extends
			AsyncTask<Void, Void, DailyNews> {

		private DailyNews currentDailyNews;

		Context context;

		boolean isNext;

		int position = -1;

		LoadDailyNewSPreviousorNextContent(Context context, int position,
				DailyNews currentDailyNews, boolean isNext) {
			this.currentDailyNews = currentDailyNews;
			this.context = context;
			this.position = position;
			this.isNext = isNext;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
		}

		/**
		 * Pages run with later dates toward index 0: isNext true fetches with
		 * getPreviousDailyNewsDetail and appends after the current page, and false fetches with
		 * getNextDailyNewsDetail and inserts at the front.
		 */
		@Override
		protected DailyNews doInBackground(Void... params) {
			DailyNews dailyNews = null;
			if (currentDailyNews != null) {
				if (isNext) {
					dailyNews = util.getPreviousDailyNewsDetail(currentDailyNews
							.getListDate());
				} else {
					dailyNews = util.getNextDailyNewsDetail(currentDailyNews
							.getListDate());
				}
			}
			return dailyNews;
		}

		@SuppressLint("ShowToast")
		@Override
		protected void onPostExecute(DailyNews result) {
			super.onPostExecute(result);
			if (isCancelled()) {
				YokaLog.e(TAG, "*******calcel do nothing*******");
				return;
			}
			synchronized (dialog) {
				// The result is used only if the dialog is still showing, so a load whose dialog
				// was cancelled or already dismissed is dropped.
				if (result != null && !TextUtils.isEmpty(result.getContents())
						&& dialog != null && dialog.isShowing()) {
					// Example for isNext true: on page 3 of 4 the new day is inserted at index 4
					// and the pager moves to it; for false, the current index (0 after isFrist) is
					// kept and the new day takes that slot.
					int position = viewPager.getCurrentItem();
					if (isNext) {
						position++;
					} else {
						// 如果是previous 需要将时间变成最新的一天时间
						setDateText(currentDate, true);
						// A front insert shows a later day, so the header moves one day ahead and
						// the strip scrolls back by one day's width less any drag already counted
						// in mDisplacement.
						hsLeft.scrollBy(-averageDisplacement - mDisplacement,
								0);
					}
					addDataRefreshViewPager(result, position);
					refreshViewPager(position, result);
					viewPager.setCurrentItem(position);
				} else {
					if (dialog != null && dialog.isShowing()) {
						ToastUtil.showToast(mContext, mContext.getResources()
								.getString(R.string.weibo_loading_failed),
								false);
					}
				}
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}
	}

	@SuppressLint("ShowToast")
	class LoadDailyNewSContent extends AsyncTask<Void, String, Boolean> {

		/**
		 * The adapter's own page object; doInBackground fills it in place and onPostExecute reads
		 * its listDate for the calendar.
		 */
		private DailyNews dailyNews;
		Context context;
		boolean isReload;
		DailyNews previousDailyNews;
		DailyNews nextDailyNews;
		DailyNews currentDailynew;

		LoadDailyNewSContent(Context context, DailyNews currentDailyNews,
				boolean isReload) {
			this.dailyNews = currentDailyNews;
			this.context = context;
			this.isReload = false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Stays false if isExit is set before the fetch or the current item comes back without
			// contents; then a failure toast is published.
			boolean loadResulet = false;
			if (dailyNews != null) {
				if (isExit)
					return loadResulet;
				int id = dailyNews.getId();
				DailyNews currentDailynew = util.getCurrentDailyNewsDetail(id,
						dailyNews.getListDate());
				if (currentDailynew != null
						&& !TextUtils.isEmpty(currentDailynew.getContents())) {
					setDialyData(dailyNews, currentDailynew);
					// Neighbours are fetched only after the current item loads, using the listDate
					// just copied from the server.
					previousDailyNews = util.getPreviousDailyNewsDetail(dailyNews
							.getListDate());
					nextDailyNews = util.getNextDailyNewsDetail(dailyNews.getListDate());
					loadResulet = true;
				} else {
					if(isReload)
					{
						loadResulet = false;
					}
				}
				if (!loadResulet) {
					publishProgress(mContext.getResources().getString(
							R.string.weibo_loading_failed));
				}
			}
			return loadResulet;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			ToastUtil.showToast(mContext, values[0], false);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// 处理日历
			ininCalendarInfo(dailyNews.getListDate());
			// 处理previous数据
			if (previousDailyNews != null
					&& !TextUtils.isEmpty(previousDailyNews.getContents())) {
				// The older neighbour goes right after the current page; for example [A] with
				// current 0 becomes [A, P].
				addDataRefreshViewPager(previousDailyNews, viewPager
						.getCurrentItem() + 1);
				refreshViewPager(viewPager.getCurrentItem() + 1,
						previousDailyNews);
			}
			// 处理nextNews数据
			if (nextDailyNews != null
					&& !TextUtils.isEmpty(nextDailyNews.getContents())) {
				// Inserting the newer neighbour at index 0 shifts everything right, so the pager
				// moves forward one to stay on the same day: [A, P] becomes [N, A, P] with current
				// 1.
				addDataRefreshViewPager(nextDailyNews, 0);
				refreshViewPager(viewPager.getCurrentItem() + 1, dailyNews);
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
			}
			// 处理当天数据
			if (!result) {
				// The fail image is shown only on failure and is not hidden again by this class.
				loadFailImageview.setVisibility(View.VISIBLE);
			} else {
				// Marked here, under the server's listdate that the footers look up.
				DailyReadStateRecord.getInstance(mContext).setMarkRead(
						dailyNews.getListDate(), dailyNews.getId());
			}
		}
	}

	/**
	 * Copies every loaded field except the id into srcDaily, so callers keep their reference and
	 * the adapter's list stays intact.
	 */
	private void setDialyData(DailyNews srcDaily, DailyNews dataDaily) {
		String content = dataDaily.getContents();
		String date = dataDaily.getListDate();
		srcDaily.setContents(content);
		srcDaily.setListDate(date);
		srcDaily.setIsFirst(dataDaily.getIsFirst());
		srcDaily.setIsLast(dataDaily.getIsLast());
		srcDaily.setTitle(dataDaily.getTitle());
		srcDaily.setOtherDailyNewsList(dataDaily.getOtherDailyNewsList());
	}

	private void addDataRefreshViewPager(DailyNews addDaily, int index) {
		viewPageAdapter.addItem(addDaily, index);
	}

	/**
	 * Pages are found by position tag; any position whose view is not currently created is
	 * skipped, and index - 1 or index + 1 outside the list is not checked.
	 */
	private void refreshViewPager(int index, DailyNews currentDailyNews) {
		View view = viewPager.findViewWithTag(index);
		if (view != null)
			viewPageAdapter.initChildView(view, index);
		if (index < (viewPageAdapter.getCount() - 1)) {
			int nextPosition = index + 1;
			View nextView = viewPager.findViewWithTag(nextPosition);
			if (nextView != null) {
				viewPageAdapter.initChildView(nextView, nextPosition);
			}
		}
		if (index > 0) {
			int previousPosition = index - 1;
			View previousView = viewPager.findViewWithTag(previousPosition);
			if (previousView != null) {
				viewPageAdapter.initChildView(previousView, previousPosition);
			}
		}
	}

	/**
	 * Moves the shown date one day forward or back from d by exactly 86,400,000 milliseconds.
	 */
	private void setDateText(Date d, boolean after) {
		Date d1 = null;
		if (after) {
			d1 = new Date(d.getTime() + DAY_TIME_MILLIS);
		} else {
			d1 = new Date(d.getTime() - DAY_TIME_MILLIS);
		}
		// java.util.Date months run from 0, hence the +1, and getDay gives 0 for Sunday, which
		// matches the order of days.
		mDateTextView.setText(Num2Str.num2Str("" + d1.getDate(), '0', 2));
		mMonthTextView.setText(d1.getMonth() + 1 + "月");
		mDayTextView.setText(days[d1.getDay()] + "");
		currentDate = d1;
	}

	private Date setDateText(String d) {
		// The listDate must match this pattern; on a parse failure the views keep their old text
		// and currentDate becomes null.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = null;
		try {
			date = sdf.parse(d);
			mDateTextView.setText(Num2Str.num2Str("" + date.getDate(), '0', 2));
			mMonthTextView.setText(date.getMonth() + 1 + "月");
			mDayTextView.setText(days[date.getDay()] + "");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		currentDate = date;
		return date;
	}

	/**
	 * Does nothing for a null date, which is what setDateText returns when parsing fails.
	 */
	private void initDateArray(Date d) {
		if (d != null) {
			Date d1;
			Date d2;
			// Both branches pick the same offsets: the left strip starts 27 days after d and the
			// right strip 24 days after.
			if (scale == 2.0 && widthPixels == 800) {
				d1 = new Date(d.getTime() + DAY_TIME_MILLIS * 27);
				d2 = new Date(d.getTime() + DAY_TIME_MILLIS * 24);
			} else {
				d1 = new Date(d.getTime() + DAY_TIME_MILLIS * 27);
				d2 = new Date(d.getTime() + DAY_TIME_MILLIS * 24);
			}
			// Entry i on the left shows the day of d + 27 - i and on the right d + 24 - i, with
			// each of the 200 entries a day earlier than the one before.
			for (int i = 0; i < ARRAY_MAX_COUNT; i++) {
				TextView tv1 = new TextView(this);
				TextView tv2 = new TextView(this);
				tv1.setText(Num2Str.num2Str("" + d1.getDate(), '0', 2));
				tv1.setTextSize(12);
				tv1.setPadding(2, 8, 2, 0);
				leftLayout.addView(tv1);

				tv2.setText(Num2Str.num2Str("" + d2.getDate(), '0', 2));
				tv2.setTextSize(12);
				tv2.setPadding(2, 8, 2, 0);
				rightLayout.addView(tv2);

				// 每项往前推一天
				d1 = new Date(d1.getTime() - DAY_TIME_MILLIS);
				d2 = new Date(d2.getTime() - DAY_TIME_MILLIS);
			}
			// Waits 200 ms before the first layout check; arg1 is 25 in both branches and is the
			// number of entries to scroll in at the start.
			Message message = mHandler.obtainMessage(CHECK_VIEW);
			if (scale == 2.0) {
				message.arg1 = 25;
			} else
				message.arg1 = 25;
			mHandler.sendMessageDelayed(message, 200);
		}
	}

	private final int CHECK_VIEW = 501;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case CHECK_VIEW:
				// 布局尚未完成时稍后再检查
				if (leftLayout.getWidth() == 0 && leftLayout.getHeight() == 0) {
					// The strip has not been laid out yet, so the check repeats every second with
					// the same entry count until it has a size.
					Message message = mHandler.obtainMessage(CHECK_VIEW);
					message.arg1 = msg.arg1;
					mHandler.sendMessageDelayed(message, 1000);
				} else {
					// Both strips get the same width, so their entries line up side by side.
					ViewGroup.LayoutParams lp1 = hsLeft.getLayoutParams();
					int width = 0;
					// The factor is density doubled: 1.0 gives 2, 1.5 gives 3 and 2.0 gives 4.
					// Each case sets a fixed strip width in pixels; other densities keep the
					// layout's width.
					switch ((int) (2 * scale)) {
					case 2:
						width = 34;
						break;
					case 3:
						width = 45;
						break;
					case 4:
						if (widthPixels == 720) {
							width = 62;
						} else if (widthPixels == 800) {
							width = 58;
						} else {
							width = 62;
						}
						break;
					default:
						width = lp1.width;
					}
					lp1.width = width;
					hsLeft.setLayoutParams(lp1);
					ViewGroup.LayoutParams lp2 = hsRight.getLayoutParams();
					lp2.width = width;
					hsRight.setLayoutParams(lp2);
					// 平均滑动
					averageDisplacement = leftLayout.getWidth()
							/ ARRAY_MAX_COUNT;
					// Integer division; for example a strip 4000 pixels wide gives 20 pixels per
					// day, which bounds each drag in the touch listener.
					hsLeft.setVisibility(View.VISIBLE);
					hsRight.setVisibility(View.VISIBLE);
					// Scrolls past 25 entries, so the left edge shows roughly left entry 25 (d +
					// 2) and right entry 25 (d - 1), assuming entries of about equal width.
					hsLeft.scrollBy(averageDisplacement * msg.arg1, 0);
				}
				break;
			}
		}
	};

	/**
	 * Reuses a single Toast; cancelling before show makes a quick second message replace the first
	 * instead of waiting behind it, and the centre gravity is set only when it is created.
	 */
	private void showSingleToast(String text) {
		if (singleToast == null) {
			singleToast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
			// 设置toast位置
			singleToast.setGravity(Gravity.CENTER, 0, 0);
		}
		singleToast.cancel();
		singleToast.setText(text);
		singleToast.show();
	}

	/**
	 * Sets the header from the listDate string and then builds the strip around the parsed date.
	 */
	private void ininCalendarInfo(String mDate) {
		initDateArray(setDateText(mDate));
	}

	public class MyOnPageChangeListener implements OnPageChangeListener {
		@Override
		public void onPageSelected(int arg0) {
			// Reads the pager's current item rather than arg0.
			int position = viewPager.getCurrentItem();
			DailyNews item = viewPageAdapter.getItem(position);
			// 发送统计
			if (NetworkUtil.isAvailable(mContext)) {
				if (item != null) {
					try {
						util.traceDailyNewsClick(item.getId());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// 滑动状态改变
			if (beginPageNum < viewPager.getCurrentItem()) {
				// Compared with the last selected page: moving to a higher index finishes a
				// one-day shift; for example averageDisplacement 20 after a 7-pixel drag scrolls
				// 13 more.
				hsLeft.scrollBy(averageDisplacement - mDisplacement, 0);
				DailyNews dailyNew = viewPageAdapter.getItem(viewPager
						.getCurrentItem());
				setDateText(dailyNew.getListDate());
				mDisplacement = 0;
			} else if (beginPageNum > viewPager.getCurrentItem()) {
				// Moving to a lower index shifts back by one day; with mDisplacement -7 and
				// averageDisplacement 20 it scrolls -13.
				hsLeft.scrollBy(-averageDisplacement - mDisplacement, 0);
				DailyNews dailyNew = viewPageAdapter.getItem(viewPager
						.getCurrentItem());
				setDateText(dailyNew.getListDate());
				mDisplacement = 0;
			}
			// Stored so the next selection can tell its direction; mDisplacement is reset above
			// only when the index actually changed.
			beginPageNum = viewPager.getCurrentItem();
			// 标记本地记录为已经读过
			DailyReadStateRecord.getInstance(mContext).setMarkRead(
					item.getListDate(), item.getId());
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// Zero offset means the pager is at rest on a page, which stops the touch listener
			// from moving the strip.
			if (positionOffsetPixels == 0)
				canScroll = false;
			else
				canScroll = true;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	}

	// 清空sd卡dailynews 文件
	public void clearDirCache(ArrayList<String> folderNames,
			DailyNews dailyNews, int max) {
		// Removes date folders more than max steps older than this page's date, comparing folder
		// names as integers; nothing is deleted if the date can't be formatted.
		if (dailyNews != null) {
			YokaDate yokaDate = FileUtil.formatSpecialDate(dailyNews
					.getListDate());
			if (yokaDate != null) {
				String curFolderName = yokaDate.toString();
				// The current folder name, as produced by YokaDate.toString, must parse as an
				// integer.
				int intCurFolderName = Integer.valueOf(curFolderName);
				ArrayList<String> deleteFolderNames = null;
				if (folderNames != null && folderNames.size() > 0) {
					deleteFolderNames = new ArrayList<String>();
					for (int i = 0; i < folderNames.size(); i++) {
						String folderName = folderNames.get(i);
						if (folderName != null) {
							// Names that do not parse keep -1 and are skipped, as are null
							// entries.
							int folderId = -1;
							try {
								folderId = Integer.valueOf(folderName);
							} catch (Exception e) {
							}
							if (folderId != -1) {
								// For example with current 120 and max 5, folder 110 is deleted
								// (115 < 120) and folder 116 is kept (121 is not below 120).
								if (folderId + max < intCurFolderName) {
									deleteFolderNames.add(folderName);
									YokaLog.i(TAG, "删除" + folderName + "文件夹中"
											+ "请稍等..");
								}
							}
						}
					}
				}
				// Run even when folderNames is null or empty; the task then finds no names and
				// deletes nothing.
				DeleteDirCacheTask deletTask = new DeleteDirCacheTask(
						deleteFolderNames);
				deletTask.execute();
			}
		}
	}

	@SuppressLint("SdCardPath")
	class DeleteDirCacheTask extends AsyncTask<Void, Void, Void> {
		ArrayList<String> folderNames;

		public DeleteDirCacheTask(ArrayList<String> folderNames) {
			this.folderNames = folderNames;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Deletes only while external storage is mounted, each name appended to
			// Directory.DAILY_NEWS_PATH.
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				if (folderNames != null && folderNames.size() > 0) {
					for (int i = 0; i < folderNames.size(); i++) {
						// After onDestroy the loop still runs to the end but skips every remaining
						// deletion.
						if (isExit)
							continue;
						String name = folderNames.get(i);
						YokaLog.i(TAG, "delete filename==" + name);
						FileUtil.deleteFolder(Directory.DAILY_NEWS_PATH + name);
					}
				}
			}
			return null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// This applies only to BACK when opened from a push. If this is the only activity in the
		// stack, the app restarts at WelcomeActivity; otherwise it goes to MainActivity.
		if (isFromPushService && keyCode == KeyEvent.KEYCODE_BACK) {
			if (getStackSize() == 1) {
				startActivity(new Intent(mContext, WelcomeActivity.class));
				exitCurrentActivity(this);
			} else {
				startActivity(new Intent(mContext, MainActivity.class));
				exitCurrentActivity(this);
			}
		}
		// Reached for every key, so the default BACK handling still runs after the push case above
		// has started the next activity.
		return super.onKeyDown(keyCode, event);
	}
}
