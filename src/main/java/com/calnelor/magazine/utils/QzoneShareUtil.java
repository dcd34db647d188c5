package com.calnelor.magazine.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.calnelor.magazine.R;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ空间：用授权后保存的token在后台发表说说，结束后提示成功或失败
 */
public class QzoneShareUtil {

    private static final String TAG = "QzoneShareUtil";

    private static final String SP_NAME = "qzone";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_OPEN_ID = "openid";

    private static final String APP_ID = "YOUR_QZONE_APP_ID";

    private static final String ADD_TOPIC_URL = "https://graph.qq.com/shuoshuo/add_topic";

    private static QzoneShareUtil instance;

    private Context context;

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
        final String token = sp.getString(KEY_ACCESS_TOKEN, null);
        final String openId = sp.getString(KEY_OPEN_ID, "");
        new Thread() {
            public void run() {
                boolean success = false;
                if (TextUtils.isEmpty(token)) {
                    YokaLog.d(TAG, "QQ空间未授权");
                } else {
                    Map<String, String> fields = new LinkedHashMap<String, String>();
                    fields.put("oauth_consumer_key", APP_ID);
                    fields.put("access_token", token);
                    fields.put("openid", openId);
                    fields.put("format", "json");
                    fields.put("con", text);
                    if (!TextUtils.isEmpty(imageUrl)) {
                        fields.put("richtype", "1");
                        fields.put("richval", imageUrl);
                    }
                    try {
                        String reply = SinaWeiboUtil.request(ADD_TOPIC_URL,
                                fields, null, null);
                        success = new JSONObject(reply).getInt("ret") == 0;
                    } catch (IOException e) {
                        YokaLog.e(TAG, "分享到QQ空间出错------>" + e.getMessage());
                    } catch (JSONException e) {
                        YokaLog.e(TAG, "解析QQ空间回复出错------>" + e.getMessage());
                    }
                }
                final boolean result = success;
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
