/*
 * Hosts the main screen as a tab container that switches among four child activities by tag, with
 * three image buttons acting as the tab bar and a banner ad above it. onCreate registers the
 * activity with the application's activity manager, builds the tabs, and stores the tab host and
 * buttons on the application through a DataHolder. The starting tab depends on network
 * availability and on whether stored data exists. Each onStart asks AdvertisementUtil for ad
 * settings; its onLoadComplete callback either re-shows an already loaded InMobi banner or
 * attaches a new request, and the ad callbacks reveal the banner and report display or close
 * events per advertisement.
 */
package com.calnelor.magazine.activities;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;
import com.mobclick.android.MobclickAgent;
import com.calnelor.magazine.R;
import com.calnelor.magazine.application.MagazineApplication;
import com.calnelor.magazine.database.DatabaseHelper;
import com.calnelor.magazine.database.LoadMagazineStoreData;
import com.calnelor.magazine.entities.Advertisement;
import com.calnelor.magazine.entities.DataHolder;
import com.calnelor.magazine.utils.AdvertisementUtil;
import com.calnelor.magazine.utils.InmobiTracer;
import com.calnelor.magazine.utils.NetworkUtil;
import com.calnelor.magazine.utils.YokaLog;

import java.util.ArrayList;

public class MainActivity extends TabActivity implements View.OnClickListener, IMAdListener,
		AdvertisementUtil.OnLoadListener {
	private static final String TAG = "MainActivity";
	/**
	 * Tags double as the tab labels; onClick and instantiate select tabs by these strings, so they
	 * must match the tags passed to constructTabSpec.
	 */
	private static final String TAG_MAGAZINE_STORE = "magazineStore";
	private static final String TAG_MY_MAGAZINE_CATEGORY = "myMagazineCategory";
	private static final String TAG_SETTINGS = "settings";
	/**
	 * Added as the fourth tab, but none of the buttons handled in onClick switches to it.
	 */
	private static final String TAG_MY_MAGAZINES = "myMagazines";
	private Context context;

	private TabHost tabHost;
	private ImageView magazineStore;
	private ImageView myMagazines;
	private ImageView settings;
	private Intent magazineStoreIntent;
	private Intent myMagazineCategoryIntent;
	private Intent settingsIntent;
	private Intent myMagazinesIntent;
	private InmobiTracer inmobiTracer;
	private ImageView inmobiClose;
	private AdvertisementUtil advertisementUtil;
	private IMAdView inmobiAdView;
	private ArrayList<Advertisement> advertisementsList;
	private MagazineApplication magazineApplication;
	private IMAdRequest inmobiAdRequest;
	/**
	 * Static so they can be read without an instance: isAppLive is true from onCreate to
	 * onDestroy, isActLive from onResume to onPause.
	 */
	public static boolean isAppLive;
	public static boolean isActLive;
	/**
	 * Set once the InMobi banner has loaded; onLoadComplete then re-shows the existing view
	 * instead of attaching a new request.
	 */
	private boolean showInmobi = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main);
		// 友盟统计-开启异常捕捉功能
		MobclickAgent.onError(this);
		isAppLive = true;
		// The start-up run of the download service ended before this point; resume the queue now.
		startService(new Intent(this, com.calnelor.magazine.download.DownloadImageService.class));
		context = this;
		magazineApplication = (MagazineApplication) getApplication();
		magazineApplication.getActivityManager().pushActivity(this);
		instantiate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isAppLive = false;
	}

	public void instantiate() {
		// The intents must exist before the tabs are added below, since each becomes a tab's
		// content.
		constructIntent();
		tabHost = getTabHost();
		magazineStore = (ImageView) findViewById(R.id.magazines_store);
		myMagazines = (ImageView) findViewById(R.id.my_magazines);
		settings = (ImageView) findViewById(R.id.more_settings);
		magazineStore.setOnClickListener(this);
		myMagazines.setOnClickListener(this);
		settings.setOnClickListener(this);
		tabHost.addTab(constructTabSpec(TAG_MAGAZINE_STORE, TAG_MAGAZINE_STORE,
				magazineStoreIntent));
		tabHost.addTab(constructTabSpec(TAG_MY_MAGAZINE_CATEGORY, TAG_MY_MAGAZINE_CATEGORY,
				myMagazineCategoryIntent));
		tabHost.addTab(constructTabSpec(TAG_SETTINGS, TAG_SETTINGS, settingsIntent));
		tabHost.addTab(constructTabSpec(TAG_MY_MAGAZINES, TAG_MY_MAGAZINES, myMagazinesIntent));
		// Puts the tab host and the three buttons on the application object, so code holding the
		// application can reach them.
		DataHolder dataHolder = new DataHolder();
		dataHolder.setMagazineStore(magazineStore);
		dataHolder.setMyMagazines(myMagazines);
		dataHolder.setSettings(settings);
		dataHolder.setTabHost(tabHost);
		magazineApplication.setDataHolder(dataHolder);
		// Online, the store tab opens first. Offline, the category tab opens only when both the
		// store data loader and the TABLE_MAG query report stored data, with a toast about the
		// lost connection; otherwise the store tab opens anyway.
		if (NetworkUtil.isAvailable(context)) {
			tabHost.setCurrentTab(0);
			setImageResource(R.id.magazines_store);
		} else {
			if (new LoadMagazineStoreData(this).isHasData() && isHasData()) {
				tabHost.setCurrentTab(1);
				setImageResource(R.id.my_magazines);
				// Index 1 and this tag name the same tab, given the order of the addTab calls
				// above.
				tabHost.setCurrentTabByTag(MainActivity.TAG_MY_MAGAZINE_CATEGORY);
				Toast.makeText(MainActivity.this,
						getResources().getString(R.string.network_disconnect), Toast.LENGTH_SHORT)
						.show();
			} else {
				tabHost.setCurrentTab(0);
				setImageResource(R.id.magazines_store);
			}
		}
		// onStart runs after onCreate and calls advertisementUtil, so it has to be assigned here.
		inmobiTracer = new InmobiTracer(context);
		advertisementUtil = new AdvertisementUtil(context);
		advertisementUtil.setOnLoadListener(this);
		inmobiClose = (ImageView) findViewById(R.id.inmobiClose);
		inmobiClose.setOnClickListener(this);
	}

	public TabHost.TabSpec constructTabSpec(String tag, String label, Intent content) {

		// Each tab hosts a child activity started from the given intent.
		return tabHost.newTabSpec(tag).setIndicator(label).setContent(content);
	}

	// 判断数据库是否有数据
	private boolean isHasData() {
		// Returns true when TABLE_MAG has at least one row; moveToFirst is false on an empty
		// table, and the cursor is closed on both branches.
		boolean isHas = false;
		DatabaseHelper dbHelper = DatabaseHelper.newInstance(context);
		// The query below runs on the static DatabaseHelper.db field after this call.
		dbHelper.ReadableDatabase();
		Cursor cur = DatabaseHelper.db.query("TABLE_MAG", null, null, null, null, null,
				null);
		if (cur.moveToFirst()) {
			isHas = true;
			cur.close();
		} else {
			cur.close();
		}
		return isHas;
	}

	public void constructIntent() {
		magazineStoreIntent = new Intent(context, MagazineStoreActivity.class);
		myMagazineCategoryIntent = new Intent(context, MyMagazineActivityNews.class);
		settingsIntent = new Intent(context, NewSettingsActivity.class);
		myMagazinesIntent = new Intent(context, MyMagazineActivity.class);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Hides the close button and the banner, then reports code "1" for every advertisement
		// from the last load, which the existing comment marks as a close event.
		case R.id.inmobiClose: {
			inmobiClose.setVisibility(View.INVISIBLE);
			inmobiAdView.setVisibility(View.INVISIBLE);
			for (Advertisement a : advertisementsList) {
				// Inmobi埋点------>关闭
				inmobiTracer.traceAD(a.getAdvertiseID() + "", "1");
			}
			break;
		}
		// Each button repaints all three images first, then switches tab by tag.
		case R.id.magazines_store: {
			setImageResource(R.id.magazines_store);
			tabHost.setCurrentTabByTag(TAG_MAGAZINE_STORE);
			break;
		}
		case R.id.my_magazines: {
			setImageResource(R.id.my_magazines);
			tabHost.setCurrentTabByTag(TAG_MY_MAGAZINE_CATEGORY);
			break;
		}
		case R.id.more_settings: {
			setImageResource(R.id.more_settings);
			tabHost.setCurrentTabByTag(TAG_SETTINGS);
			break;
		}
		default:
			break;
		}

	}

	/**
	 * Shows the pressed image on the button with the given id and the normal image on the other
	 * two; an unknown id changes nothing.
	 */
	public void setImageResource(int id) {
		switch (id) {
		case R.id.magazines_store: {
			magazineStore.setImageResource(R.drawable.magazines_store_onclick_130);
			myMagazines.setImageResource(R.drawable.my_magazines_unclick_130);
			settings.setImageResource(R.drawable.more_settings_unclick_130);
			break;
		}
		case R.id.my_magazines: {
			magazineStore.setImageResource(R.drawable.magazines_store_unclick_130);
			myMagazines.setImageResource(R.drawable.my_magazines_onclick_130);
			settings.setImageResource(R.drawable.more_settings_unclick_130);
			break;
		}
		case R.id.more_settings: {
			magazineStore.setImageResource(R.drawable.magazines_store_unclick_130);
			myMagazines.setImageResource(R.drawable.my_magazines_unclick_130);
			settings.setImageResource(R.drawable.more_settings_onclick_130);
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		isActLive = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		isActLive = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, including returns from other activities, so the ad settings load
		// and its callbacks repeat each time.
		advertisementUtil.openAdvertisement("3");
	}

	@Override
	public void onAdRequestCompleted(IMAdView adView) {
		YokaLog.d(TAG, "inmobi广告请求成功");
		// Reveals the close button with the banner and sets showInmobi so later onLoadComplete
		// calls reuse this view.
		inmobiClose.setVisibility(View.VISIBLE);
		adView.setVisibility(View.VISIBLE);
		showInmobi = true;
		for (Advertisement a : advertisementsList) {
			// Inmobi埋点------>显示
			inmobiTracer.traceAD(a.getAdvertiseID() + "", "2");
		}
	}

	@Override
	public void onAdRequestFailed(IMAdView adView, IMAdRequest.ErrorCode errorCode) {
		// A failed request only logs; showInmobi stays false, so the next onLoadComplete attaches
		// a new request.
		YokaLog.d(TAG, "inmobi广告请求失败------>" + errorCode);
	}

	@Override
	public void onDismissAdScreen(IMAdView adView) {

	}

	@Override
	public void onLeaveApplication(IMAdView adView) {

	}

	@Override
	public void onShowAdScreen(IMAdView adView) {

	}

	@Override
	public void onLoadComplete(ArrayList<Advertisement> advertisementsList) {
		// Kept for the trace loops in onClick and onAdRequestCompleted, which report one event per
		// advertisement in this list.
		this.advertisementsList = advertisementsList;
		YokaLog.d(TAG, "根据服务器回传信息当前展现inmobi广告");
		// If a banner already loaded, it is made visible again with a display trace; otherwise the
		// view is looked up, given this activity as listener, and a fresh request is attached, and
		// onAdRequestCompleted shows it once it arrives.
		if (showInmobi) {
			inmobiClose.setVisibility(View.VISIBLE);
			inmobiAdView.setVisibility(View.VISIBLE);
			for (Advertisement a : advertisementsList) {
				// Inmobi埋点------>显示
				inmobiTracer.traceAD(a.getAdvertiseID() + "", "2");
			}
			YokaLog.d(TAG, "重新展现inmobi广告");
		} else {
			inmobiAdView = (IMAdView) findViewById(R.id.inmobiAdView);
			inmobiAdView.setIMAdListener(this);
			inmobiAdRequest = new IMAdRequest();
			inmobiAdView.setIMAdRequest(inmobiAdRequest);
			YokaLog.d(TAG, "请求inmobi广告");
		}

	}

	@Override
	public void onLoadFail() {
		// Nothing is shown or hidden here; the banner keeps whatever visibility it had.
		YokaLog.d(TAG, "根据服务器回传信息当前不展现inmobi广告");
	}
}
