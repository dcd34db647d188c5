/*
 * Runs the splash screen. onCreate records a trace event, plus a push trace when launched with
 * fromPush. It then starts the welcome animation and launches FetchEntranceAd with this activity
 * as its listener. When the animation ends, EntranceAdActivity is started with whatever entranceAd
 * holds at that moment, so an ad is passed on only if onSuccess accepted it before the animation
 * finished. The handler offers the same hand-off by message, or a fallback to MainActivity on
 * LOADING_TIME_OUT. LoadPullXmlAsyTask parses magazine data and daily news off the main thread and
 * stores them in the databases.
 */
package com.calnelor.magazine.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.calnelor.magazine.R;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.database.DailyNewsDBUtil;
import com.calnelor.magazine.database.GroupDBUtil;
import com.calnelor.magazine.database.MagazineDBUtil;
import com.calnelor.magazine.entities.DailyNews;
import com.calnelor.magazine.entities.EntranceAd;
import com.calnelor.magazine.entities.GroupInfo;
import com.calnelor.magazine.entities.MagazineGroup;
import com.calnelor.magazine.thread.DownloadGroupIconTask;
import com.calnelor.magazine.utils.DailyNewsUtil;
import com.calnelor.magazine.utils.FetchEntranceAd;
import com.calnelor.magazine.utils.NetworkUtil;
import com.calnelor.magazine.utils.PullXmlUtil;
import com.calnelor.magazine.utils.PushCallbackTracer;
import com.calnelor.magazine.utils.SdCardUtil;
import com.calnelor.magazine.utils.ToastUtil;
import com.calnelor.magazine.utils.Tracer;
import com.calnelor.magazine.utils.YokaLog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WelcomeActivity extends BaseActivity implements
		FetchEntranceAd.OnFetchAdListener {
	private final int START_ACTIVITY_TO_ENTRANCE_AD = 0x10000;
	private final int LOADING_TIME_OUT = 0x10001;
	private final int MIN_ANIMATION_TIME = 1500;
	private final int UPDATE_ANIMATION_TIME = 200;
	private final int MAX_TIME_OUT = 1500;
	private final String TAG = "WelcomeActivity";
	/** 是否已经获取数据 */
	private boolean isDataAlready;
	/**
	 * Set true by onFail and by every path of onSuccess, whether or not the ad is kept.
	 */
	private boolean isFinish;
	private AlertDialog timeoutDialog;
	private Context mContext;
	/**
	 * Starts true and is not changed here; it gates the reshowing of the timeout dialog and the
	 * network toasts in LoadPullXmlAsyTask.
	 */
	private boolean isExitfalg = true;
	private ImageView imageView;
	/**
	 * Holds an ad only after onSuccess finds it inside its time window with its image on disk;
	 * otherwise it stays null and null is passed to EntranceAdActivity.
	 */
	private EntranceAd entranceAd;
	private Tracer tracer;
	/**
	 * Created while the activity is constructed on the main thread, so it binds to the main looper
	 * and handleMessage runs on the UI thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == START_ACTIVITY_TO_ENTRANCE_AD) {
				if (mContext != null) {
					// Both branches first close the timeout dialog and drop queued messages with
					// codes START_ACTIVITY_TO_ENTRANCE_AD and MAX_TIME_OUT, so no later message
					// can launch a second screen.
					if (timeoutDialog != null && timeoutDialog.isShowing()) {
						timeoutDialog.dismiss();
					}
					if (handler != null) {
						boolean isHas = handler
								.hasMessages(START_ACTIVITY_TO_ENTRANCE_AD);
						boolean isHasTimeOut = handler
								.hasMessages(MAX_TIME_OUT);
						if (isHas) {
							handler.removeMessages(START_ACTIVITY_TO_ENTRANCE_AD);
						}
						if (isHasTimeOut) {
							handler.removeMessages(MAX_TIME_OUT);
						}
					}

					imageView.setVisibility(View.INVISIBLE);
					Intent intent = new Intent(WelcomeActivity.this,
							EntranceAdActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("entranceAd", entranceAd);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}
			} else if (msg.what == LOADING_TIME_OUT) {
				if (timeoutDialog != null && timeoutDialog.isShowing()) {
					timeoutDialog.dismiss();
				}
				if (handler != null) {
					boolean isHas = handler
							.hasMessages(START_ACTIVITY_TO_ENTRANCE_AD);
					boolean isHasTimeOut = handler.hasMessages(MAX_TIME_OUT);
					if (isHas) {
						handler.removeMessages(START_ACTIVITY_TO_ENTRANCE_AD);
					}
					if (isHasTimeOut) {
						handler.removeMessages(MAX_TIME_OUT);
					}
				}
				imageView.setVisibility(View.INVISIBLE);
				Intent intent = new Intent();
				intent.setClass(WelcomeActivity.this, MainActivity.class);
				startActivity(intent);
				System.out.println("");
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_welcome);
		MobclickAgent.onError(this);
		mContext = this;
		tracer = new Tracer(mContext);
		tracer.trace("1");

		if (getIntent() != null) {
			// A launch from a push notification is recorded with its push_id before the splash
			// starts.
			boolean fromPush = getIntent().getBooleanExtra("fromPush", false);
			if (fromPush) {
				PushCallbackTracer mTracer = new PushCallbackTracer(mContext);
				mTracer.tracePush(getIntent().getStringExtra("push_id"));
			}

		}

		initAnimation();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initAnimation() {
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.welcome_anim);
		imageView = (ImageView) findViewById(R.id.load_default_imageview);
		imageView.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				imageView.setVisibility(View.INVISIBLE);
				Intent intent = new Intent(WelcomeActivity.this,
						EntranceAdActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("entranceAd", entranceAd);
				intent.putExtras(bundle);
				startActivity(intent);
				// finish() takes the splash off the back stack, so Back from the next screen does
				// not return here.
				finish();
			}
		});
	}

	private void initData() {
		FetchEntranceAd fetchEntranceAd = new FetchEntranceAd(mContext);
		fetchEntranceAd.setOnFetchAdListener(this);
		fetchEntranceAd.execute();
	}

	/**
	 * 获取所有魔杂志分类的icon图标，并保存在本地
	 * 
	 * @param dataInfo
	 */
	private void saveAllGroupIcon(HashMap<String, Object> dataInfo) {
		// Nothing is downloaded when the map is null or empty, or when listMagazineGroup is
		// missing or empty.
		if (dataInfo != null && dataInfo.size() > 0
				&& dataInfo.get("listMagazineGroup") != null) {
			List<MagazineGroup> listMagazineGroup = (List<MagazineGroup>) dataInfo
					.get("listMagazineGroup");
			if (listMagazineGroup != null && listMagazineGroup.size() > 0) {
				DownloadGroupIconTask task = new DownloadGroupIconTask(
						listMagazineGroup, Directory.GROUP_ICON_PATH);
				task.execute();
			}
		}
	}

	/**
	 * 
	 * 将dataInfo中的数据存入相应的数据库中
	 * 
	 * @param dataInfo
	 */
	private void insertDataInDataBase(HashMap<String, Object> dataInfo) {
		if (dataInfo != null && dataInfo.size() > 0) {
			List<MagazineGroup> listMagazineGroup = null;
			List<GroupInfo> listGroupInfo = null;
			if (dataInfo.get("listMagazineGroup") != null) {
				listMagazineGroup = (List<MagazineGroup>) dataInfo
						.get("listMagazineGroup");
			}
			if (dataInfo.get("listGroupInfo") != null) {
				listGroupInfo = (List<GroupInfo>) dataInfo.get("listGroupInfo");
			}

			if (listMagazineGroup != null) {
				for (int i = 0; i < listMagazineGroup.size(); i++) {
					GroupDBUtil.getInstance(getApplicationContext()).insert(
							listMagazineGroup);
				}
			}
			// Each GroupInfo's magazine list is stored under its customer id, and null entries are
			// skipped.
			if (listGroupInfo != null) {
				for (int i = 0; i < listGroupInfo.size(); i++) {
					GroupInfo groupInfoMaglist = listGroupInfo.get(i);
					if (groupInfoMaglist != null)
						MagazineDBUtil.getInstance(this).insert(
								groupInfoMaglist.getMaglist(),
								groupInfoMaglist.getCustomerId());
				}
			}
		}
	}

	private void showDialog() {
		// The dialog is built once and reused, so later calls only reshow it.
		if (timeoutDialog == null) {
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			View timeoutLayout = View.inflate(mContext,
					R.layout.layout_timeout_dialog, null);
			timeoutDialog = build.create();
			// show() comes before setContentView because AlertDialog installs its own layout when
			// it is first shown, and that would replace a view set earlier.
			timeoutDialog.show();
			Window window = timeoutDialog.getWindow();
			window.setContentView(timeoutLayout);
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
					// Exit finishes the activity only if the dialog was showing at the time of the
					// click.
					if (timeoutDialog != null && timeoutDialog.isShowing()) {
						timeoutDialog.dismiss();
						finish();
					}
				}
			});
		}

		// A dialog that is already showing is left alone, and none is shown while isExitfalg is
		// false.
		if (timeoutDialog != null && !timeoutDialog.isShowing() && isExitfalg) {
			timeoutDialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clearing queued messages stops the handler from starting another activity after this one
		// is destroyed.
		if (handler != null) {
			boolean isHas = handler
					.hasMessages(START_ACTIVITY_TO_ENTRANCE_AD);
			boolean isHasTimeOut = handler.hasMessages(MAX_TIME_OUT);
			if (isHas) {
				handler.removeMessages(START_ACTIVITY_TO_ENTRANCE_AD);
			}
			if (isHasTimeOut) {
				handler.removeMessages(MAX_TIME_OUT);
			}
		}
	}

	private void upDateDiaryNews(ArrayList<DailyNews> dailyNews) {
		// New items are stored first. Then the ids that selectOutDateIds returns for the argument
		// 7 are deleted, and delete is skipped when that result is null or empty.
		DailyNewsDBUtil.getInstance(mContext).insert(dailyNews);
		ArrayList<String> imageIds = DailyNewsDBUtil.getInstance(mContext)
				.selectOutDateIds(7);
		if (imageIds != null && imageIds.size() > 0) {
			DailyNewsDBUtil.getInstance(mContext).delete(imageIds);
		}
	}

	/**
	 * Parsing and database writes happen in doInBackground. Its only UI work is toasts sent
	 * through publishProgress, which onProgressUpdate shows on the main thread.
	 */
	class LoadPullXmlAsyTask extends AsyncTask<Void, String, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Without external storage no data is loaded, and only the storage message is
			// published.
			if (SdCardUtil.exists()) {
				HashMap<String, Object> dataInfo = PullXmlUtil.listAllGroupMaglist(
						getApplicationContext(), null);
				ArrayList<DailyNews> dailyNews = new DailyNewsUtil(mContext)
						.getAllDailyNews();
				saveAllGroupIcon(dataInfo);// 下载所有魔杂志分类封面的icon图标
				upDateDiaryNews(dailyNews);
				// Data is written only when parsing produced a non-empty map; otherwise the toast
				// shown depends on whether a network is available.
				if (dataInfo != null && dataInfo.size() > 0) {
					insertDataInDataBase(dataInfo);
				} else{
					if (isExitfalg && NetworkUtil.isAvailable(mContext)) {
						publishProgress(mContext.getResources().getString(
								R.string.network_is_not_good));
					}else if (isExitfalg && !NetworkUtil.isAvailable(mContext)){
						publishProgress(mContext.getResources().getString(
								R.string.network_is_unavailable));
					}
				}
			} else {
				publishProgress(mContext.getResources().getString(
						R.string.sdcard_no_exit));
			}
			// Set on every path, failures included, so it marks that the attempt ended, not that
			// data was stored.
			isDataAlready = true;
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// Only the first string is shown, and each publishProgress call here passes exactly
			// one.
			String text = values[0];
			if (text != null) {
				ToastUtil.showToast(mContext, text, true);
			}
		}

	}

	@Override
	public void onSuccess(EntranceAd entranceAd) {
		if (entranceAd == null) {
			isFinish = true;
		} else {
			String btime = entranceAd.getBtime();
			String etime = entranceAd.getEtime();
			// Both bounds use the pattern yyyy-MM-dd HH:mm:ss in the default time zone and are
			// compared with System.currentTimeMillis().
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			long lb = 0;
			long le = 0;
			try {
				lb = sdf.parse(btime).getTime();
				le = sdf.parse(etime).getTime();
			} catch (ParseException e) {
				YokaLog.d(TAG, "解析广告时间出错");
			}
			long lc = System.currentTimeMillis();
			String phourl = entranceAd.getPhourl();
			// The local name is the part of phourl after its last slash, so img/ad/b.jpg gives
			// Directory.ENTRANCE_AD plus b.jpg. With no slash, lastIndexOf gives -1 and the whole
			// string is used.
			String localFilePath = Directory.ENTRANCE_AD
					+ phourl.substring(phourl.lastIndexOf("/") + 1,
							phourl.length());
			File file = new File(localFilePath);
			// Both window bounds are inclusive, and the image must already exist locally for the
			// ad to be kept.
			if (lc >= lb && lc <= le && file.exists()) {
				this.entranceAd = entranceAd;
				isFinish = true;
			} else {
				isFinish = true;
			}

		}
	}

	@Override
	public void onFail() {
		// A failed fetch leaves entranceAd null, so the end of the animation opens
		// EntranceAdActivity without an ad.
		isFinish = true;
	}

}
