/*
 * Keeps Sina Weibo authorization data in its own "sina_weibo" preference file. It uses that data
 * to fetch the user's friend names and to post a picture status through the Weibo SDK. Token,
 * lifetime, uid and login time are saved by separate setters, and effectiveToken combines them to
 * decide whether the token is still within its lifetime. Network work runs on new threads, and
 * results come back through a main-looper Handler, which also updates the friend-name cache on the
 * UI thread. A single instance holds the application context.
 */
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

/**
 * 新浪微博：保存授权信息、获取好友名字、发送带图片的微博(经SDK)
 */
public class SinaWeiboUtil {

    private static final String TAG = "SinaWeiboUtil";

    private static final String SP_NAME = "sina_weibo";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRES_IN = "expires_in";
    private static final String KEY_UID = "uid";
    private static final String KEY_LOGIN_TIME = "login_time";

    private static SinaWeiboUtil instance;

    private Context context;

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The last friend list fetched successfully. It is set only from the main-looper handler and
     * cleared by clearCacheFriends and clearSinaToken.
     */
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
        // Each setter commits separately. The expiry check measures the lifetime from the time
        // stored by signLoginTime.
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
        return effectiveToken(getPreferences());
    }

    /**
     * 保存的token在有效期内时返回它（新浪和腾讯微博的保存格式相同），否则返回null
     */
    static String effectiveToken(SharedPreferences sp) {
        // A missing or empty token counts as not authorized.
        String token = sp.getString(KEY_ACCESS_TOKEN, null);
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        long expiresIn;
        try {
            // The lifetime is a string in seconds. When none is saved, "" is parsed and throws.
            expiresIn = Long.parseLong(sp.getString(KEY_EXPIRES_IN, ""));
        } catch (NumberFormatException e) {
            // 不知道有效期时按有效处理
            return token;
        }
        // Without a login time the start is 0, so any lifetime has long passed and null is
        // returned.
        long loginTime = sp.getLong(KEY_LOGIN_TIME, 0);
        // Example: a login at T ms with lifetime "86400" stays valid until T + 86,400,000 ms.
        if (System.currentTimeMillis() > loginTime + expiresIn * 1000) {
            return null;
        }
        return token;
    }

    public void clearCacheFriends() {
        cacheFriends = null;
    }

    /**
     * 解除绑定：清除保存的授权信息
     */
    public void clearSinaToken() {
        // clear removes every key in the sina_weibo file, including uid and login time.
        getPreferences().edit().clear().commit();
        cacheFriends = null;
    }

    /**
     * 获取关注的好友名字，在UI线程回调；失败时提示
     */
    public void getFriendsList(final FriendsNameListener listener) {
        // A cached list is delivered synchronously with no request, so the listener runs before
        // this method returns.
        if (cacheFriends != null) {
            listener.nameReceiver(cacheFriends);
            return;
        }
        // Token and uid are read on the calling thread and captured for the worker thread.
        final String token = getEffectiveSinaToken();
        final String uid = getPreferences().getString(KEY_UID, "");
        new Thread() {
            public void run() {
                String[] names = null;
                try {
                    names = Weibo.getInstance().getFriends(token, uid);
                } catch (WeiboException e) {
                    YokaLog.e(TAG, "获取好友出错------>" + e.getMessage());
                }
                final String[] result = names;
                handler.post(new Runnable() {
                    public void run() {
                        // On failure the cache is left as it was and the listener is not called;
                        // only a toast appears.
                        if (result == null) {
                            Toast.makeText(context, R.string.get_friend_list_error,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // The cache is written on the main thread, the same thread that runs
                            // the posted callbacks.
                            cacheFriends = result;
                            listener.nameReceiver(result);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * 在后台用weibo上的token发送带图片的微博(经纬度都有时附带)，结束后提示成功或失败
     */
    public void upload(Context context, final Weibo weibo, final String picPath,
            final String status, final String lon, final String lat)
            throws WeiboException {
        new Thread() {
            public void run() {
                boolean success = false;
                // Coordinates are attached only when both are non-empty; otherwise both are passed
                // as null.
                boolean located = !TextUtils.isEmpty(lon) && !TextUtils.isEmpty(lat);
                try {
                    weibo.upload(status, picPath, located ? lon : null, located ? lat : null);
                    // Success means upload returned without a WeiboException.
                    success = true;
                } catch (WeiboException e) {
                    YokaLog.e(TAG, "发送微博出错------>" + e.getMessage());
                }
                final boolean result = success;
                handler.post(new Runnable() {
                    public void run() {
                        // The parameter named context shadows the field, so
                        // SinaWeiboUtil.this.context selects the stored application context.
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
     * Receives friend names on the UI thread, either from the cached array or from a finished
     * request.
     */
    public interface FriendsNameListener {
        public void nameReceiver(String[] names);
    }
}
