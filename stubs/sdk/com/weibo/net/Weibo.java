// Stand-in for the Sina Weibo SDK's Weibo entry point (keeps the token; no network).
package com.weibo.net;

public class Weibo {

    public static final String SINA_WEIBO_BEAN = "sina_weibo_bean";

    private static Weibo instance;
    private Token accessToken;

    public static synchronized Weibo getInstance() {
        if (instance == null) {
            instance = new Weibo();
        }
        return instance;
    }

    public void setAccessToken(Token token) {
        this.accessToken = token;
    }
}
