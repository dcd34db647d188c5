/*
 * Shows a day's news images one at a time in a launcher widget, with arrows to step through them
 * and a tap on the image to open that news item. onLoad starts a thread that builds the image url
 * list, along with matching news ids, and then posts message 1, which shows the first image.
 * showBitmap shows a cached bitmap at once, or downloads it on another thread. That thread stores
 * the bitmap in the shared synchronized cache and posts message 2 with the url, or posts message 4
 * on failure. The field count is the shared index into the url and id lists: the arrows move it
 * and the tap reads it.
 */
package com.calnelor.magazine.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.android.pandahome.widget.listener.PandaWidgetListener;
import com.calnelor.magazine.R;
import com.calnelor.magazine.activities.DailyNewsActivity;
import com.calnelor.magazine.entities.DailyNews;
import com.calnelor.magazine.entities.OtherDailyNews;
import com.calnelor.magazine.utils.BitmapUtil;
import com.calnelor.magazine.utils.DailyNewsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Widget91LinearLayout4x2 extends LinearLayout implements
		PandaWidgetListener, View.OnClickListener, Handler.Callback {
	private final String TAG = "Widget91LinearLayout4x2";
	private Context mContext;
	private ImageView centerImg;
	private ImageView launcher_widget_left_bt;
	private ImageView launcher_widget_right_bt;
	private TextView showText;

	private ArrayList<BitmapDrawable> mDrawableList;
	private static final String resiveramTestUrl = "http://203.0.113.10:8082/resiveram.jpg?imageurl=";
	private static final String resiveramOnlineUrl = "http://img.cdn.example/a.jpg?imageurl=";
	/**
	 * The url last chosen by showBitmap; a finished download is shown only while its url still
	 * equals this one.
	 */
	private String url;
	/**
	 * Index of the image on show, used for both the url list and the id list; the arrows keep it
	 * between 0 and the last index.
	 */
	private int count;
	private List<Bitmap> mImageList = new ArrayList<Bitmap>();
	private ArrayList<Integer> newsIdList = new ArrayList<Integer>();
	private ArrayList<String> mDailyNewsDate = new ArrayList<String>();
	private String currentDate;
	/**
	 * Maps each image url to its bitmap; synchronized because download threads write to it while
	 * the Handler side reads it.
	 */
	private Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private int widgetId;
	/**
	 * Built with this view as its callback, so handleMessage receives the messages on the looper
	 * of the thread that creates the view.
	 */
	private Handler mHandler = new Handler(this);
	/**
	 * Set by the loader thread and read by the arrows and by message 1; stays null until a load
	 * finds news.
	 */
	private ArrayList<String> mImgUrlList = null;

	public Widget91LinearLayout4x2(Context context) {
		super(context);
		mContext = context;
	}

	public Widget91LinearLayout4x2(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

	}

	/**
	 * Runs once the children exist; the layout must hold all three ids, or setOnClickListener
	 * throws. Every click is routed to onClick.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		launcher_widget_left_bt = (ImageView) this
				.findViewById(R.id.launcher_widget_left_bt);
		launcher_widget_right_bt = (ImageView) this
				.findViewById(R.id.launcher_widget_right_bt);
		centerImg = (ImageView) this
				.findViewById(R.id.launcher_widget_image);
		centerImg.setOnClickListener(this);

		launcher_widget_left_bt.setOnClickListener(this);
		launcher_widget_right_bt.setOnClickListener(this);
	}

	/**
	 * Keeps the widget id for the intent sent on a tap, then starts the load.
	 */
	@Override
	public void onLoad(int widgetId) {
		this.widgetId = widgetId;
		reqestData();
	}

	/**
	 * Message 1 is posted only for a non-empty list, so when there is no news nothing is shown and
	 * no toast appears.
	 */
	private void reqestData() {
		new Thread() {
			@Override
			public void run() {
				mImgUrlList = getImageData();
				if (mImgUrlList != null && mImgUrlList.size() > 0) {
					mHandler.sendEmptyMessage(1);
				}
			};
		}.start();
	}

	/**
	 * Resets the position and empties the bitmap cache; the url and id lists are left as they are.
	 */
	@Override
	public void onDestory(int widgetId) {
		count = 0;
		bitmapCache.clear();
	}

	public static String getStringDate() {
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return formatter.format(currentTime);
	}

	/**
	 * Runs on message 1; with no connected network it shows a toast and leaves the image empty.
	 */
	private void setViewImg(ArrayList<String> imgList, int count) {
		if (isNetworkAvailable(mContext) && imgList != null && imgList.size() > 0) {
			// Always starts from position 0, whatever count is passed, and so do the arrows and the
			// click.
			this.count = 0;
			showBitmap(imgList, 0);
		} else {
			Toast.makeText(mContext, "没有可用的网络", Toast.LENGTH_SHORT).show();
		}
	}

	private void setImageBitmap(Map<String, Bitmap> bitmapHashMap, String url) {
		// A download for an image the arrows have left is kept in the cache but not shown.
		if (!bitmapHashMap.containsKey(url) || !url.equals(this.url)) {
			return;
		}
		Bitmap bitmap = bitmapHashMap.get(url);
		if (bitmap != null) {
			centerImg.setImageBitmap(bitmap);
		} else {
			// Drops a null entry so the next showBitmap for this url downloads it again.
			bitmapHashMap.remove(url);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.launcher_widget_image:
			if (!isFastClick()) {
				setImageIntent(mContext);
			}
			break;
		// Steps back one image; at position 0 it only shows a toast saying this is the first
		// image.
		case R.id.launcher_widget_left_bt:
			if (count > 0) {
				count--;
				showBitmap(mImgUrlList, count);
				break;
			}
			if (count <= 0) {
				count = 0;
				// set image is first.
				Toast.makeText(mContext, "已是第一张", Toast.LENGTH_SHORT).show();

			}
			break;
		case R.id.launcher_widget_right_bt:
			if (mImgUrlList != null && mImgUrlList.size() > 0) {
				if (count < mImgUrlList.size() - 1) {
					count++;
					showBitmap(mImgUrlList, count);
				}
				// Checked after the step, so reaching the last image also shows the toast: with 3
				// urls and count 1, a tap moves to 2, shows it and says it is the last.
				if (count >= mImgUrlList.size() - 1) {
					count = mImgUrlList.size() - 1;
					// set image is last.
					Toast.makeText(mContext, "已是最后一张", Toast.LENGTH_SHORT).show();
				}

			} else {
				// No url list means the load has found nothing, so a toast about poor network is
				// shown instead.
				Toast.makeText(mContext, "网络质量不好", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Used as the date extra sent on a tap, so the activity gets the time of the tap rather than
	 * the news item's own date.
	 */
	private String getCurrentDate() {
		// 指定一个日期格式。
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// 取当前时间
		Date curDate = new Date(System.currentTimeMillis());
		// 然后将格式化对象作用在一个date对象。
		return formatter.format(curDate);
	}

	/**
	 * Collects the image urls of the current day's daily news.
	 * @return
	 */
	public ArrayList<String> getImageData() {
		// The day's main news comes first and the others follow in list order. The id, url and
		// date lists are filled side by side, so before dedup entry i of each list belongs to the
		// same news item.
		DailyNews mDailyNews = DailyNewsUtil
				.getDailyNewsOfCurrentDay(mContext);
		if (mDailyNews != null) {
			ArrayList<String> imgUrlList = new ArrayList<String>();
			// These lists are fields, so they are cleared here to keep a reload from appending to
			// the previous load.
			newsIdList.clear();
			mDailyNewsDate.clear();
			newsIdList.add(mDailyNews.getId());
			imgUrlList.add(mDailyNews.getImage());
			mDailyNewsDate.add(mDailyNews.getListDate());
			ArrayList<OtherDailyNews> otherDailyNewsList = mDailyNews
					.getOtherDailyNewsList();
			Log.d(TAG, "getImageData() after otherDailyNewsList.urls is " + otherDailyNewsList.toString());
			for (OtherDailyNews otherDailyNews : otherDailyNewsList) {
				newsIdList.add(otherDailyNews.getId());
				imgUrlList.add(otherDailyNews.getImage());
				mDailyNewsDate.add(otherDailyNews.getDate());
			}
			removeRepeatUrl(imgUrlList);
			return imgUrlList;
		}
		// Null when the day has no news; reqestData then posts nothing.
		return null;
	}

	/**
	 * Removes later repeats of a url, keeping the first, and removes the id at the same index so
	 * ids still match urls. With urls a,b,a,c,b and ids 1 to 5, i=0 drops the a at index 2, giving
	 * a,b,c,b and 1,2,4,5; i=1 then drops the last b, giving a,b,c and 1,2,4.
	 */
	private void removeRepeatUrl(ArrayList<String> imgUrlList) {
		if (imgUrlList.size() > 1 && newsIdList.size() > 1) {
			for (int i = 0; i < imgUrlList.size() - 1; i++) {
				// j walks down from the end so that a removal does not shift the indexes still to
				// be checked in this pass.
				for (int j = imgUrlList.size() - 1; j > i; j--) {
					if (imgUrlList.get(j).equals(imgUrlList.get(i))
							&& j < imgUrlList.size()) {
						imgUrlList.remove(j);
						newsIdList.remove(j);
					}
				}
			}
		}
	}

	/**
	 * Same first-occurrence dedup as removeRepeatUrl, but on ids alone: ids 7,8,7 become 7,8.
	 */
	private void removeRepeatID(ArrayList<Integer> newsIdList) {
		if (newsIdList.size() > 1) {
			for (int i = 0; i < newsIdList.size() - 1; i++) {
				for (int j = newsIdList.size() - 1; j > i; j--) {
					if (newsIdList.get(j).equals(newsIdList.get(i))
							&& j < newsIdList.size()) {
						newsIdList.remove(j);
					}
				}
			}
		}
	}

	/**
	 * Empty input or an out-of-range position returns before anything changes; a blank url returns
	 * only after the url field has been set.
	 */
	public void showBitmap(ArrayList<String> imgList, int imgPostion) {
		if (imgList != null && imgList.size() > 0) {
			if(imgPostion < imgList.size()) {
				url = imgList.get(imgPostion);
			}else {
				return;
			}
		} else {
			return;
		}
		
		if (!checkStr(url)) {
			return;
		}

		Log.d(TAG, "showBitmap() url is " + url);
		// A cache hit shows the bitmap at once, with no message.
		if (hasCacheBitmap(url)) {
			centerImg.setImageBitmap(bitmapCache.get(url));
		} else {
			Log.d(TAG,
					"下载图片地址：http://img.cdn.example/a.jpg?imageurl=" + url
							+ "&ram=" + 300);
			// The thread keeps the url of this step, as the arrows change the field meanwhile.
			final String url = this.url;
			new Thread() {
				public void run() {
					Bitmap bitmap = BitmapUtil.downloadBitmap(resiveramOnlineUrl
							+ url + "&ram=" + 300);
					// If another thread has already cached this url, the new bitmap is dropped and
					// no message is sent.
					if (bitmap != null && !bitmapCache.containsKey(url)) {
						bitmapCache.put(url, bitmap);
						Message msg = new Message();
						msg.what = 2;
						msg.obj = url;
						mHandler.sendMessage(msg);
					} else if (bitmap == null) {
						mHandler.sendEmptyMessage(4);
					}

				};
			}.start();
		}
	}

	/**
	 * 检查该url的bitmap是否有缓存
	 * 
	 * @param url
	 * @return
	 */
	private boolean hasCacheBitmap(String url) {
		// True only for a stored non-null bitmap, so a null entry leads to a new download.
		return bitmapCache.size() > 0 && bitmapCache.containsKey(url)
				&& bitmapCache.get(url) != null;
	}

	/**
	 * 点击图片跳转到每日报的接口
	 * @param context
	 */
	private void setImageIntent(Context context) {
		Log.d(TAG, "setImageIntent()==context is " + context + ",newsIdList.size() is " + newsIdList.size() + ",count is " + count );
		if (context == null) {
			return;
		}
		// When count equals the id list size there is no id at that index; this also covers an
		// empty list, where count is 0.
		if (newsIdList.size() == count) {
			return;
		}
		Log.d(TAG, "setImageIntent==count is " + count + ",id is " + newsIdList.get(count) +  ",date is " + getCurrentDate() + ",widgetId is " + widgetId);
		Intent intent = new Intent(context, DailyNewsActivity.class);
		intent.putExtra("DAILY_NEWS_ID", newsIdList.get(count));
		intent.putExtra("DAILY_NEWS_DATE", getCurrentDate());
		intent.putExtra("fromWidget", true);
		intent.putExtra("widgetId", widgetId);
		// Needed because the context may not be an Activity, and starting an activity from such a
		// context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * False for null, or for text that is empty after trimming.
	 */
	public boolean checkStr(String keywords) {
		if (keywords == null || "".equals(keywords)
				|| "".equals(keywords.trim())) {
			return false;
		}
		return true;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message 1 shows the first image after a load, message 2 carries a downloaded url in obj,
		// and message 4 reports a failed download.
		switch (msg.what) {
		case 1:
			setViewImg(mImgUrlList, count);
			break;
		case 2:
			String url = (String) msg.obj;
			setImageBitmap(bitmapCache,url);
			break;
		case 4:
			Toast.makeText(mContext, "下载图片失败", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
		// Returning false lets the Handler run its own handleMessage as well, as the
		// Handler.Callback contract defines.
		return false;
	}

	/**
	 * Starts at 0, so the first tap is always accepted.
	 */
	private long lastClickTime;

	public boolean isFastClick() {
		boolean isFast = false;
		long now = System.currentTimeMillis();
		// lastClickTime moves only on an accepted click, so every tap within 800 ms of the last accepted
		// one is ignored. With an accepted click at 0, a tap at 500 is ignored and a tap at 900 is
		// accepted.
		if ((now - lastClickTime) < 800) {
			isFast = true;
		} else {
			lastClickTime = now;
		}
		return isFast;
	}

	/**
	 * 检查当前网络是否可用
	 * 
	 * @param context
	 *            传入Activity的上下文
	 * @return true表示可用，false表示不可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		// True as soon as any listed network reports connected; a missing service or a null info
		// array gives false.
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
		} else {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * path is appended as is to the external storage root, or to the download cache folder when no
	 * card is mounted, so it should start with a slash: "/cache" gives root/cache. Missing folders
	 * are created.
	 */
	public static String getStoragePath(String path) {
		if (hasSdcard()) {
			File dir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			return dir.getPath();
		} else {
			File dir = new File(Environment.getDownloadCacheDirectory()
					.getAbsolutePath() + path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			return dir.getPath();
		}
	}

	public static String SaveBitmap(Bitmap bmp, String fileName,
			String cacheDir) {
		String filePath = null;
		String path = getStoragePath(cacheDir);
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		try {
			// filePath is set before the stream opens, so a failed write still returns the path
			// rather than null.
			filePath = file.getPath() + "/" + fileName;
			FileOutputStream out = new FileOutputStream(filePath);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();// 刷新，使之立即生效
			out.close();
			System.out.println("saveBmp is here");
		} catch (Exception e) {
			e.printStackTrace();

		}
		return filePath;
	}
}
