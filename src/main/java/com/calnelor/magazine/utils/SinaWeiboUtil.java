package com.calnelor.magazine.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.calnelor.magazine.R;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新浪微博：保存授权信息、获取好友名字、发送带图片的微博
 */
public class SinaWeiboUtil {

    private static final String TAG = "SinaWeiboUtil";

    private static final String SP_NAME = "sina_weibo";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRES_IN = "expires_in";
    private static final String KEY_UID = "uid";
    private static final String KEY_LOGIN_TIME = "login_time";

    private static final String FRIENDS_URL = "https://api.weibo.com/2/friendships/friends.json";
    private static final String UPLOAD_URL = "https://upload.api.weibo.com/2/statuses/upload.json";

    private static SinaWeiboUtil instance;

    private Context context;

    private Handler handler = new Handler(Looper.getMainLooper());

    private String[] cacheFriends;

    private SinaWeiboUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SinaWeiboUtil getInstance(Context context) {
        if (instance == null) {
            instance = new SinaWeiboUtil(context);
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public void setSinaAccessToken(String token) {
        getPreferences().edit().putString(KEY_ACCESS_TOKEN, token).commit();
    }

    public void setSinaTokenExpireIn(String expiresIn) {
        getPreferences().edit().putString(KEY_EXPIRES_IN, expiresIn).commit();
    }

    public void setSinaUid(String uid) {
        getPreferences().edit().putString(KEY_UID, uid).commit();
    }

    /**
     * 记录授权时间，用来判断token是否过期
     */
    public void signLoginTime() {
        getPreferences().edit()
                .putLong(KEY_LOGIN_TIME, System.currentTimeMillis()).commit();
    }

    /**
     * token的有效期(秒)
     */
    public String getSinaTokenExpireIn() {
        return getPreferences().getString(KEY_EXPIRES_IN, null);
    }

    /**
     * 未过期的token，没有或已过期时返回null
     */
    public String getEffectiveSinaToken() {
        SharedPreferences sp = getPreferences();
        String token = sp.getString(KEY_ACCESS_TOKEN, null);
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        long expiresIn;
        try {
            expiresIn = Long.parseLong(sp.getString(KEY_EXPIRES_IN, ""));
        } catch (NumberFormatException e) {
            // 不知道有效期时按有效处理
            return token;
        }
        long loginTime = sp.getLong(KEY_LOGIN_TIME, 0);
        if (System.currentTimeMillis() > loginTime + expiresIn * 1000) {
            return null;
        }
        return token;
    }

    public void clearCacheFriends() {
        cacheFriends = null;
    }

    /**
     * 获取关注的好友名字，在UI线程回调；失败时提示
     */
    public void getFriendsList(final FriendsNameListener listener) {
        if (cacheFriends != null) {
            listener.nameReceiver(cacheFriends);
            return;
        }
        final String token = getEffectiveSinaToken();
        final String uid = getPreferences().getString(KEY_UID, "");
        new Thread() {
            public void run() {
                String[] names = null;
                try {
                    String reply = request(FRIENDS_URL + "?count=200&uid="
                            + URLEncoder.encode(uid, "UTF-8") + "&access_token="
                            + URLEncoder.encode(String.valueOf(token), "UTF-8"),
                            null, null, null);
                    JSONArray users = new JSONObject(reply).getJSONArray("users");
                    names = new String[users.length()];
                    for (int i = 0; i < users.length(); i++) {
                        names[i] = users.getJSONObject(i).getString("screen_name");
                    }
                } catch (IOException e) {
                    YokaLog.e(TAG, "获取好友出错------>" + e.getMessage());
                } catch (JSONException e) {
                    YokaLog.e(TAG, "解析好友出错------>" + e.getMessage());
                }
                final String[] result = names;
                handler.post(new Runnable() {
                    public void run() {
                        if (result == null) {
                            Toast.makeText(context, R.string.get_friend_list_error,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            cacheFriends = result;
                            listener.nameReceiver(result);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * 在后台发送带图片的微博，结束后提示成功或失败
     */
    public void upload(Context context, Weibo weibo, final String picPath,
            final String status, final String lon, final String lat)
            throws WeiboException {
        final String token = getEffectiveSinaToken();
        new Thread() {
            public void run() {
                boolean success = false;
                Map<String, String> fields = new LinkedHashMap<String, String>();
                fields.put("access_token", String.valueOf(token));
                fields.put("status", status);
                if (!TextUtils.isEmpty(lon) && !TextUtils.isEmpty(lat)) {
                    fields.put("long", lon);
                    fields.put("lat", lat);
                }
                try {
                    String reply = request(UPLOAD_URL, fields, "pic", picPath);
                    success = new JSONObject(reply).has("id");
                } catch (IOException e) {
                    YokaLog.e(TAG, "发送微博出错------>" + e.getMessage());
                } catch (JSONException e) {
                    YokaLog.e(TAG, "解析发送结果出错------>" + e.getMessage());
                }
                final boolean result = success;
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(SinaWeiboUtil.this.context,
                                result ? R.string.weibo_share_success
                                        : R.string.weibo_share_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.start();
    }

    /**
     * fields为null时GET，否则以multipart/form-data POST(filePath不为null时附带文件)。
     * 返回回复的内容，状态不是200时抛IOException。
     */
    static String request(String url, Map<String, String> fields,
            String fileField, String filePath) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5 * 1000);
        conn.setReadTimeout(20 * 1000);
        try {
            if (fields != null) {
                String boundary = "----YokaBoundary" + System.currentTimeMillis();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=" + boundary);
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + field.getKey() + "\"\r\n\r\n").getBytes("UTF-8"));
                    out.write(String.valueOf(field.getValue()).getBytes("UTF-8"));
                    out.write("\r\n".getBytes("UTF-8"));
                }
                if (filePath != null) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + fileField + "\"; filename=\"pic.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
                            .getBytes("UTF-8"));
                    FileInputStream in = new FileInputStream(filePath);
                    try {
                        copy(in, out);
                    } finally {
                        in.close();
                    }
                    out.write("\r\n".getBytes("UTF-8"));
                }
                out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
                out.close();
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                copy(in, bytes);
            } finally {
                in.close();
            }
            return bytes.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out)
            throws IOException {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public interface FriendsNameListener {
        public void nameReceiver(String[] names);
    }
}
