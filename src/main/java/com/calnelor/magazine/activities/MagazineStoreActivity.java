/*
 * Builds the magazine store screen: a top gallery of daily news that advances every three seconds
 * with indicator dots, and below it one horizontal gallery per magazine group, each backed by a
 * database cursor. onCreate starts LoadMagazineStoreData, whose OnLoadFinish callback rebuilds the
 * UI through initUI and then calls onResume to refresh it. OnLoadFail, also reached from
 * connectivity-loss broadcasts, chooses which retry view to show. Taps on a magazine branch on its
 * download state to start a download, resume one through a service, or open the detail page.
 * Progress messages posted to updateUIHandler refresh only the groups whose cursor contains the
 * changed magazine.
 */
package com.calnelor.magazine.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnelor.magazine.R;
import com.calnelor.magazine.adapter.MagazineGalleryAdapter;
import com.calnelor.magazine.adapter.MagazineStoreTopGallaryAdapter;
import com.calnelor.magazine.application.MagazineApplication;
import com.calnelor.magazine.database.ChapterDBUtil;
import com.calnelor.magazine.database.DailyNewsDBUtil;
import com.calnelor.magazine.database.DatabaseHelper;
import com.calnelor.magazine.database.GroupDBUtil;
import com.calnelor.magazine.database.LoadMagazineStoreData;
import com.calnelor.magazine.database.LoadMagazineStoreData.OnLoadDataFinishListener;
import com.calnelor.magazine.database.MagazineDBUtil;
import com.calnelor.magazine.download.DownloadImageService;
import com.calnelor.magazine.entities.Advertisement;
import com.calnelor.magazine.entities.ChapterInfo;
import com.calnelor.magazine.entities.DailyNews;
import com.calnelor.magazine.entities.MagInfo;
import com.calnelor.magazine.entities.MagazineGroup;
import com.calnelor.magazine.thread.LoadMagXmlDownloadAsyTask;
import com.calnelor.magazine.utils.AdvertAuxiliaryUtil;
import com.calnelor.magazine.utils.AdvertisementUtil;
import com.calnelor.magazine.utils.AdvertisementUtil.OnLoadListener;
import com.calnelor.magazine.utils.CheckUpdateUtil;
import com.calnelor.magazine.utils.HandlerContainer;
import com.calnelor.magazine.utils.NetworkUtil;
import com.calnelor.magazine.utils.SdCardUtil;
import com.calnelor.magazine.utils.ToastUtil;
import com.calnelor.magazine.utils.Tracer;
import com.calnelor.magazine.utils.UploadDownloadMagazineUtil;
import com.calnelor.magazine.utils.YokaLog;
import com.calnelor.magazine.widget.DeleteDialog;
import com.calnelor.magazine.widget.MagazineStoreGallery;
import com.calnelor.magazine.widget.YokaGallery;
import com.calnelor.magazine.widget.YokaGallery.OnScrollListener;
import com.calnelor.magazine.widget.YokaScrollView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Magazine store page: daily news gallery on top and magazine groups below.
 * 
 */
public class MagazineStoreActivity extends BaseActivity implements OnLoadListener, OnLoadDataFinishListener {

	private static final String TAG = "MagazineStoreActivity";
	public static boolean isActLive;
	private Context mContext;
	public MagazineStoreGallery magStoreGallery;
	private LayoutInflater layoutInflater;
	private AdvertisementUtil advertisementUtil;
	private boolean isActivityVisibile = true;
	private YokaScrollView scrollView;
	private LinearLayout scrollViewGroup;
	private Tracer tracer;
	private MagazineApplication magazineApplication;
	private LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	/**
	 * Index of the indicator dot currently drawn as selected; changePointView reads it to reset
	 * the old dot before storing the new one.
	 */
	private int position = 0;
	private View viewGallery;
	private LinearLayout pointLinear;
	MagazineStoreTopGallaryAdapter imageAdapter;
	private View loadingDialog;
	private ImageView refreshImageView;
	private LinearLayout refreshLayout;
	private RelativeLayout store_layout;
	private TextView textView1;
	private TextView textView2;
	private Dialog mDialog ;
	private LoadMagazineStoreData loadData;
	/**
	 * Stays false while a retry load started from the refresh view is running, so further taps do
	 * nothing until OnLoadFinish or OnLoadFail sets it back to true.
	 */
	private boolean isLoadFinish = true;
	// 标识当前网络是否连接上，用于联网广播的判断
	private boolean ToastIsShowing = true;
	private ConnectionChangeReceiver mConnectionChangeReceiver;

	private Cursor groupCursor = null;
	private Cursor adptperCursor = null;
	private Cursor moreAdptperCursor = null;
	private static final int EXIT_APPLICATION = -1;
	private Dialog loadExitDialog;
	private DeleteDialog exitDialog;
	/**
	 * Static, so the 500 ms double-click window is shared by every instance of this activity.
	 */
	private static long lastClickTime;
	ScrollViewUtils scrollViewUtil ;
	
	private ArrayList<DailyNews> dailyNews;
	private List<MagazineGroup> groups ;
	
	/**
	 * Moves the top gallery one item forward and wraps at the end, e.g. with 4 items selection 3
	 * becomes (3 + 1) % 4 = 0. It then re-posts itself, so the slide repeats until stopAutoSlider
	 * removes it. With an empty list it neither moves nor re-posts.
	 */
	Runnable autoSlider = new Runnable() {

		@Override
		public void run() {
			int pos = magStoreGallery.getSelectedItemPosition();
			if( MagazineStoreTopGallaryAdapter.dailyLists.size() != 0){
				YokaLog.i(TAG,  "autoSlider runing");
				int size = MagazineStoreTopGallaryAdapter.dailyLists.size() ;
				magStoreGallery.setSelection(( pos + 1) % size);
				restartAutoSlider();
			}
		}
	};

	/**
	 * Registered in initData under the MAGAZINE_STORE key so other components can post progress.
	 * It ignores messages other than UPDATE_PROGRESS, messages arriving before the groups are
	 * built, and messages with no MagInfo or an empty customer id.
	 */
	Handler updateUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if( msg.what != HandlerContainer.UPDATE_PROGRESS ){
				return ;
			}
			if( scrollViewUtil == null ){
				return ;
			}
			Object obj = msg.obj ;
			if( obj == null ){
				return ;
			}
			MagInfo magInfo = (MagInfo) obj ;

			String customerId = magInfo.getCustomerId();
			if( !TextUtils.isEmpty(customerId)){
				YokaLog.i(TAG, "udpate customerId==" + customerId + "magid==" + magInfo.getId() );
				scrollViewUtil.updateItem(customerId,magInfo.getId());
			}
		}
	};


	/**
	 * Receives the delayed EXIT_APPLICATION message posted from the exit dialog's OK button.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EXIT_APPLICATION:
				exitAllActivities();
				break;
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_magazine_store);
		mContext = this;
		// loadData and its listener are set up before the connectivity receiver is registered,
		// because a loss broadcast calls OnLoadFail, which uses loadData.
		loadData = new LoadMagazineStoreData(mContext);
		loadData.setOnLoadDataFinishListener(this);
		registerReceive();
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initUI();
		tracer = new Tracer(mContext);
		YokaLog.i(TAG, "MagazineStoreActivity创建");
		magazineApplication = (MagazineApplication) getApplication();
		CheckUpdateUtil checkUpdateUtil = new CheckUpdateUtil(mContext);
		checkUpdateUtil.automaticCheckUpdate();
		initData();
		tracer.trace("1101002", "");
		advertisementUtil = new AdvertisementUtil(mContext);
		advertisementUtil.setOnLoadListener(this);
		// Loading runs last, after the tracer, application and advertisement helper exist, because
		// its finish and fail callbacks use them.
		loadData.execute();

	}

	@Override
	protected void onResume() {
		super.onResume();
		YokaLog.e(TAG, "************onResume()************");
		tracer.trace("2");
		isActivityVisibile = true;
		// Re-queries every group's cursor so read and download changes made on other screens show
		// up when the user comes back.
		if( scrollViewUtil != null && scrollViewUtil.getCount() > 0 ){
			scrollViewUtil.updataAllData();
		}
		if( dailyNews != null && dailyNews.size() > 0 ){
			restartAutoSlider();
		}
	}
	
	

	/**
	 * the UI used to show magazine covers.
	 */

	private void initUI() {
		 // The views looked up here are needed by the refresh view and OnLoadFinish even when the
		 // early returns below skip the galleries.
		 scrollView = (YokaScrollView) findViewById(R.id.scrollView);
		refreshImageView = (ImageView) findViewById(R.id.refresh_network_iamge);
		refreshLayout = (LinearLayout) findViewById(R.id.refresh_layout);
		loadingDialog = View.inflate(mContext, R.layout.layout_welcome_act_loading_dialog, null);
		
		dailyNews = DailyNewsDBUtil.getInstance(mContext).selectAllDailyNews();
		// The galleries are built only when there are daily news rows and TABLE_MAG is not empty;
		// otherwise OnLoadFinish calls this method again after loading.
		if (dailyNews == null || dailyNews.size() == 0) {
			return;
		}
		if (!isHasData() ){
			return ;
		}

		LayoutInflater inflater = LayoutInflater.from(this);
		// The null checks on the gallery view, adapter and groups let this method run again after
		// each load, reusing the views and only swapping the daily news data.
		if (viewGallery == null) {
			viewGallery = inflater.inflate(R.layout.magazine_store_top_gallary, null);
			magStoreGallery = (MagazineStoreGallery) viewGallery.findViewById(R.id.mag_top_gallery);
		}

		 scrollViewGroup = (LinearLayout) findViewById(R.id.linearLayout);
		if (imageAdapter == null) {
			imageAdapter = new MagazineStoreTopGallaryAdapter(MagazineStoreActivity .this, dailyNews);
			magStoreGallery.setAdapter(imageAdapter);
		} else {
			imageAdapter.setData(dailyNews);
			imageAdapter.notifyDataSetChanged();
		}

		magStoreGallery.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!NetworkUtil.isAvailable(mContext)) {
					ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.network_is_unavailable),
							false);
				} else {
					if (imageAdapter.getCount() <= 0) {
						return;
					}
					Intent intent = new Intent(mContext, DailyNewsActivity.class);
					// The gallery can report positions past the list size, so the index is
					// wrapped, e.g. 5 items and position 12 give index 2.
					int index = position % dailyNews.size();
					DailyNews dailyNews = imageAdapter.getItem(position);
					if ( dailyNews != null ){
						intent.putExtra("position", index);
						intent.putExtra("DAILY_NEWS_DATE", dailyNews.getListDate());
						intent.putExtra("DAILY_NEWS_ID", dailyNews.getId());
						startActivity(intent);
					}
					tracer.trace("1103008", dailyNews.getListDate());
				}
			}
		});

		// 初始化指示点
		initTopGallaryPoint();

		magStoreGallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Wraps the selected position to a dot index in the same way as the click handler.
				changePointView(position % MagazineStoreTopGallaryAdapter.dailyLists.size());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		 // Groups are read and their views added only once. A synthetic group with just a name and
		 // no customer id goes first, so getCursor gives it the "lately" query, and it sits at
		 // index 0 of both groups and the views list.
		 if( groups == null ){
			 groups = GroupDBUtil.getInstance(mContext).queryAllUsefulGroup();

			 if( groups != null && groups.size() > 0 ){
				 MagazineGroup group = new MagazineGroup() ;
				 group.setName(mContext.getResources().getString(R.string.magzine_lately));
				 groups.add(0, group);
				 scrollViewUtil = new ScrollViewUtils(mContext,groups);

				 // The top gallery is added before the group views so it stays above them in the
				 // scroll container.
				 scrollViewGroup.addView(viewGallery);
				 for( int i = 0 ; i < groups.size() ; i++ ){
					 scrollViewUtil.refrushChildAtPostion(i,false);
					 scrollViewGroup.addView(scrollViewUtil.getView(i));
				 }
			 }
		 }

	}

	/**
	 * display show error view.
	 * 
	 */
	private void showRefreshView(int type) {
		LayoutParams param1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams param2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		refreshLayout.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.GONE);
		textView1 = (TextView) findViewById(R.id.textView1);
		textView2 = (TextView) findViewById(R.id.textView2);
		store_layout = (RelativeLayout) findViewById(R.id.store_layout);
		// Type 1 shows the retry image with the load-failed text. Type 2 hides the image and adds
		// bottom margins of 35 and 10 dip under the two texts for the network-failure text.
		if (type == 1) {
			refreshImageView.setVisibility(View.VISIBLE);
			textView1.setText("点击页面加载");
			textView2.setText("哎呀，杂志无法加载出来");
		} else if (type == 2) {
			refreshImageView.setVisibility(View.GONE);
			textView1.setText("请调整网络设置，然后点击页面重试");
			textView2.setText("网络故障");
			param1.bottomMargin = (int) dip2px(35);
			param1.gravity = Gravity.CENTER_HORIZONTAL;
			textView1.setLayoutParams(param1);
			param2.bottomMargin = (int) dip2px(10);
			textView2.setLayoutParams(param2);
		}

		// Each call replaces the click listener. A tap shows one loading dialog that is created on
		// first use and reused after that, hides the refresh view and starts loading again.
		store_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if( isLoadFinish ){
					tracer.trace("1103006");
					isLoadFinish = false;
					if( loadData != null ){
						if( mDialog == null ){
							mDialog = new AlertDialog.Builder(mContext).show();
							mDialog.getWindow().setContentView(loadingDialog);
							mDialog.show();
						}else{
							if(!mDialog .isShowing()){
								mDialog.show();
							}
						}
						refreshLayout.setVisibility(View.GONE);
						loadData.execute();
					}


				} 
			}
		});
	}

	private void initTopGallaryPoint() {
		// On the first call the dot container is looked up; on later calls the dots are rebuilt
		// only when their number no longer matches the daily news count.
		if (pointLinear == null) {
			pointLinear = (LinearLayout) viewGallery.findViewById(R.id.gallery_point_linear);
			pointLinear.setBackgroundColor(Color.TRANSPARENT);
		} else {
			if (pointLinear.getChildCount() == dailyNews.size()) {
				return;
			} else {
				pointLinear.removeAllViews();
			}
		}
		if ( dailyNews != null ){
			for (int i = 0; i < dailyNews .size(); i++) {
				ImageView pointView = new ImageView(this);
	
				// The first dot starts selected, matching the initial position value of 0.
				if (i == 0) {
					pointView.setBackgroundResource(R.drawable.mag_gallary_point_down);
				} else {
					pointView.setBackgroundResource(R.drawable.mag_gallary_point);
				}
	
				// The shared params field is reused for every dot, each with a right margin of 3
				// pixels.
				params.rightMargin = 3;
				pointLinear.addView(pointView, params);
			}
		}
	}

	public void changePointView(int cur) {
		pointLinear = (LinearLayout) viewGallery.findViewById(R.id.gallery_point_linear);
		View view = pointLinear.getChildAt(position);
		View curView = pointLinear.getChildAt(cur);

		// If either index has no dot, the highlight is left as it is and position keeps its old
		// value.
		if (view == null || curView == null) {
			return;
		}
		ImageView pointView = (ImageView) view;
		ImageView curpointView = (ImageView) curView;
		pointView.setBackgroundResource(R.drawable.mag_gallary_point);
		curpointView.setBackgroundResource(R.drawable.mag_gallary_point_down);
		position = cur;
	}

	/**
	 * restart the auto slider of the top gallery.
	 */
	public void restartAutoSlider() {

		if (magStoreGallery != null) {
			// Removing the pending callback first keeps at most one slide scheduled, so repeated
			// calls from onResume and the runnable itself do not speed up the slides.
			magStoreGallery.removeCallbacks(autoSlider);
			magStoreGallery.postDelayed(autoSlider, 3000);
		}
	}

	/**
	 * stop the auto slider of the top gallery.
	 */
	public void stopAutoSlider() {
		if( dailyNews!= null && dailyNews.size() > 0){
			if (magStoreGallery != null) {
				magStoreGallery.removeCallbacks(autoSlider);
			}
		}
	}

	private void clickMoreInfo( MagazineGroup group , String magid , int fristVisiblePosition) {

		String groupName = group.getName();
		String customeId = group.getCustomerId();
		// Groups without a name or customer id open nothing; this includes the synthetic first
		// group, whose "more" button is also hidden.
		if (TextUtils.isEmpty(groupName) || TextUtils.isEmpty(customeId)) {
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("groupName", groupName);
		intent.putExtra("customeId", customeId);
		intent.putExtra("magId", magid);
		intent.putExtra("fristVisiblePosition", fristVisiblePosition);
		intent.setClass(mContext, MagzineGroupActivity.class);
		startActivity(intent);

	}

	/**
	 * getItem returns the adapter's cursor moved to the tapped row, and the field keeps it so
	 * onDestroy can close it if it is still open.
	 */
	private void gridviewClickHandler(Adapter adapter, int position) {
		if( adapter != null ){
			adptperCursor = (Cursor) adapter.getItem(position);
			if (adptperCursor == null) {
				YokaLog.e(TAG, "adptperCursor  is null");
				return;
			}
			String url = adptperCursor.getString(adptperCursor.getColumnIndex("MAG_CONTENT"));
			String magId = adptperCursor.getString(adptperCursor.getColumnIndex("MAG_ID"));
			if( url == null ){
				YokaLog.i(TAG, "url is null");
				return ;
			}
			boolean isAvailiable = SdCardUtil.exists();
			boolean isNetWorkAvailable = NetworkUtil.isAvailable(mContext);
			int downloadState = MagazineDBUtil.getInstance(mContext).getDownloadState(magId);
			// With download state -1, a present SD card and a network, a new download starts: free
			// space is checked with 10, the read state is set to "0", the XML task starts with the
			// content URL, and the download is reported upstream.
			if (isAvailiable && isNetWorkAvailable && downloadState == -1) {
				// 判断剩余空间，不足时提示用户空间不足
				if (!SdCardUtil.isAvaiableSpace(10)) {
					ToastUtil.showToast(mContext, getString(R.string.sd_lack_of_space), true);
					return;
				}
				MagazineDBUtil.getInstance(mContext).changeReadState(magId, "0");
				String customerId = adptperCursor.getString(adptperCursor.getColumnIndex("MAG_CUSTOME_ID"));
				LoadMagXmlDownloadAsyTask load = new LoadMagXmlDownloadAsyTask(mContext, customerId);
				load.execute(url);

				UploadDownloadMagazineUtil uploadDownloadMagazineUtil = new UploadDownloadMagazineUtil(mContext);
				uploadDownloadMagazineUtil.uploadDownloadMagazine(magId);
				tracer.trace("1101004", magId);
			} else if (downloadState == 2) {
				tracer.trace("81", magId);
				startServiceDownload(magId);

			} else if (downloadState == 1 || downloadState == 0) {
	
				if( downloadState == 1){
					tracer.trace("83", magId);
					tracer.trace("89", magId);
					tracer.trace("90", magId, "1");

				}else if( downloadState == 0 ){
					tracer.trace("82", magId);
					startServiceDownload(magId);
				}

				MagInfo magIfo = MagazineDBUtil.getInstance(mContext).getMagInfo(magId);
				if( magIfo != null ){
					MagazineDBUtil.getInstance(mContext).changeReadState(magId, "1");
					Intent toDetalAcitivtyIntent = new Intent();
					toDetalAcitivtyIntent.putExtra("magId", magId);
					toDetalAcitivtyIntent.putExtra("magTotalNum", magIfo.getNumPage());
					toDetalAcitivtyIntent.putExtra("magTitle",  magIfo.getTitle() );
					toDetalAcitivtyIntent.putExtra("firstEnter", true);
					toDetalAcitivtyIntent.setClass(mContext, MagazineDetailActivity.class);	
					startActivity(toDetalAcitivtyIntent);
				}

			} else {
				// The remaining cases only show a toast. The SD card check comes first; the
				// network toast applies only to state -1.
				if (!isAvailiable) {
					ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.sdcard_no_exit), false);
				} else if (!NetworkUtil.isAvailable(mContext) && downloadState == -1) {
					ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.network_is_unavailable), false);
				}
			}
		}
	}

	private void startServiceDownload(String magId) {
		Intent intent = new Intent(mContext, DownloadImageService.class);
		intent.putExtra("magId", magId);
		startService(intent);
	}
	
	/**
	 * Stores the intent in the application's data holder, then switches the tab host to tab index
	 * 3.
	 */
	private void startActivityInTabHost( Intent intent ){
		magazineApplication.getDataHolder().setIntent(intent);
		magazineApplication.getDataHolder().getTabHost().setCurrentTab(3);
	}

	private void updateMagTable(MagInfo maginfo) {
		MagazineDBUtil.getInstance(mContext).updatePageNum(maginfo);
	}

	/**
	 * Returns false for a null or empty list without touching the database, and true only when the
	 * chapter insert succeeds.
	 */
	private boolean insertDataToDataBase(List<ChapterInfo> charpters) {
		if (charpters != null && charpters.size() > 0) {

			if (ChapterDBUtil.getInstance(mContext).insert(charpters)) {
				return true;
			}
		}
		return false;
	}

	private void initData() {
		HandlerContainer.getInstance().addHandler(HandlerContainer.ActivityName.MAGAZINE_STORE, updateUIHandler);
	}

	@Override
	protected void onPause() {
		YokaLog.i(TAG, "************onPause()************");
		super.onPause();
		// Pausing stops the slider and marks this context as not shown in the application's
		// context map, which onStart sets back to true.
		stopAutoSlider();
		magazineApplication.getContextMap().put(mContext, false);
		advertisementUtil.closeAdvertisement();
	}

	@Override
	protected void onStop() {
		super.onStop();
		isActivityVisibile = false;
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver added in onCreate, closes any cursors the fields still hold,
		// then detaches the observer of each group adapter.
		unRegisterReceive();
		if (groupCursor != null && !groupCursor.isClosed()) {
			groupCursor.close();
		}

		if (adptperCursor != null && !adptperCursor.isClosed()) {
			adptperCursor.close();
		}

		if (moreAdptperCursor != null && !moreAdptperCursor.isClosed()) {
			moreAdptperCursor.close();
		}

		for (int i = 0; scrollViewUtil != null && i < scrollViewUtil.getCount(); i++) {
			YokaGallery gallery = (YokaGallery) scrollViewUtil.getView(i).findViewById(R.id.listview);
			if (gallery.getAdapter() != null) {
				((MagazineGalleryAdapter) gallery.getAdapter()).unregisterObserver();
			}
		}
	}

	private boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		// Only accepted clicks update the stored time. For example, with a click at 1000 ms, a
		// click at 1300 is rejected and a click at 1600 is accepted and stored.
		if (time - lastClickTime < 500) {
			return true;
		} else {
			lastClickTime = time;
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The first back press, not a key repeat, opens the exit confirmation and is consumed.
		// Other keys return false without passing through super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exitDialog = new DeleteDialog();
			exitDialog.DeleteDialogBuilder(mContext);
			exitDialog.setContentText(getString(R.string.exit_dialog_title));
			exitDialog.setOkText(getString(R.string.exit_dialog_confirm));
			exitDialog.setCancelButtonText(getString(R.string.exit_dialog_cancel));
			exitDialog.setOkButtonListener(new DeleteDialog.OkButtonListener() {
				@Override
				public void okOnClick() {
					loadExitDialog = new AlertDialog.Builder(mContext).create();
					loadExitDialog.show();
					loadExitDialog.setContentView(R.layout.layout_exit_dialog);
					// After OK, a loading dialog is shown and every activity is closed 1000 ms
					// later through the handler.
					handler.sendEmptyMessageDelayed(EXIT_APPLICATION, 1000);
				}
			});
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		magazineApplication.getContextMap().put(mContext, true);
		advertisementUtil.openAdvertisement("1");
	}

	@Override
	public void onLoadComplete(ArrayList<Advertisement> advertisementsList) {
		YokaLog.d(TAG, "根据服务器回传信息当前展现yoka自有广告");
		Iterator<Advertisement> iterator = advertisementsList.iterator();

		while (iterator.hasNext()) {
			Advertisement advertisement = iterator.next();
			// Delay and duration arrive as whole seconds and are turned into milliseconds, e.g.
			// "3" becomes 3000. Size and position are parsed as doubles and truncated, e.g.
			// "120.7" becomes 120.
			AdvertAuxiliaryUtil.showDelayAdvertAndCycle((Integer.parseInt(advertisement.getDelayTime())) * 1000,
					(Integer.parseInt(advertisement.getContinueTime())) * 1000, mContext,
					((int) Double.parseDouble(advertisement.getWidth())),
					((int) Double.parseDouble(advertisement.getHeight())),
					((int) Double.parseDouble(advertisement.getPositionX())),
					((int) Double.parseDouble(advertisement.getPositionY())), advertisement.getUrl(), false);
		}

	}

	@Override
	public void onLoadFail() {
		YokaLog.d(TAG, "根据服务器回传信息当前不展现yoka自有广告");

	}

	@Override
	public void OnLoadFinish() {
		isLoadFinish = true;
		if( mDialog  != null && mDialog .isShowing() ){
			mDialog .dismiss();
		}
		// initUI runs again so the galleries get built if they were skipped before data existed.
		// onResume is then called directly to re-query the cursors and restart the slider.
		scrollView.setVisibility(View.VISIBLE);
		refreshLayout.setVisibility(View.GONE);
		
		initUI();	
		onResume();
	}

	@Override
	public void OnLoadFail() {
		isLoadFinish = true;
		// The two pairs of checks split on whether loadData has data, so at most one retry view is
		// shown. When both loadData and the database have data, the screen is left as it is.
		loadData.cancelDialog();
		if( mDialog  != null && mDialog .isShowing() ){
			mDialog .dismiss();
		} 
		
		if (NetworkUtil.isAvailable(mContext) && !loadData.isHasData()) {// 请求服务器失败，数据库无数据
			showRefreshView(1);
		} else if (!NetworkUtil.isAvailable(mContext) && !loadData.isHasData()) {// 无网络，数据库无数据
			showRefreshView(2);
		}
		if( NetworkUtil.isAvailable(mContext) && loadData.isHasData() && !loadData.isDatabaseHasData(mContext)){
			showRefreshView(1);
		}else if(  !NetworkUtil.isAvailable(mContext) && loadData.isHasData() && !loadData.isDatabaseHasData(mContext) ){
			showRefreshView(2);
		}
	}

	private boolean isHasData(){
		DatabaseHelper dbHelper=DatabaseHelper.newInstance(mContext);
		dbHelper.getReadableDatabase();
		Cursor cur=DatabaseHelper.db.query("TABLE_MAG",null,null,null,null,null,null);
		// Returns true when TABLE_MAG has at least one row; the cursor is closed on both paths.
		if(cur.moveToFirst()){
			cur.close();
			return true;
		}else{
			cur.close();
			return false;
		}
	}
	
	private void registerReceive() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mConnectionChangeReceiver = new ConnectionChangeReceiver();
		this.registerReceiver(mConnectionChangeReceiver, filter);
	}

	private void unRegisterReceive() {
		this.unregisterReceiver(mConnectionChangeReceiver);
	}

	class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean networkIsAvailable = NetworkUtil.isNetworkAvailable(context);
			// The toast is shown only when MainActivity.isActLive is set, but OnLoadFail runs on
			// any handled loss.
			if (!networkIsAvailable && ToastIsShowing) {
				if (MainActivity.isActLive) {
					ToastIsShowing = false;
					Toast toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
					View view = layoutInflater.inflate(R.layout.toast_network_fail_layout, null);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setView(view);
					toast.show();
				}
				OnLoadFail();

			} else {
				ToastIsShowing = true;
			}
		}
	}

	/**
	 * Keeps one inflated gallery view per group, with the views list kept in the same order as
	 * groups so an index refers to the same group in both.
	 */
	private class ScrollViewUtils {
		List<MagazineGroup> groups ;

		ArrayList<View> views = new ArrayList<View>();
		public ScrollViewUtils( Context context , List<MagazineGroup> groups) {	
			this.groups = groups ;
			initview();
		}

		public View getView( int position){
			return views.get(position);
		}
		
		public int getCount(){
			return null == groups ? 0 : groups.size();
		}
		
		private void initview() {
			for( int i = 0 ; i < groups.size() ; i++ ){
				View view = layoutInflater.inflate(R.layout.store_internal_gallery, null);
				views.add(view);
			}
		}
		
		public void updateItem( String customerId , String magid){	
			if( customerId == null ){
				return ;
			}
			if( null == magid ){
				return ;
			}
			
			if( groups.size() < 1 ){
				return ;
			}
		
			int count = groups.size();
			// Index 0 is always checked first, because the synthetic first group's query can
			// include magazines from any group.
			updataIndex(0,magid);
			for( int i=0 ; i < count ; i++ ){
				MagazineGroup group = groups.get(i) ;
				if( group == null ){
					continue ;
				}

				String id = group.getCustomerId();
				if( customerId.equals(id)){
					updataIndex(i,magid);
				}
			}	
		}
		
		public void updataAllData(){
			if(groups == null || groups.size() < 1 ){
				return ;
			}
			
			for( int i=0 ; i < groups.size() ; i++ ){
				refrushChildAtPostion(i,true);
			}
		}
		
		private void updataIndex( int index , String magid ){
			YokaGallery gallery = (YokaGallery) views.get(index).findViewById(R.id.listview);
			if( gallery.getAdapter() == null ){
				return ;
			}
			
			MagazineGalleryAdapter adapter = (MagazineGalleryAdapter) gallery.getAdapter();
			// A group is refreshed only when its current cursor already contains the changed
			// magazine.
			if( isExistInGroup( adapter.getCursor() , magid ) ){
				refrushChildAtPostion(index,true);
				YokaLog.i(TAG, "refrushChildAtPostion index==" + index);
			}
		}

		/**
		 * With refrush true and an adapter present, only the cursor is replaced. With no adapter,
		 * the view is set up for the first time with title, adapter, click handlers and scroll
		 * tracing. With refrush false and an adapter present, nothing happens.
		 */
		private void refrushChildAtPostion( final int index , boolean refrush ){
			View view = views.get(index) ;
			view.setPadding(0,0,0,15);
			final YokaGallery gallery = (YokaGallery) view.findViewById(R.id.listview);

			final MagazineGroup group = groups.get(index);
			 final String customerId = group.getCustomerId();
			if( gallery.getAdapter() != null && refrush ) {
				// groupCursor holds the most recent cursor fetched here, and onDestroy closes it.
				groupCursor = getCursor(customerId);
				((MagazineGalleryAdapter) gallery.getAdapter()).changeCursor(groupCursor);

			}else if( gallery.getAdapter() == null ){

				Button more = (Button) view.findViewById(R.id.more);
				TextView groupName = (TextView)  view.findViewById(R.id.groupName);

				groupName.setTextSize(18);
				groupName.setShadowLayer(5.0f, 5.0f, 5.0f, 0xff000000);
				groupName.setText(group.getName());
				 groupCursor = getCursor(customerId);
				MagazineGalleryAdapter adapter = new MagazineGalleryAdapter(mContext, customerId ,groupCursor, gallery);
				gallery.setAdapter(adapter);
				gallery.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						gridviewClickHandler(gallery.getAdapter(), position);
					}
				});

				// The "more" button is hidden for the synthetic first group at index 0.
				if( index == 0 ){
					more.setVisibility(View.INVISIBLE);
				}else{
					more.setVisibility(View.VISIBLE);
				}
				
				more.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						if( isFastDoubleClick() ){
							return ;
						}
						
						// The magazine id comes from the gallery's leftmost visible item, and its
						// position is passed on so the group screen can open at the same place.
						int p = gallery.getCurrentLeftPosition();
						  String magId = null;
						if (gallery != null && gallery.getAdapter() != null) {
							moreAdptperCursor = (Cursor) gallery.getAdapter().getItem(p);
							 magId = moreAdptperCursor.getString(moreAdptperCursor.getColumnIndex("MAG_ID"));
						}
						clickMoreInfo(groups.get(index),magId,p);
						
						tracer.trace("1101010");
						
					}
				});

				
				gallery.setOnScrollListener(new OnScrollListener() {
					@Override
					public void scroll() {
						tracer.trace("1101009", customerId);
					}
				});
			}
		}
	
		private Cursor getCursor( String customerId ){
			Cursor cursor ;
			// An empty customer id, as in the synthetic first group, selects the "lately" query;
			// other groups are queried by customer id with the argument 10.
			if( TextUtils.isEmpty(customerId)){
				cursor = MagazineDBUtil.getInstance(mContext).selectAllVisibleBookMagByGroupLately();
			}else{
				cursor = MagazineDBUtil.getInstance(mContext).selectAllVisibleBookMagByGroup(customerId, 10);
			}

			return cursor ;
		}
	
		/**
		 * Scans from the first row. On a match it returns with the cursor left on that row. The
		 * cursor is the adapter's own, so it stays open either way.
		 */
		private boolean isExistInGroup( Cursor cursor , String magid ){
			
			// For an empty cursor, moveToFirst leaves it after the last row, so the loop is
			// skipped and false is returned.
			boolean isExistInGroup = false;
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String id = cursor.getString(cursor.getColumnIndex("MAG_ID"));
					if (magid.equals(id)) {
						isExistInGroup = true ;
						return isExistInGroup ;
					}
					cursor.moveToNext();
				}
			}
			return isExistInGroup ;
		}
	}
	
	private float dip2px(float dpValue) {
	    final float scale = getResources().getDisplayMetrics().density;
	    // The 0.5 rounds the result when callers cast it to int, e.g. density 1.5 and 35 dip give
	    // 52.5 + 0.5 = 53.
	    return dpValue * scale + 0.5f;
	}

}
