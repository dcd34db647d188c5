/*
 * Fetches the current day's news for a widget in two network round trips. getServerTime posts with
 * no parameters and reads "servertime" from the first Data entry. getDailyNews then cuts that
 * value down to a yyyy-MM-dd date and posts it as the "time" parameter. Both responses share the
 * envelope State.Code / Contents.Data, and only Code 0 is parsed. A missing server time, an
 * unparsable date, a blank body or malformed JSON all reach the caller as null.
 */
package com.calnelor.magazine.service;

import android.content.Context;

import com.calnelor.magazine.constants.InterfaceType;
import com.calnelor.magazine.entities.DailyNews;
import com.calnelor.magazine.entities.OtherDailyNews;
import com.calnelor.magazine.network.Network;
import com.calnelor.magazine.utils.YokaLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 概述：Widget工具类
 * 
 */
public class WidgetUtil {

    /* Log tag */
    private static final String TAG = "WidgetUtil";

    /**
     * Request parameter key under which the normalised day is sent with the news request.
     */
    private static final String TIME = "time";

    /**
     * Used both to parse the server time and to format it back, so the value sent always has
     * exactly this day-only shape.
     */
    private static SimpleDateFormat simpleDateFormat_widget = new SimpleDateFormat(
            "yyyy-MM-dd");

    /**
     * <p>
     * 方法说明： 获取当天的每日资讯信息
     * </p>
     * 
     * @param context
     * @return DailyNews
     */
    public static DailyNews getDailyNews(Context context) {
        DailyNews dailyNews = null;
        String jsonStr = null;
        // The server time decides which day is requested, so it must be fetched first; without it
        // no news request is made.
        String time = getServerTime(context);
        if (time == null)
            return dailyNews;
        try {
            // DateFormat.parse reads from the start of the string and ignores trailing text, so a
            // value with a clock part after the date is reduced to its date by this
            // parse-then-format round trip. A value that does not begin with this pattern throws
            // ParseException.
            time = simpleDateFormat_widget.format(simpleDateFormat_widget
                    .parse(time));
        } catch (ParseException e) {
            YokaLog.d(TAG, "转换服务器时间时出错");
            return null;
        }

        Network network = Network.getInstance();
        HashMap<String, String> params = new HashMap<String, String>();

        params.put(TIME, time);

        // Created before the request; a blank response or a JSON error gives null. A non-zero Code
        // returns this object empty.
        dailyNews = new DailyNews();
        // Second network call of this method; the same envelope is expected as for the server
        // time.
        jsonStr = network.requestByPostMethod(context, params, null,
                InterfaceType.GET_DAILY_NEWS_DETAIL);
        if (StringUtils.isNotBlank(jsonStr)) {
            try {
                JSONObject dataJson = new JSONObject(jsonStr);
                JSONObject stateJSON = dataJson.getJSONObject("State");
                // A missing State object or Code field throws JSONException here, which ends in
                // the catch below and yields null.
                int code = stateJSON.getInt("Code");
                if (code == 0) {
                    JSONObject contentJSON = dataJson
                            .getJSONObject("Contents");
                    JSONArray jsonArray = contentJSON.getJSONArray("Data");
                    // Only the first Data entry is read. An empty array throws JSONException,
                    // which the catch below logs, and null is returned.
                    JSONObject jsonObj = jsonArray.getJSONObject(0);

                    // 获取当前的每日资讯页面信息
                    dailyNews.setIsFirst(jsonObj.getString( "isfirst"));
                    dailyNews.setContents(jsonObj.getString("contents"));
                    dailyNews.setTitle(jsonObj.getString("title"));
                    dailyNews.setIsLast(jsonObj.getString( "islast"));
                    dailyNews.setListDate(jsonObj.getString( "listdate"));
                    // getInt throws on a missing or non-numeric id, so such an item makes the
                    // whole result null rather than partly filled.
                    dailyNews.setId(jsonObj.getInt("id"));
                    dailyNews.setImage(jsonObj.getString( "image"));

                    // 获取DailyNews的list数组
                    JSONArray listJsonArray = jsonObj.getJSONArray("list");
                    ArrayList<OtherDailyNews> otherDailyNewsList = new ArrayList<OtherDailyNews>();

                    // A missing "list" throws after the scalar fields are set, and null is
                    // returned.
                    for (int i = 0; i < listJsonArray.length(); i++) {
                        JSONObject jsonObject = listJsonArray.getJSONObject(i);
                        OtherDailyNews otherDailyNews = new OtherDailyNews();
                        // 解析并装载其它每日资讯的数据
                        otherDailyNews.setId(jsonObject.getInt("id"));
                        otherDailyNews.setTitle(jsonObject.getString( "title"));
                        otherDailyNews.setImage(jsonObject.getString( "image"));
                        otherDailyNewsList.add(otherDailyNews);
                    }
                    // The list is attached only after every entry parsed; a bad entry throws first
                    // and the method returns null.
                    dailyNews.setOtherDailyNewsList(otherDailyNewsList);
                }
            } catch (JSONException e) {
                YokaLog.d(TAG, "解析获取当天每日资讯信息时出错------>"
                        + e.getMessage());
                dailyNews = null;
            }
        } else {
            dailyNews = null;
        }

        return dailyNews;
    }

    /**
     * <p>
     * 方法说明： 获取服务器时间
     * </p>
     * 
     * @param context
     * @return String
     */
    public static String getServerTime(Context context) {
        // Stays null unless a non-blank response with Code 0 and a readable servertime arrives;
        // every failure is only logged, so callers must check for null.
        String time = null;
        String jsonStr = null;
        Network network = Network.getInstance();

        jsonStr = network.requestByPostMethod(context, null, null,
                InterfaceType.GET_SERVER_TIME);

        if (StringUtils.isNotBlank(jsonStr)) {
            JSONObject dataJson;
            try {
                dataJson = new JSONObject(jsonStr);
                JSONObject stateJSON = dataJson.getJSONObject("State");
                int code = stateJSON.getInt("Code");
                if (code == 0) {
                    JSONObject contentJSON = dataJson
                            .getJSONObject("Contents");
                    JSONArray jsonArray = contentJSON.getJSONArray("Data");
                    // Only the first Data entry is read; an empty array throws and is caught
                    // below, leaving the result null.
                    JSONObject jsonObj = jsonArray.getJSONObject(0);

                    // 获取时间字段
                    time = jsonObj.getString("servertime");
                }
            } catch (JSONException e) {
                YokaLog.d(TAG, "解析获取服务器时间Json数据出错");
            }
        }
        return time;
    }

}
