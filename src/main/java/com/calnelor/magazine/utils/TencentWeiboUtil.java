/*
 * Keeps Tencent Weibo authorization in a private SharedPreferences file and posts a text with a
 * picture through the SDK. authorize stores the token, its lifetime, the openid and the login
 * time. getEffectiveToken passes those preferences to SinaWeiboUtil.effectiveToken to get a token
 * that is still valid. sendTencentWeiboWithPicture builds the request fields from that token and
 * the stored openid, and parseTencentWeiboResponse turns the raw reply into success or failure;
 * clearToken empties the file.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.weibo.TencentWeiboApi;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 腾讯微博：保存授权信息，用未过期的token发送带图片的微博(经SDK)
 */
public class TencentWeiboUtil {

    private static final String TAG = "TencentWeiboUtil";

    private static final String SP_NAME = "tencent_weibo";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRES_IN = "expires_in";
    private static final String KEY_OPEN_ID = "openid";
    private static final String KEY_LOGIN_TIME = "login_time";

    private static final String APP_KEY = "YOUR_TENCENT_APP_KEY";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 授权并保存token、有效期(秒)、openid和授权时间
     */
    public static void authorize(Context context) {
        // The three strings from the SDK's Bundle are stored as they come, and the current device
        // time marks when the token was obtained, so its lifetime in seconds can be measured from
        // it.
        Bundle values = TencentWeiboApi.authorize(context);
        // commit writes before returning, so a getEffectiveToken call right after sees the new
        // values.
        getPreferences(context).edit()
                .putString(KEY_ACCESS_TOKEN, values.getString("access_token"))
                .putString(KEY_EXPIRES_IN, values.getString("expires_in"))
                .putString(KEY_OPEN_ID, values.getString("openid"))
                .putLong(KEY_LOGIN_TIME, System.currentTimeMillis()).commit();
    }

    /**
     * 解除绑定：清除保存的授权信息
     */
    public static void clearToken(Context context) {
        getPreferences(context).edit().clear().commit();
    }

    /**
     * 未过期的token，没有或已过期时返回null
     */
    public static String getEffectiveToken(Context context) {
        return SinaWeiboUtil.effectiveToken(getPreferences(context));
    }

    /**
     * 发送带图片的微博(在后台线程调用)，返回服务器的原始回复，未授权或已过期时返回null
     */
    public static String sendTencentWeiboWithPicture(Context context,
            String text, String picPath) {
        String token = getEffectiveToken(context);
        // A null or empty token both mean not authorized or expired, and nothing is sent.
        if (TextUtils.isEmpty(token)) {
            YokaLog.d(TAG, "腾讯微博未授权");
            return null;
        }
        // LinkedHashMap keeps the fields in the order they are put when they are handed to the
        // SDK.
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("oauth_consumer_key", APP_KEY);
        fields.put("access_token", token);
        // openid falls back to an empty string when authorize never stored one.
        fields.put("openid", getPreferences(context).getString(KEY_OPEN_ID, ""));
        fields.put("oauth_version", "2.a");
        fields.put("scope", "all");
        fields.put("format", "json");
        fields.put("content", text);
        fields.put("clientip", "127.0.0.1");
        return TencentWeiboApi.addPic(fields, picPath);
    }

    /**
     * 回复中ret为0表示发送成功，null或其他为失败
     */
    public static boolean parseTencentWeiboResponse(Context context, String reply) {
        if (reply == null) {
            return false;
        }
        try {
            // A reply that is not JSON, or has no ret, throws JSONException and counts as failure;
            // for example {"ret":0} is success and {"ret":3} is failure.
            return new JSONObject(reply).getInt("ret") == 0;
        } catch (JSONException e) {
            YokaLog.e(TAG, "解析腾讯微博回复出错------>" + e.getMessage());
            return false;
        }
    }
}
