/*
 * Fetches the entrance-ad list in the background, stores its show time and timeout in the YOKA_SP
 * preferences, downloads each ad image not yet on disk and picks one ad to return. The picked ad
 * is handed to OnFetchAdListener on the main thread; the result is null on an empty reply, a
 * timed-out reply, a non-zero code or a malformed reply.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.constants.InterfaceType;
import com.calnelor.magazine.entities.Adurl;
import com.calnelor.magazine.entities.EntranceAd;
import com.calnelor.magazine.network.Network;

import java.io.File;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 抓取广告
 * 
 * 
 */
public class FetchEntranceAd extends AsyncTask<Void, Void, EntranceAd> {

	private static final String TAG = "FetchEntranceAd";

	private Context context;

	/**
	 * Candidate queues rebuilt for each successful reply: one holds ptype 1 or 3, the other ptype
	 * 2.
	 */
	private LinkedList<EntranceAd> _1_3List;
	private LinkedList<EntranceAd> _2List;

	private OnFetchAdListener onFetchAdListener;

	public FetchEntranceAd(Context context) {
		this.context = context;
	}

	@Override
	protected EntranceAd doInBackground(Void... params) {
		EntranceAd returnAd = null;
		String responseStr = Network.getInstance().requestByPostMethod(context,
				null, null, InterfaceType.FETCH_ENTRANCE_AD);
		try {
			if (StringUtils.isNotBlank(responseStr)) {
				// The literal reply sockettimeout counts as a failure and is never parsed.
				if (!responseStr.equalsIgnoreCase("sockettimeout")) {
					JSONObject responseJsonObject = new JSONObject(responseStr);
					JSONObject stateObject = responseJsonObject
							.getJSONObject("State");
					int code = stateObject.getInt("Code");
					// Only code 0 is processed; any other code leaves returnAd null, which
					// onPostExecute reports through onFail.
					if (code == 0) {
						JSONObject contentsObject = responseJsonObject
								.getJSONObject("Contents");
						// getString throws JSONException when showTime or timeout is missing,
						// which ends the parse with a null result before the preferences are
						// written.
						String showTime = contentsObject.getString("showTime");
						String timeout = contentsObject.getString("timeout");
						SharedPreferences sharedPreferences = context
								.getSharedPreferences("YOKA_SP",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("entrance_ad_show_time", showTime);
						editor.putString("entrance_ad_timeout", timeout);
						editor.commit();

						_1_3List = new LinkedList<EntranceAd>();
						_2List = new LinkedList<EntranceAd>();

						JSONArray dataArray = contentsObject
								.getJSONArray("Data");
						JSONObject dataObject = null;
						for (int i = 0; i < dataArray.length(); i++) {
							dataObject = dataArray.getJSONObject(i);
							// Optional fields use optString with a null default, so a missing key
							// gives null instead of throwing; adurl stays null when the item has
							// no adurl object.
							String id = dataObject.optString("id", null);
							String phourl = dataObject.optString("phourl",
									null);

							JSONObject aduObject = dataObject
									.optJSONObject("adurl");
							Adurl adurl = null;
							if (aduObject != null) {
								String showurl = aduObject.optString("showurl",
										null);
								String clickurl = aduObject.optString(
										"clickurl", null);
								adurl = new Adurl();
								adurl.setShowUrl(showurl);
								adurl.setClickUrl(clickurl);
							}
							String ptype = dataObject.optString("ptype", null);
							String etime = dataObject.optString("etime", null);
							String btime = dataObject.optString("btime", null);
							String linkurl = dataObject.optString("linkurl",
									null);
							EntranceAd entranceAd = new EntranceAd();
							entranceAd.setId(id);
							entranceAd.setPhourl(phourl);
							entranceAd.setAdurl(adurl);
							entranceAd.setPtype(ptype);
							entranceAd.setEtime(etime);
							entranceAd.setBtime(btime);
							entranceAd.setLinkurl(linkurl);

							// 创建用来存放下载广告图片的文件夹
							File entranceAdDir = new File(Directory.ENTRANCE_AD);
							// The ad folder is made before any download so the image files can be
							// written; the check repeats for each item.
							if (!entranceAdDir.exists()) {
								entranceAdDir.mkdirs();
							}

							// Items without a phourl are neither downloaded nor considered for
							// returnAd.
							if (phourl != null) {
								// The single | evaluates both comparisons; either match queues the
								// ad as a preferred candidate.
								if (ptype.equalsIgnoreCase("1")
										| ptype.equalsIgnoreCase("3")) {
									// addFirst followed by getLast returns the earliest matching
									// item in Data. Type 2 is chosen only while no type 1 or 3
									// item exists; other types are never chosen. Every item with a
									// phourl has its image downloaded, not only the one returned.
									_1_3List.addFirst(entranceAd);
								}
								if (ptype.equalsIgnoreCase("2")) {
									_2List.addFirst(entranceAd);
								}
								if (_1_3List != null && _1_3List.size() > 0) {
									returnAd = _1_3List.getLast();

									downloadImage(phourl);
								} else {
									// peekLast gives null when no type 2 ad has been queued, which
									// leaves the result null.
									returnAd = _2List.peekLast();
									
									downloadImage(phourl);
								}
							}
						}
					}
				}
			}

		} catch (JSONException e) {
			// A malformed reply drops any ad already picked from earlier items.
			YokaLog.d(TAG, "解析抓取广告信息时出错------>" + e.getMessage());
			returnAd = null;
		}
		return returnAd;
	}

	@Override
	protected void onPostExecute(EntranceAd result) {
		super.onPostExecute(result);
		// The listener is called without a null check, so setOnFetchAdListener must run before the
		// task finishes.
		if (result != null) {
			onFetchAdListener.onSuccess(result);
		} else {
			onFetchAdListener.onFail();
		}
	}

	/**
	 * Saves the image under ENTRANCE_AD, named by the URL's last path segment: for example,
	 * .../ads/a1.jpg becomes ENTRANCE_AD + a1.jpg, and a URL with no / keeps its full text. An
	 * existing file is reused, so a changed image under the same name is not fetched again.
	 */
	public void downloadImage(String url) {
		// 下载ad图片
		String localFileName = Directory.ENTRANCE_AD
				+ url.substring(url.lastIndexOf("/") + 1, url.length());

		// 如果广告图片已经存在，则不下载
		File localFile = new File(localFileName);
		if (!localFile.exists()) {
			DownloadUtil.downloadImage(context, url, localFileName);
		}
	}

	public void setOnFetchAdListener(OnFetchAdListener onFetchAdListener) {
		this.onFetchAdListener = onFetchAdListener;
	}

	public interface OnFetchAdListener {
		public void onSuccess(EntranceAd entranceAd);

		public void onFail();
	}
}
