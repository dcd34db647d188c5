// Stand-in for the Sina Weibo SDK's Weibo entry point. No network: the sign-in hands back a token at
// once, the friends call answers from the list kept here and an accepted post is recorded in POSTS
// (and printed).
package com.weibo.net;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.xt.inter.SinaWeiboBean;
import com.xt.inter.SinaWeiboExpandListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Weibo {

    public static final String SINA_WEIBO_BEAN = "sina_weibo_bean";

    /** The friends the service lists for the signed-in user. */
    public static final List<String> FRIENDS = new ArrayList<String>(Arrays.asList("时尚小编", "旅行家", "美食达人"));

    /** The lifetime (seconds) of the tokens the sign-in hands back. */
    public static String expiresIn = "86400";

    /** Accepted posts: {token, status, picture path, lon, lat}. */
    public static final List<String[]> POSTS = Collections.synchronizedList(new ArrayList<String[]>());

    private static Weibo instance;
    private Token accessToken;
    private SinaWeiboExpandListener listener;

    public static synchronized Weibo getInstance() {
        if (instance == null) {
            instance = new Weibo();
        }
        return instance;
    }

    public void setAccessToken(Token token) {
        this.accessToken = token;
    }

    /** Starts the sign-in: the listener is asked to show the sign-in page. */
    public void authorize(Activity activity, SinaWeiboExpandListener listener) {
        this.listener = listener;
        listener.startLoginPageActivity(new SinaWeiboBean());
    }

    /** The sign-in page's end: the user signed in, the token goes to the listener of authorize(). */
    public void signIn(SinaWeiboBean bean) {
        Bundle values = new Bundle();
        values.putString("access_token", "sina-" + System.currentTimeMillis());
        values.putString("expires_in", expiresIn);
        values.putString("uid", "1001");
        listener.onComplete(values);
    }

    public String[] getFriends(String token, String uid) throws WeiboException {
        if (TextUtils.isEmpty(token)) {
            throw new WeiboException("no access token");
        }
        return FRIENDS.toArray(new String[FRIENDS.size()]);
    }

    /** Posts a status with a picture under the token set on this instance. */
    public void upload(String status, String picPath, String lon, String lat) throws WeiboException {
        if (accessToken == null || TextUtils.isEmpty(accessToken.getToken())) {
            throw new WeiboException("no access token");
        }
        if (!new File(picPath).isFile()) {
            throw new WeiboException("no picture " + picPath);
        }
        POSTS.add(new String[] { accessToken.getToken(), status, picPath, lon, lat });
        System.out.println("[sina] post: " + status + " | " + picPath);
    }
}
