/*
 * Turns push payloads into MsgInfo objects and keeps polling state in the shared "YOKA_SP"
 * preferences. Messages from JPush, from Baidu or from a direct pull all go through parseMessage,
 * which uses only the first entry of Contents.Data. pullMessage also stores the server's polling
 * cycle and timestamp after a reply with Code 0. activePushService records an elapsedRealtime
 * stamp and asks YokaPushManager to restart the push service. The static getters let other code
 * read the stored cycle, timestamp and activation time without an instance.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.calnelor.magazine.constants.InterfaceType;
import com.calnelor.magazine.entities.PushAppDetailInfo;
import com.calnelor.magazine.network.Network;
import com.calnelor.magazine.push.YokaPushManager;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送消息的解析、拉取与轮询时间的记录。
 * 消息格式(拉取的回复与JPush/百度的自定义消息相同)：
 * {"State":{"Code":0},"Contents":{"Data":[{"pushid","type","title","summary","url","id","date","app"}],"cycle":30,"timestamp":...}}
 */
public class PushUtil {

    private static final String TAG = "PushUtil";

    /**
     * Values for the from argument of messageParsing, where they are only logged.
     */
    public static final int PUSH_FROM_JPUSH = 1;
    public static final int PUSH_FROM_BAIDUPUSH = 2;

    private static final String SP_NAME = "YOKA_SP";
    private static final String ACTIVE_PUSH_SERVICE_TIME = "active_push_service_time";
    private static final String PUSH_CYCLE_MINUTES = "push_cycle_minutes";
    private static final String LAST_TIME_STAMP = "push_last_time_stamp";

    // 默认轮询间隔(分钟)
    private static final int DEFAULT_PUSH_CYCLE_MINUTES = 30;

    private Context context;

    private PushUtil(Context context) {
        this.context = context;
    }

    public static PushUtil newInstance(Context context) {
        return new PushUtil(context);
    }

    /**
     * 解析JPush自定义消息或百度消息，没有可显示的消息时返回null
     */
    public MsgInfo messageParsing(String message, int from) {
        YokaLog.d(TAG, "push from " + from + "------>" + message);
        // Null, empty and whitespace-only messages are rejected before JSON parsing.
        if (StringUtils.isBlank(message)) {
            return null;
        }
        try {
            // Any structural error, such as a missing State or Contents object, throws
            // JSONException and ends as null.
            return parseMessage(new JSONObject(message));
        } catch (JSONException e) {
            YokaLog.d(TAG, "解析push消息出错------>" + e.getMessage());
            return null;
        }
    }

    /**
     * 向服务器拉取一条消息(同步，在工作线程调用)，成功时记下轮询间隔与时间戳
     */
    public MsgInfo pullMessage() {
        // Sends no parameters and runs synchronously on the calling thread.
        String responseStr = Network.getInstance().requestByPostMethod(context,
                null, null, InterfaceType.PUSH_MESSAGE);
        YokaLog.d(TAG, "拉取push消息返回------>" + responseStr);
        if (StringUtils.isBlank(responseStr)) {
            return null;
        }
        try {
            JSONObject responseJson = new JSONObject(responseStr);
            // Parsed first. If Code is 0 but Contents or Data is missing, the JSONException skips
            // the preference update below. With Code 0 and an empty Data array, the result is null
            // but cycle and timestamp are still stored.
            MsgInfo msgInfo = parseMessage(responseJson);
            JSONObject contentsJson = responseJson.optJSONObject("Contents");
            if (responseJson.getJSONObject("State").getInt("Code") == 0
                    && contentsJson != null) {
                SharedPreferences.Editor editor = getPreferences(context).edit();
                int cycle = contentsJson.optInt("cycle", 0);
                // A missing or non-positive cycle keeps the previously stored value, or the
                // 30-minute default if none was stored.
                if (cycle > 0) {
                    editor.putInt(PUSH_CYCLE_MINUTES, cycle);
                }
                // With no timestamp in the reply, the current time in seconds is stored
                // (milliseconds / 1000).
                editor.putLong(LAST_TIME_STAMP, contentsJson.optLong(
                        "timestamp", System.currentTimeMillis() / 1000));
                editor.commit();
            }
            return msgInfo;
        } catch (JSONException e) {
            YokaLog.d(TAG, "解析push消息出错------>" + e.getMessage());
            return null;
        }
    }

    /**
     * Code不为0或没有数据时返回null
     */
    private MsgInfo parseMessage(JSONObject responseJson) throws JSONException {
        // getJSONObject and getInt throw if State or Code is absent, so only an explicit Code of 0
        // continues.
        if (responseJson.getJSONObject("State").getInt("Code") != 0) {
            return null;
        }
        JSONArray dataArray = responseJson.getJSONObject("Contents")
                .getJSONArray("Data");
        if (dataArray.length() == 0) {
            return null;
        }
        // Only the first entry is used, and any further entries are dropped.
        JSONObject data = dataArray.getJSONObject(0);
        MsgInfo msgInfo = new MsgInfo();
        // optInt returns -1 when type is missing or not a number, which is the same as MsgInfo's
        // "none" value.
        msgInfo.type = data.optInt("type", -1);
        msgInfo.pushId = data.optString("pushid", "");
        msgInfo.title = data.optString("title", "");
        msgInfo.summary = data.optString("summary", "");
        msgInfo.apkUrl = data.optString("url", "");
        // For type 4, id and date are required. getString throws if either is missing, and the
        // whole message is discarded.
        if (msgInfo.type == 4) {
            msgInfo.object = new String[] { data.getString("id"),
                    data.getString("date") };
        }
        JSONObject appJson = data.optJSONObject("app");
        if (appJson != null) {
            PushAppDetailInfo info = new PushAppDetailInfo();
            info.setId(appJson.optString("id", ""));
            info.setName(appJson.optString("name", ""));
            info.setSize(appJson.optString("size", ""));
            info.setDescription(appJson.optString("description", ""));
            info.setGrade(appJson.optString("grade", ""));
            info.setIconImg(appJson.optString("iconImg", ""));
            info.setImage(appJson.optString("image", ""));
            info.setStoreUrl(appJson.optString("storeUrl", ""));
            // The app detail takes its summary from the message, not from a field of the app
            // object.
            info.setSummary(msgInfo.summary);
            msgInfo.pushAppDetailInfo = info;
        }
        return msgInfo;
    }

    public void saveActivePushServiceTime(long elapsedRealtime) {
        getPreferences(context).edit()
                .putLong(ACTIVE_PUSH_SERVICE_TIME, elapsedRealtime).commit();
    }

    /**
     * 记下当前时间并把下次轮询安排在一个周期之后(不立即启动PushService)
     */
    public void activePushService(String cause) {
        // Because commit is synchronous, the new stamp is already stored when restartPushService
        // runs.
        saveActivePushServiceTime(SystemClock.elapsedRealtime());
        YokaPushManager.newInstance(context).restartPushService(cause);
    }

    /**
     * 上次激活推送服务的时间(elapsedRealtime)，没有时为0
     */
    public static long getActivePushServiceTime(Context context) {
        // elapsedRealtime counts from boot, so a stored value can only be compared with
        // SystemClock.elapsedRealtime within the same boot. A stored value larger than the current
        // clock means the device has rebooted since.
        return getPreferences(context).getLong(ACTIVE_PUSH_SERVICE_TIME, 0);
    }

    /**
     * 轮询间隔(分钟)，默认30
     */
    public static int getPushCycleMinutes(Context context) {
        return getPreferences(context).getInt(PUSH_CYCLE_MINUTES,
                DEFAULT_PUSH_CYCLE_MINUTES);
    }

    /**
     * 上次成功拉取时服务器给的时间戳，从未拉取成功时为0
     */
    public static long getLastTimeStamp(Context context) {
        return getPreferences(context).getLong(LAST_TIME_STAMP, 0);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Plain holder filled by parseMessage. Every field starts as null except type; string fields
     * become "" when they are absent from the JSON.
     */
    public static class MsgInfo {
        // -1 无, 0 首页, 1 打开apkUrl, 2 推荐, 3 应用详情, 4 每日精华
        public int type = -1;
        public String title;
        public String summary;
        public String apkUrl;
        public String pushId;
        // type为4时是 String[]{每日精华id, 日期}
        public Object object;
        public PushAppDetailInfo pushAppDetailInfo;
    }
}
