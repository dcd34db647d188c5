/*
 * Posts text, optionally with an image link, to QQ Zone through the Qzone SDK. Before posting, it
 * checks the stored login against its lifetime. If that login is missing or expired,
 * QzoneApi.login runs on the calling thread, and its token, lifetime, openid and login time are
 * saved. The post itself runs on a new thread, and the outcome is shown as a toast posted to the
 * main looper.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.calnelor.magazine.R;

import com.tencent.qzone.QzoneApi;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ空间：用保存的token(没有或已过期时先登录并保存)在后台发表说说，结束后提示成功或失败(经SDK)
 */
public class QzoneShareUtil {

    private static final String TAG = "QzoneShareUtil";

    private static final String SP_NAME = "qzone";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRES_IN = "expires_in";
    private static final String KEY_OPEN_ID = "openid";
    private static final String KEY_LOGIN_TIME = "login_time";

    private static final String APP_ID = "YOUR_QZONE_APP_ID";

    /**
     * Created lazily under the class lock. It holds the application context, so it does not keep
     * an activity alive.
     */
    private static QzoneShareUtil instance;

    private Context context;

    /**
     * Bound to the main looper so a worker thread can show a Toast on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private QzoneShareUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized QzoneShareUtil getInstance(Context context) {
        if (instance == null) {
            instance = new QzoneShareUtil(context);
        }
        return instance;
    }

    /**
     * imageUrl不为空时作为图片附在说说中
     */
    public void shareToQzone(final String text, final String imageUrl) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        // expires_in is stored as the string login returns, in seconds; with nothing saved it is
        // "0".
        long expiresIn = Long.parseLong(sp.getString(KEY_EXPIRES_IN, "0"));
        // The token counts as valid until login time plus lifetime in milliseconds, so a lifetime
        // of "3600" lasts 3,600,000 ms after login. With nothing saved the deadline is 0, so the
        // first share always logs in.
        if (System.currentTimeMillis() > sp.getLong(KEY_LOGIN_TIME, 0) + expiresIn * 1000) {
            Bundle values = QzoneApi.login(context);
            sp.edit().putString(KEY_ACCESS_TOKEN, values.getString("access_token"))
                    .putString(KEY_EXPIRES_IN, values.getString("expires_in"))
                    .putString(KEY_OPEN_ID, values.getString("openid"))
                    .putLong(KEY_LOGIN_TIME, System.currentTimeMillis()).commit();
        }
        // Read after any login, so a newly obtained token is used. It is captured as a final for
        // the worker thread.
        final String token = sp.getString(KEY_ACCESS_TOKEN, null);
        final String openId = sp.getString(KEY_OPEN_ID, "");
        new Thread() {
            public void run() {
                boolean success = false;
                // With an empty token no request is made, and the failure toast is shown.
                if (TextUtils.isEmpty(token)) {
                    YokaLog.d(TAG, "QQ空间未授权");
                } else {
                    // LinkedHashMap keeps the fields in insertion order.
                    Map<String, String> fields = new LinkedHashMap<String, String>();
                    fields.put("oauth_consumer_key", APP_ID);
                    fields.put("access_token", token);
                    fields.put("openid", openId);
                    fields.put("format", "json");
                    fields.put("con", text);
                    if (!TextUtils.isEmpty(imageUrl)) {
                        // The image link is sent only when it is non-empty.
                        fields.put("richtype", "1");
                        fields.put("richval", imageUrl);
                    }
                    try {
                        String reply = QzoneApi.addTopic(fields);
                        // Counts as success only when the reply's ret equals 0. A reply that has
                        // no ret or is not JSON counts as failure.
                        success = new JSONObject(reply).getInt("ret") == 0;
                    } catch (JSONException e) {
                        YokaLog.e(TAG, "解析QQ空间回复出错------>" + e.getMessage());
                    }
                }
                final boolean result = success;
                // A toast is posted for both outcomes.
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(context,
                                result ? R.string.weibo_share_success
                                        : R.string.weibo_share_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.start();
    }
}
