/*
 * Loads the ad list for one ad platform in a background AsyncTask and reports it to a listener on
 * the main thread. ADTask posts device and user identifiers to the advertisement endpoint, parses
 * the JSON reply and keeps only entries whose operator ID matches the requested platform.
 * setOnLoadListener must be called before openAdvertisement, because onPostExecute calls the
 * listener without a null check. Closing delegates to AdvertAuxiliaryUtil, so it closes every
 * popup tracked there, not only ones from this instance.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.calnelor.magazine.constants.InterfaceType;
import com.calnelor.magazine.entities.Advertisement;
import com.calnelor.magazine.entities.DeviceInfo;
import com.calnelor.magazine.network.Network;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告功能工具类
 * 
 * 
 */
public class AdvertisementUtil {

	private static final String TAG = "AdvertisementUtil";
	private Context context;
	private ArrayList<Advertisement> advertisementsList;
	private static final String STATUS = "status";
	private static final String CUSTOMERID = "customerID";
	private static final String USERID = "userID";
	private static final String RESOLUTION = "resolution";
	/**
	 * Written by each task from its parameter and read during parsing to filter entries.
	 */
	private String adPlatform;
	private OnLoadListener onLoadListener;

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	public AdvertisementUtil(Context context) {
		this.context = context;
	}

	public void openAdvertisement(String adPlatform) {
		new ADTask().execute(adPlatform);
	}

	public void closeAdvertisement() {
		AdvertAuxiliaryUtil.dismissAllAdvert();
	}

	public interface OnLoadListener {
		public void onLoadComplete(ArrayList<Advertisement> advertisementsList);

		public void onLoadFail();
	}

	private class ADTask extends AsyncTask<String, Void, ArrayList<Advertisement>> {

		@Override
		protected ArrayList<Advertisement> doInBackground(String... params) {
			String responseStr = null;
			adPlatform = params[0];
			ArrayList<Advertisement> result = null;

			HashMap<String, String> parameters = new HashMap<String, String>();
			// 获取用户唯一标识UUID
			SharedPreferences sp = context.getSharedPreferences("YOKA_SP", Context.MODE_PRIVATE);
			// uuid is null when none was stored, and it is then sent as the userID value as is.
			String uuid = sp.getString("uuid", null);
			DeviceInfo deviceInfo = DeviceInfoUtil.getDeviceInfo(context);
			parameters.put(STATUS, "OnlineAdvertise4Android");
			parameters.put(CUSTOMERID, "830");
			parameters.put(USERID, uuid);
			// Sent as height*width, e.g. a 1080x1920 portrait screen gives 1920*1080.
			parameters.put(RESOLUTION, deviceInfo.getScreenHeight() + "*" + deviceInfo.getScreenWidth());

			responseStr = Network.getInstance().requestByPostMethod(context, parameters, null, InterfaceType.ADVERTISEMENT);

			YokaLog.d(TAG, "请求广告返回------>" + responseStr);

			if (StringUtils.isNotBlank(responseStr)) {
				try {
					JSONObject responseJson = new JSONObject(responseStr);
					int state = responseJson.getInt("State");

					// Only State 1 yields a list; any other state logs the server's Message and
					// leaves result null.
					if (state == 1) {
						advertisementsList = new ArrayList<Advertisement>();

						JSONArray listJsonArray = responseJson.getJSONArray("List");
						for (int i = 0; i < listJsonArray.length(); i++) {
							JSONObject advertiseObject = listJsonArray.getJSONObject(i);
							YokaLog.d(TAG, "↓↓↓↓↓↓广告返回数据列表↓↓↓↓↓↓");
							int advertiseID = advertiseObject.getInt("AdvertiseID");
							YokaLog.d(TAG, "advertiseID-----> " + advertiseID);
							// getString throws on any missing field, which aborts the whole loop;
							// since result is assigned only after the loop, one incomplete entry
							// makes the whole load fail.
							String positionX = advertiseObject.getString("PositionX");
							YokaLog.d(TAG, "positionX----->   " + positionX);
							String positionY = advertiseObject.getString("PositionY");
							YokaLog.d(TAG, "positionY----->   " + positionY);
							String width = advertiseObject.getString("Width");
							YokaLog.d(TAG, "width----->       " + width);
							String height = advertiseObject.getString("Height");
							YokaLog.d(TAG, "height----->      " + height);
							String continueTime = advertiseObject.getString("ContinueTime");
							YokaLog.d(TAG, "continueTime----->" + continueTime);
							String delayTime = advertiseObject.getString("DelayTime");
							YokaLog.d(TAG, "delayTime----->   " + delayTime);
							String isControl = advertiseObject.getString("IsControl");
							YokaLog.d(TAG, "isControl----->   " + isControl);
							String url = advertiseObject.getString("Url");
							YokaLog.d(TAG, "url----->         " + url);
							String operatorID = advertiseObject.getString("AdvertisingOperatorID");
							YokaLog.d(TAG, "operatorID----->  " + operatorID);
							YokaLog.d(TAG, "↑↑↑↑↑↑广告返回数据列表↑↑↑↑↑↑");
							// Entries from other operators are dropped, so a successful reply can
							// still produce an empty list.
							if (operatorID.equals(adPlatform)) {
								Advertisement advertisement = new Advertisement();
								advertisement.setAdvertiseID(advertiseID);
								advertisement.setPositionX(positionX);
								advertisement.setPositionY(positionY);
								advertisement.setWidth(width);
								advertisement.setHeight(height);
								advertisement.setContinueTime(continueTime);
								advertisement.setDelayTime(delayTime);
								advertisement.setIsControl(isControl);
								advertisement.setUrl(url);
								advertisement.setOperatorID(operatorID);
								advertisementsList.add(advertisement);
							}
						}
						result = advertisementsList;
					} else {
						String message = responseJson.getString("Message");
						YokaLog.d(TAG, "服务器未成功返回广告数据返回json中的Message------>" + message);
					}

				} catch (JSONException e) {
					YokaLog.d(TAG, "解析广告接口回传数据失败------>" + e.getMessage());

				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<Advertisement> result) {
			super.onPostExecute(result);
			// A null result (no reply, a State other than 1, a parse error) and an empty filtered
			// list both count as failure.
			if (result != null && result.size() > 0) {
				onLoadListener.onLoadComplete(result);
			} else {
				onLoadListener.onLoadFail();
			}
		}

	}

}
