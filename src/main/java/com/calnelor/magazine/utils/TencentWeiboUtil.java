package com.calnelor.magazine.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 腾讯微博：用授权后保存的token发送带图片的微博
 */
public class TencentWeiboUtil {

    private static final String TAG = "TencentWeiboUtil";

    private static final String SP_NAME = "tencent_weibo";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_OPEN_ID = "openid";

    private static final String APP_KEY = "YOUR_TENCENT_APP_KEY";

    private static final String ADD_PIC_URL = "https://open.t.qq.com/api/t/add_pic";

    /**
     * 发送带图片的微博(在后台线程调用)，返回服务器的原始回复，未授权或出错时返回null
     */
    public static String sendTencentWeiboWithPicture(Context context,
            String text, String picPath) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        String token = sp.getString(KEY_ACCESS_TOKEN, null);
        if (TextUtils.isEmpty(token)) {
            YokaLog.d(TAG, "腾讯微博未授权");
            return null;
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("oauth_consumer_key", APP_KEY);
        fields.put("access_token", token);
        fields.put("openid", sp.getString(KEY_OPEN_ID, ""));
        fields.put("oauth_version", "2.a");
        fields.put("scope", "all");
        fields.put("format", "json");
        fields.put("content", text);
        fields.put("clientip", "127.0.0.1");
        try {
            return SinaWeiboUtil.request(ADD_PIC_URL, fields, "pic", picPath);
        } catch (IOException e) {
            YokaLog.e(TAG, "发送腾讯微博出错------>" + e.getMessage());
            return null;
        }
    }

    /**
     * 回复中ret为0表示发送成功，null或其他为失败
     */
    public static boolean parseTencentWeiboResponse(Context context, String reply) {
        if (reply == null) {
            return false;
        }
        try {
            return new JSONObject(reply).getInt("ret") == 0;
        } catch (JSONException e) {
            YokaLog.e(TAG, "解析腾讯微博回复出错------>" + e.getMessage());
            return false;
        }
    }
}
