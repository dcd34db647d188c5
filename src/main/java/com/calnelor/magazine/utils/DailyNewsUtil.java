/*
 * Fetches daily news lists and detail records from the server through Network POST requests and
 * reads a JSON reply that must carry "State.Code" 0 before "Contents.Data" is parsed. The instance
 * methods use the stored Context and a slash-form date formatter, which shifts a date by one day
 * for the previous and next lookups. The static pair first asks the server for its time, then
 * requests that day's detail in dash form. The detail methods parse the first Data element and its
 * "list" array into a DailyNews holding OtherDailyNews items. Click tracking sends its POST from
 * an AsyncTask and only logs the result.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.calnelor.magazine.constants.InterfaceType;
import com.calnelor.magazine.entities.DailyNews;
import com.calnelor.magazine.entities.OtherDailyNews;
import com.calnelor.magazine.network.Network;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyNewsUtil {

	private static final String TAG = "DailyNewsUtil";

	/**
	 * Passed to every Network request made by the instance methods and by the click-tracking task.
	 */
	private Context context;


	/**
	 * Static so the static getDailyNewsOfCurrentDay can use it; its dash pattern differs from the
	 * slash pattern of the instance formatter below.
	 */
	private static SimpleDateFormat simpleDateFormat_widget = new SimpleDateFormat(
			"yyyy-MM-dd");

	/**
	 * Used only for the previous and next day arithmetic, so those date strings are sent in slash
	 * form.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"yyyy/MM/dd");

	// 请求每日资讯时HttpPost中一些key值
	private static final String QID = "qid";

	/**
	 * Sent only by getDailyNewsDetailInSameDay, together with QID and TIME.
	 */
	private static final String NID = "nid";

	private static final String TIME = "time";
	
	/**
	 * Used only as the parameter key of the click-tracking request.
	 */
	private static final String ID = "id";

	public DailyNewsUtil(Context context) {
		super();
		this.context = context;
	}

	/**
	 * 获取全部每日资讯的基本信息
	 * 
	 * @return 储存DailyNews的ArrayList，若服务器无返回数据则返回null
	 */
	public ArrayList<DailyNews> getAllDailyNews() {
		// Only a blank reply turns this into null. A non-zero Code returns it empty, and a
		// JSONException part way through the loop returns the entries already added.
		ArrayList<DailyNews> dailyNewsList = new ArrayList<DailyNews>();
		// No parameters are sent; the call returns the reply string, or a blank one when there is
		// no reply.
		String responseStr = Network.getInstance().requestByPostMethod(context,
				null, null, InterfaceType.GET_ALL_DAILY_NEWS);
		if (StringUtils.isNotBlank(responseStr)) {
			try {
				JSONObject responseJson = new JSONObject(responseStr);
				JSONObject stateJson = responseJson.getJSONObject("State");
				int code = stateJson.getInt("Code");
				if (code == 0) {
					JSONObject contentsJson = responseJson
							.getJSONObject("Contents");
					JSONArray dataJsonArray = contentsJson
							.getJSONArray("Data");
					// Each element must hold all five keys. A missing key or a wrong type throws
					// JSONException, which ends the loop early.
					for (int i = 0; i < dataJsonArray.length(); i++) {
						DailyNews dailyNews = new DailyNews();
						JSONObject dataJson = dataJsonArray.getJSONObject(i);
						dailyNews.setListDate(dataJson.getString("listdate"));
						dailyNews.setImages(dataJson.getString("images"));
						dailyNews.setImageHeight(dataJson
								.getString("imageheight"));
						dailyNews.setId(dataJson.getInt("id"));
						dailyNews.setImageWidth(dataJson.getString("imagewidth"));
						dailyNewsList.add(dailyNews);
					}
					return dailyNewsList;

				}
			} catch (JSONException e) {
				YokaLog.d(TAG, "\u89e3\u6790\u83b7\u53d6\u5168\u90e8\u4e03\u5929\u6bcf\u65e5\u8d44\u8baf\u4fe1\u606f\u65f6\u51fa\u9519------>"
						+ e.getMessage());
			}
		} else {
			// A null result tells the caller there was no reply, as opposed to an empty or partial
			// list.
			dailyNewsList = null;
		}
		return dailyNewsList;
	}

	/**
	 * 点击某个每日资讯后获取该资讯的详情信息
	 * 
	 * @param clickDailyNewsId
	 *            被点击的资讯id
	 * @param clickDailyNewsTime
	 *            被点击的资讯时间
	 * @return 储存该用户点击后的资讯详情信息
	 */
	public DailyNews getCurrentDailyNewsDetail(int clickDailyNewsId,
			String clickDailyNewsTime) {
		// String concatenation turns a null time into the text "null" rather than omitting the
		// key.
		HashMap<String, String> parameters = new HashMap<String, String>();
		// Created before the request, so a non-zero Code or a JSONException returns this object
		// empty or partly filled, not null.
		DailyNews dailyNews = new DailyNews();
		parameters.put(QID, "" + clickDailyNewsId);
		parameters.put(TIME, "" + clickDailyNewsTime);
		String responseStr = Network.getInstance().requestByPostMethod(context,
				parameters, null, InterfaceType.GET_DAILY_NEWS_DETAIL);
		if (StringUtils.isNotBlank(responseStr)) {
			try {
				JSONObject responseJson = new JSONObject(responseStr);
				JSONObject stateJson = responseJson.getJSONObject("State");
				int code = stateJson.getInt("Code");
				if (code == 0) {
					JSONObject contentsJson = responseJson
							.getJSONObject("Contents");
					JSONArray dataJsonArray = contentsJson
							.getJSONArray("Data");
					// Only the first Data element is read; an empty array throws JSONException,
					// which the catch below logs.
					JSONObject dataJson = dataJsonArray.getJSONObject(0);
					dailyNews.setIsFirst(dataJson.getString("isfirst"));
					dailyNews.setContents(dataJson.getString("contents"));
					dailyNews.setTitle(dataJson.getString("title"));
					dailyNews.setIsLast(dataJson.getString("islast"));
					dailyNews.setListDate(dataJson.getString("listdate"));
					dailyNews.setId(dataJson.getInt("id"));
					// Holds the other items of the same issue; a missing "list" key aborts after
					// the main fields are already set.
					JSONArray listJsonArray = dataJson.getJSONArray("list");
					ArrayList<OtherDailyNews> otherDailyNewsList = new ArrayList<OtherDailyNews>();
					for (int i = 0; i < listJsonArray.length(); i++) {
						JSONObject jsonObject = listJsonArray.getJSONObject(i);
						OtherDailyNews otherDailyNews = new OtherDailyNews();
						otherDailyNews.setId(jsonObject.getInt("id"));
						otherDailyNews.setTitle(jsonObject.getString("title"));
						// Each related item takes the listdate of the main record, not a date of
						// its own.
						otherDailyNews.setDate(dataJson.getString("listdate"));
						otherDailyNewsList.add(otherDailyNews);
					}
					dailyNews.setOtherDailyNewsList(otherDailyNewsList);
					return dailyNews;
				}
			} catch (JSONException e) {
				YokaLog.d(TAG, "\u89e3\u6790\u70b9\u51fb\u6742\u5fd7\u5546\u57ce\u6bcf\u65e5\u8d44\u8baf\u8be6\u60c5\u56de\u4f20\u4fe1\u606f\u65f6\u51fa\u9519------>"
						+ e.getMessage());
			}
		} else {
			dailyNews = null;
		}
		return dailyNews;
	}

	/**
	 * 获取指定时间前一天的每日资讯详情信息
	 * 
	 * @param currentDailyNewsTime
	 *            当前每日资讯时间
	 * @return 前一条每日资讯信息
	 */
	public DailyNews getPreviousDailyNewsDetail(String currentDailyNewsTime) {
		// This is null when the input does not parse as yyyy/MM/dd, and that null is then put into
		// the parameters as it is.
		String previousDailyNewsTime = getPreviousDailyNewsTime(currentDailyNewsTime);
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put(TIME, previousDailyNewsTime);
		DailyNews dailyNews = new DailyNews();
		String responseStr = Network.getInstance().requestByPostMethod(context,
				parameters, null, InterfaceType.GET_DAILY_NEWS_DETAIL);
		if (StringUtils.isNotBlank(responseStr)) {
			try {
				JSONObject responseJson = new JSONObject(responseStr);
				JSONObject stateJson = responseJson.getJSONObject("State");
				int code = stateJson.getInt("Code");
				if (code == 0) {
					JSONObject contentsJson = responseJson
							.getJSONObject("Contents");
					JSONArray dataJsonArray = contentsJson
							.getJSONArray("Data");
					// The parsing matches getCurrentDailyNewsDetail, so the same missing-key and
					// empty-array cases apply.
					JSONObject dataJson = dataJsonArray.getJSONObject(0);
					dailyNews.setIsFirst(dataJson.getString("isfirst"));
					dailyNews.setContents(dataJson.getString("contents"));
					dailyNews.setTitle(dataJson.getString("title"));
					dailyNews.setIsLast(dataJson.getString("islast"));
					dailyNews.setListDate(dataJson.getString("listdate"));
					dailyNews.setId(dataJson.getInt("id"));
					JSONArray listJsonArray = dataJson.getJSONArray("list");
					ArrayList<OtherDailyNews> otherDailyNewsList = new ArrayList<OtherDailyNews>();
					for (int i = 0; i < listJsonArray.length(); i++) {
						JSONObject jsonObject = listJsonArray.getJSONObject(i);
						OtherDailyNews otherDailyNews = new OtherDailyNews();
						otherDailyNews.setId(jsonObject.getInt("id"));
						otherDailyNews.setTitle(jsonObject.getString("title"));
						otherDailyNews.setDate(dataJson.getString("listdate"));
						otherDailyNewsList.add(otherDailyNews);
					}
					dailyNews.setOtherDailyNewsList(otherDailyNewsList);
					return dailyNews;
				}
			} catch (JSONException e) {
				YokaLog.d(TAG, "\u89e3\u6790\u83b7\u53d6\u524d\u4e00\u6761\u6bcf\u65e5\u8d44\u8baf\u4fe1\u606f\u65f6\u51fa\u9519------>"
						+ e.getMessage());
			}
		} else {
			dailyNews = null;
		}
		return dailyNews;
	}

	/**
	 * 获取指定时间的下一条详情
	 * 
	 * @param currentDailyNewsTime
	 *            指定时间
	 * @return 下一条每日资讯信息
	 */
	public DailyNews getNextDailyNewsDetail(String currentDailyNewsTime) {
		// Produced by getNextDailyNewsTime, so it can be null on a parse failure, just as on the
		// previous-day path.
		String nextDailyNewsTime = getNextDailyNewsTime(currentDailyNewsTime);
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put(TIME, nextDailyNewsTime);
		DailyNews dailyNews = new DailyNews();
		String responseStr = Network.getInstance().requestByPostMethod(context,
				parameters, null, InterfaceType.GET_DAILY_NEWS_DETAIL);
		if (StringUtils.isNotBlank(responseStr)) {
			try {
				JSONObject responseJson = new JSONObject(responseStr);
				JSONObject stateJson = responseJson.getJSONObject("State");
				int code = stateJson.getInt("Code");
				if (code == 0) {
					JSONObject contentsJson = responseJson
							.getJSONObject("Contents");
					JSONArray dataJsonArray = contentsJson
							.getJSONArray("Data");
					JSONObject dataJson = dataJsonArray.getJSONObject(0);
					dailyNews.setIsFirst(dataJson.getString("isfirst"));
					dailyNews.setContents(dataJson.getString("contents"));
					dailyNews.setTitle(dataJson.getString("title"));
					dailyNews.setIsLast(dataJson.getString("islast"));
					dailyNews.setListDate(dataJson.getString("listdate"));
					dailyNews.setId(dataJson.getInt("id"));
					JSONArray listJsonArray = dataJson.getJSONArray("list");
					ArrayList<OtherDailyNews> otherDailyNewsList = new ArrayList<OtherDailyNews>();
					for (int i = 0; i < listJsonArray.length(); i++) {
						JSONObject jsonObject = listJsonArray.getJSONObject(i);
						OtherDailyNews otherDailyNews = new OtherDailyNews();
						otherDailyNews.setId(jsonObject.getInt("id"));
						otherDailyNews.setTitle(jsonObject.getString("title"));
						otherDailyNews.setDate(dataJson.getString("listdate"));
						otherDailyNewsList.add(otherDailyNews);
					}
					dailyNews.setOtherDailyNewsList(otherDailyNewsList);
					return dailyNews;
				}
			} catch (JSONException e) {
				YokaLog.d(TAG, "\u89e3\u6790\u83b7\u53d6\u540e\u4e00\u6761\u8d44\u8baf\u4fe1\u606f\u65f6\u51fa\u9519------>"
						+ e.getMessage());
			}
		} else {
			dailyNews = null;
		}
		return dailyNews;
	}

	/**
	 * 点击某天的某个每日资讯后，获取同一天内被点击资讯的详情信息
	 * 
	 * @param currentDailyNewsTime
	 *            当前每日资讯时间
	 * @param clickDailyNewsId
	 *            点击某天的某条每日资讯的id
	 * @param currentDailyNewsId
	 *            当前每日资讯的id
	 * @return 储存该资讯详情信息的对象
	 */
	public DailyNews getDailyNewsDetailInSameDay(String currentDailyNewsTime,
			int clickDailyNewsId, int currentDailyNewsId) {
		// The request carries the day, the clicked id and the current id, which is the only detail
		// request here that sends NID.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put(TIME, currentDailyNewsTime);
		parameters.put(QID, "" + clickDailyNewsId);
		parameters.put(NID, "" + currentDailyNewsId);
		DailyNews dailyNews = new DailyNews();
		String responseStr = Network.getInstance().requestByPostMethod(context,
				parameters, null, InterfaceType.GET_DAILY_NEWS_DETAIL);
		if (StringUtils.isNotBlank(responseStr)) {
			try {
				JSONObject responseJson = new JSONObject(responseStr);
				JSONObject stateJson = responseJson.getJSONObject("State");
				int code = stateJson.getInt("Code");
				if (code == 0) {
					JSONObject contentsJson = responseJson
							.getJSONObject("Contents");
					JSONArray dataJsonArray = contentsJson
							.getJSONArray("Data");
					JSONObject dataJson = dataJsonArray.getJSONObject(0);
					dailyNews.setIsFirst(dataJson.getString("isfirst"));
					dailyNews.setContents(dataJson.getString("contents"));
					dailyNews.setTitle(dataJson.getString("title"));
					dailyNews.setIsLast(dataJson.getString("islast"));
					dailyNews.setListDate(dataJson.getString("listdate"));
					dailyNews.setId(dataJson.getInt("id"));
					JSONArray listJsonArray = dataJson.getJSONArray("list");
					ArrayList<OtherDailyNews> otherDailyNewsList = new ArrayList<OtherDailyNews>();
					for (int i = 0; i < listJsonArray.length(); i++) {
						JSONObject jsonObject = listJsonArray.getJSONObject(i);
						OtherDailyNews otherDailyNews = new OtherDailyNews();
						otherDailyNews.setId(jsonObject.getInt("id"));
						otherDailyNews.setTitle(jsonObject.getString("title"));
						otherDailyNews.setDate(dataJson.getString("listdate"));
						otherDailyNewsList.add(otherDailyNews);
					}
					dailyNews.setOtherDailyNewsList(otherDailyNewsList);
					return dailyNews;
				}
			} catch (JSONException e) {
				YokaLog.d(TAG, "\u89e3\u6790\u83b7\u53d6\u540c\u4e00\u5929\u70b9\u51fb\u8d44\u8baf\u8be6\u60c5\u4fe1\u606f\u65f6\u51fa\u9519------>"
						+ e.getMessage());
			}
		} else {
			dailyNews = null;
		}
		return dailyNews;
	}

	/**
	 * 启动异步任务，向服务器上报某条每日资讯的点击
	 * 
	 * @param dailyNewsId
	 *            点击的每日资讯id
	 */
	public void traceDailyNewsClick(int dailyNewsId) {
		// Android needs a new AsyncTask for each execution, so every click creates its own task;
		// the id travels as the single String parameter.
		new TraceDailyNewsClickTask()
				.execute(new String[] { String.valueOf(dailyNewsId) });
	}

	/**
	 * Being an inner class, it reads the outer instance's context for its request.
	 */
	private class TraceDailyNewsClickTask extends AsyncTask<String, Void, String> {
		private String dailyNewsId;

		@Override
		protected String doInBackground(String... params) {
			// Kept in a field so that onPostExecute, which receives only the reply, can log which
			// id was reported.
			dailyNewsId = params[0];
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put(ID, "" + params[0]);
			// The raw reply goes to onPostExecute on the main thread; nothing is returned to the
			// caller of traceDailyNewsClick.
			return Network.getInstance().requestByPostMethod(context,
					parameters, null, InterfaceType.TRACE_DAILY_NEWS_CLICK);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A blank reply or a non-zero Code produces no log entry, and a reply that is not JSON
			// is only logged.
			if (StringUtils.isNotBlank(result)) {
				JSONObject resultJson;
				try {
					resultJson = new JSONObject(result);
					JSONObject stateJson = resultJson.getJSONObject("State");
					int code = stateJson.getInt("Code");
					if (code == 0) {
						YokaLog.d(TAG, "\u70b9\u51fbid\u4e3a" + dailyNewsId + "\u7684\u6bcf\u65e5\u8d44\u8baf\u65f6\u6210\u529f\u8bf7\u6c42\u670d\u52a1\u5668");
					}
				} catch (JSONException e) {
					YokaLog.d(TAG, "\u89e3\u6790\u70b9\u51fb\u6bcf\u65e5\u8d44\u8baf\u8bf7\u6c42\u670d\u52a1\u5668\u56de\u4f20\u6570\u636e\u9519\u8bef------>"
							+ e.getMessage());
				}
			}
		}
	}

	/**
	 * 获取前一条每日资讯时间
	 * 
	 * @param currentDailyNewsTime
	 *            当前每日资讯时间
	 * @return 前一条每日资讯时间
	 */
	public String getPreviousDailyNewsTime(String currentDailyNewsTime) {
		// The input is parsed as local midnight of that day. One calendar day is subtracted (a
		// 23- or 25-hour day included) and the result is formatted back. Calendar handles month
		// and year boundaries, so the first of a month yields the last day of the month before.
		long previousMillis = 0L;
		// Stays null if parsing throws, so the caller receives null.
		String previousDailyNewsTime = null;
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(simpleDateFormat.parse(currentDailyNewsTime));
			calendar.add(Calendar.DATE, -1);
			previousMillis = calendar.getTimeInMillis();
			previousDailyNewsTime = simpleDateFormat.format(new Date(previousMillis));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return previousDailyNewsTime;
	}

	/**
	 * 获取后一条每日资讯时间
	 * 
	 * @param currentDailyNewsTime
	 *            当前每日资讯时间
	 * @return 后一条每日资讯时间
	 */
	public String getNextDailyNewsTime(String currentDailyNewsTime) {
		// Mirrors getPreviousDailyNewsTime but adds one day, so the last day of a month rolls over
		// to the first of the next, and the last day of a year to the next year's first day.
		long nextMillis = 0L;
		// Returned as null when the input does not parse.
		String nextDailyNewsTime = null;
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(simpleDateFormat.parse(currentDailyNewsTime));
			calendar.add(Calendar.DATE, 1);
			nextMillis = calendar.getTimeInMillis();
			nextDailyNewsTime = simpleDateFormat.format(new Date(nextMillis));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return nextDailyNewsTime;
	}

	/**
	 * 获取当天的每日资讯
	 * 
	 * @return 当天每日资讯信息，若获取服务器时间或请求失败则返回null
	 */
	public static DailyNews getDailyNewsOfCurrentDay(Context context) {
		// The day comes from the server's clock rather than the device's, and this costs one extra
		// request before the detail request.
		String serverTime = getServerTime(context);
		YokaLog.d(TAG, "serverTime is " + serverTime);
		DailyNews dailyNews = null;
		// Null means the time request failed or returned a non-zero Code, so no detail request is
		// made.
		if (serverTime == null) {
			dailyNews = null;
		} else {
			try {
				// DateFormat.parse reads only the leading date and ignores any trailing text such
				// as a time of day; lenient parsing also rolls out-of-range fields over, so day 32
				// becomes the next month's first day. Formatting the result gives a plain dash
				// date.
				serverTime = simpleDateFormat_widget
						.format(simpleDateFormat_widget.parse(serverTime));
			} catch (ParseException e) {
				YokaLog.d(TAG, "\u8f6c\u6362\u670d\u52a1\u5668\u65f6\u95f4\u65f6\u51fa\u9519");
				return null;
			}
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put(TIME, serverTime);
			// A non-zero Code (no issue for the day) or bad JSON returns null, as a blank reply does.
			dailyNews = new DailyNews();
			String responseStr = Network.getInstance().requestByPostMethod(
					context, parameters, null,
					InterfaceType.GET_DAILY_NEWS_DETAIL);
			Log.d(TAG, "getDailyNewsOfCurrentDay()==responseStr is "
					+ responseStr);
			if (StringUtils.isNotBlank(responseStr)) {
				try {
					JSONObject responseJson = new JSONObject(responseStr);
					JSONObject stateJson = responseJson.getJSONObject("State");
					int code = stateJson.getInt("Code");
					if (code == 0) {
						JSONObject contentsJson = responseJson
								.getJSONObject("Contents");
						JSONArray dataJsonArray = contentsJson
								.getJSONArray("Data");
						JSONObject dataJson = dataJsonArray.getJSONObject(0);
						dailyNews.setIsFirst(dataJson.getString("isfirst"));
						dailyNews.setContents(dataJson.getString("contents"));
						dailyNews.setTitle(dataJson.getString("title"));
						dailyNews.setIsLast(dataJson.getString("islast"));
						dailyNews.setListDate(dataJson.getString("listdate"));
						dailyNews.setId(dataJson.getInt("id"));
						// Unlike the other detail parsers, this reads "image" for the main record
						// and for each list item, and it does not set a date on the list items.
						dailyNews.setImage(dataJson.getString("image"));
						JSONArray listJsonArray = dataJson.getJSONArray("list");
						ArrayList<OtherDailyNews> otherDailyNewsList = new ArrayList<OtherDailyNews>();
						for (int i = 0; i < listJsonArray.length(); i++) {
							JSONObject jsonObject = listJsonArray
									.getJSONObject(i);
							OtherDailyNews otherDailyNews = new OtherDailyNews();
							otherDailyNews.setId(jsonObject.getInt("id"));
							otherDailyNews.setTitle(jsonObject
									.getString("title"));
							otherDailyNews.setImage(jsonObject
									.getString("image"));
							otherDailyNewsList.add(otherDailyNews);
						}
						dailyNews.setOtherDailyNewsList(otherDailyNewsList);
						return dailyNews;
					}
					// Reached only when the Code is non-zero.
					dailyNews = null;
				} catch (JSONException e) {
					YokaLog.d(TAG, "\u89e3\u6790\u83b7\u53d6\u5f53\u5929\u6bcf\u65e5\u8d44\u8baf\u4fe1\u606f\u65f6\u51fa\u9519------>"
							+ e.getMessage());
					dailyNews = null;
				}
			} else {
				dailyNews = null;
			}
		}
		return dailyNews;
	}

	/**
	 * Returns the servertime text from the first Data element, or null on a blank reply, a
	 * non-zero Code or a JSON error; it makes its own request on every call.
	 */
	public static String getServerTime(Context context) {
		String serverTime = null;
		String responseStr = Network.getInstance().requestByPostMethod(context,
				null, null, InterfaceType.GET_SERVER_TIME);
		if (StringUtils.isNotBlank(responseStr)) {
			try {
				JSONObject responseJson = new JSONObject(responseStr);
				JSONObject stateJson = responseJson.getJSONObject("State");
				int code = stateJson.getInt("Code");
				if (code == 0) {
					JSONObject contentsJson = responseJson
							.getJSONObject("Contents");
					JSONArray dataJsonArray = contentsJson
							.getJSONArray("Data");
					JSONObject dataJson = dataJsonArray.getJSONObject(0);
					serverTime = dataJson.getString("servertime");
				}
			} catch (JSONException e) {
				YokaLog.d(TAG, "\u89e3\u6790\u83b7\u53d6\u670d\u52a1\u5668\u65f6\u95f4Json\u6570\u636e\u51fa\u9519");
			}
		}
		return serverTime;
	}
}
