/*
 * Shows web ads in popup windows, each holding a WebView, and keys them by URL in a shared static
 * map so later calls can close one or all of them. A static Handler delays showing and schedules
 * auto-closing: delayed requests are packed into AdvertBeans and posted, and its messages call
 * back into the show and dismiss methods. Links opened inside an ad are inspected: query
 * parameters can open a further timed ad or close the current one, video links go to an outside
 * activity, and other links load in the same WebView.
 */
package com.calnelor.magazine.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.calnelor.magazine.R;
import com.calnelor.magazine.application.MagazineApplication;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

/***
 * 广告显示的辅助工具类，加载show http://... 方法显示广告图片，dismiss http://... 方法取消广告
 * 
 */
public class AdvertAuxiliaryUtil {

	private static final String TAG = "AdvertAuxiliaryUtil";

	/**
	 * Overwritten by every showAdvertContent call; the WebView listeners start activities from it,
	 * so they use the context of the latest call, not necessarily the one that built their popup.
	 */
	private static Context pubContext;

	private static final int DELAY_SHOW_ADVERT = 0x0100;// 延迟显示广告
	private static final int ADVERT_CONTINUE_TIME = 0x0110;// 广告展示周期

	/** 以url为key，保存所有当前再展示的广告（PopupWindow） **/
	private static HashMap<String, PopupWindow> cacheMap = new HashMap<String, PopupWindow>();

	private static MagazineApplication app;

	/**
	 * 在弹窗中用WebView展示指定url的广告
	 */
	public static void showAdvertContent(final Context context, int width, int height, int xoff, int yoff, String url, boolean hasFocus) {
		pubContext = context;

		// Returns with nothing shown or cached when the URL is malformed or no network is
		// available.
		if (!URLUtil.isValidUrl(url) || !NetworkUtil.isAvailable(context)) {
			return;
		}

		final String mainUrl = url;
		View contentView = LayoutInflater.from(context).inflate(R.layout.layout_advert_webview, null);
		// 获得WebView对象
		final ProgressBar progressBar = (ProgressBar) contentView.findViewById(R.id.advert_progressBar);
		final WebView webView = (WebView) contentView.findViewById(R.id.advert_webView);
		webView.requestFocus();
		webView.setDownloadListener(new MyWebViewDownLoadListener());
		// 获得焦点
		webView.requestFocusFromTouch();
		webView.setBackgroundColor(0);
		// 使能JavaScript
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// 创建弹窗对象并显示到页面
		PopupWindow popWindow = new PopupWindow(contentView, width, height, hasFocus);
		popWindow.setAnimationStyle(android.R.style.Animation_Activity);
		popWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		app = (MagazineApplication) context.getApplicationContext();
		// The popup is displayed only while the application's map marks this context as true;
		// otherwise it is still cached and its page still loads, just not shown.
		if (app.getContextMap().get(pubContext)) {
			popWindow.showAtLocation(contentView, Gravity.NO_GRAVITY, xoff, yoff);
		}

		// 先取消指定广告，再重新展示一遍（可选）
		dismissAdvert(url);
		// The dismissAdvert call just above closes a popup left from an earlier call for the same
		// URL before this one takes its place in the map; with none there it only logs a warning.
		cacheMap.put(url, popWindow);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView webView, int progress) {
				super.onProgressChanged(webView, progress);
				if (progress == 100) {
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
				super.onReceivedError(webView, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				// Every branch returns true, so the WebView never navigates on its own; ordinary
				// links are loaded explicitly at the end.
				YokaLog.d(TAG, "Web view jump to -> " + url);
				// A URL without '?' makes paramsGroup[1] throw, and a non-numeric value makes
				// parseInt throw; both are caught below and the URL is then simply loaded in this
				// WebView.
				try {
					// 解析url参数：width、height、x、y、delaytime、continuetime、action
					String[] paramsGroup = url.split("[?]");
					String[] greatSplit = paramsGroup[1].split("&");
					HashMap<String, String> hm = new HashMap<String, String>();
					for (String oneMember : greatSplit) {
						String[] secondarySplit = oneMember.split("=");
						// Pairs without '=' or with an empty value are skipped, so such parameters
						// count as missing.
						if (secondarySplit.length > 1) {
							hm.put(secondarySplit[0], secondarySplit[1]);
						}

					}

					String widthStr = hm.get("width");
					String heightStr = hm.get("height");
					String xStr = hm.get("x");
					String yStr = hm.get("y");
					String delayTimeStr = hm.get("delaytime");
					String continueTimeStr = hm.get("continuetime");

					String actionStr = hm.get("action");
					boolean advertIsClose = false;
					if (StringUtils.isNotEmpty(actionStr)) {
						if ("close".equalsIgnoreCase(actionStr)) {
							advertIsClose = true;
						}
					}

					// The video is opened by an outside activity, and the WebView does not load it
					// as well.
					if (url.endsWith(".mp4") || url.endsWith("some other supported type")) {

						// Reached only when the URL had a query string; the new-task flag is
						// needed because pubContext need not be an Activity.
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setData(Uri.parse(url));
						pubContext.startActivity(i);
						return true;
					}

					// All six placement and timing parameters must be present. Times are seconds
					// turned into milliseconds, e.g. delaytime=2&continuetime=5 shows the linked
					// ad, keyed by this full URL, after 2000 ms and closes it at 7000 ms; with
					// action=close the current ad (mainUrl) is closed at once as well.
					if (StringUtils.isNotEmpty(widthStr) && StringUtils.isNotEmpty(heightStr) && StringUtils.isNotEmpty(xStr) && StringUtils.isNotEmpty(yStr) && StringUtils.isNotEmpty(delayTimeStr) && StringUtils.isNotEmpty(continueTimeStr)) {
						showDelayAdvertAndCycle(Integer.parseInt(delayTimeStr) * 1000, Integer.parseInt(continueTimeStr) * 1000, context, Integer.parseInt(widthStr), Integer.parseInt(heightStr), Integer.parseInt(xStr), Integer.parseInt(yStr), url, true);

						if (advertIsClose) {
							dismissAdvert(mainUrl);
						}
						return true;// 加了return true；就阻止了默认行为了
					} else if (advertIsClose) {
						// action=close alone closes the current ad without opening another.
						dismissAdvert(mainUrl);
						return true;// 加了return true；就阻止了默认行为了
					}
				} catch (Exception e) {
					YokaLog.e(TAG, e.toString());
				}
				// 否则使用WebView加载该url
				webView.loadUrl(url);
				// Reached for ordinary links and after any parse failure; the bar stays visible
				// until the page reports 100 percent.
				progressBar.setVisibility(View.VISIBLE);
				return true;
			}
		});
		// Downloads are handed to an outside viewer via ACTION_VIEW; any video/ MIME type is sent
		// as video/mp4, and a missing handler is only logged.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				YokaLog.d(TAG, "url------>" + url);
				YokaLog.d(TAG, "mimetype------>" + mimetype);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					if (StringUtils.containsIgnoreCase(mimetype, "video/")) {
						intent.setDataAndType(Uri.parse(url), "video/mp4");
						YokaLog.d(TAG, "setDownloadListener------>当前是视频媒体文件");
					}
					pubContext.startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					YokaLog.d(TAG, "Couldn't find activity to view mimetype: " + mimetype);
					ex.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		// 加载广告url
		webView.loadUrl(url);
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * 关闭指定广告
	 */
	public static void dismissAdvert(String urlKey) {
		// An unknown key only logs a warning, so closing twice or closing an ad never shown
		// changes nothing.
		if (cacheMap.containsKey(urlKey)) {
			cacheMap.get(urlKey).dismiss();
			cacheMap.remove(urlKey);
		} else {
			YokaLog.w(TAG, "dismiss failure! cause: the current advertising does not exist");
		}

	}

	/**
	 * 关闭所有广告
	 */
	public static void dismissAllAdvert() {
		Iterator<String> iter = cacheMap.keySet().iterator();
		while (iter.hasNext()) {
			String urlKey = iter.next();
			cacheMap.get(urlKey).dismiss();
		}
		// Cleared after the loop instead of removing entries inside it, which would break the
		// keySet iteration.
		cacheMap.clear();
	}

	/**
	 * 延迟显示广告
	 * 
	 * @param delayMillis
	 *            毫秒值
	 */
	public static void showDelayAdvert(int delayMillis, Context context, int width, int height, int xoff, int yoff, String url, boolean hasFocus) {

		// The arguments are bundled into one object because a Message carries a single obj; the
		// show runs later on the Handler's thread.
		AdvertBeans advertBeans = new AdvertBeans();
		advertBeans.context = context;
		advertBeans.width = width;
		advertBeans.height = height;
		advertBeans.xoff = xoff;
		advertBeans.yoff = yoff;
		advertBeans.url = url;
		advertBeans.hasFocus = hasFocus;

		Message msg = new Message();
		msg.what = DELAY_SHOW_ADVERT;
		msg.obj = advertBeans;
		handler.sendMessageDelayed(msg, delayMillis);
	}

	/**
	 * 延迟展示，在周期结束时自动关闭
	 */
	public static void showDelayAdvertAndCycle(int delayMillis, int continueMillis, Context context, int width, int height, int xoff, int yoff, String url, boolean hasFocus) {
		// A non-positive continue time means the ad is never closed automatically.
		if (continueMillis <= 0) {
			showDelayAdvert(delayMillis, context, width, height, xoff, yoff, url, hasFocus);
		} else {
			// The close delay is counted from now, so it includes the show delay, e.g. 3000 +
			// 10000 closes at 13000 ms, leaving the ad up for 10 s.
			int cycleMillis = delayMillis + continueMillis;
			showDelayAdvert(delayMillis, context, width, height, xoff, yoff, url, hasFocus);
			setAdvertContinueTime(cycleMillis, url);
		}
	}

	/**
	 * When the delay ends, closes whatever popup is then cached under this URL, including one from
	 * a later show of the same URL.
	 */
	public static void setAdvertContinueTime(int continueMillis, String url) {
		Message msg = new Message();
		msg.what = ADVERT_CONTINUE_TIME;
		msg.obj = url;
		handler.sendMessageDelayed(msg, continueMillis);
	}

	/**
	 * Carries the showAdvertContent arguments from showDelayAdvert to the Handler.
	 */
	private static class AdvertBeans implements Serializable {
		private static final long serialVersionUID = -5722105583919457908L;
		Context context;
		int width;
		int height;
		int xoff;
		int yoff;
		String url;
		boolean hasFocus;
	}

	/**
	 * 处理延迟显示和定时关闭广告的消息
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// new Handler() binds to the Looper of the thread that first initializes this class,
			// so both cases run there; a show message re-enters showAdvertContent with the stored
			// arguments.
			switch (msg.what) {
			case DELAY_SHOW_ADVERT:
				AdvertBeans ab = (AdvertBeans) msg.obj;
				showAdvertContent(ab.context, ab.width, ab.height, ab.xoff, ab.yoff, ab.url, ab.hasFocus);
				break;
			case ADVERT_CONTINUE_TIME:
				String urlKey = (String) msg.obj;
				dismissAdvert(urlKey);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * 为Web中的Download功能接入第三方应用，本类提供了打开系统浏览器的功能。
	 * 
	 * WebView调用系统API 相关功能处理
	 * 
	 */
	private static class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			pubContext.startActivity(intent);
		}
	}
}
