// Stand-in for the Sina Weibo SDK's AccessToken.
package com.weibo.net;

public class AccessToken extends Token {

    private String secret;
    private String uid;

    public AccessToken(String token, String secret) {
        setToken(token);
        this.secret = secret;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
