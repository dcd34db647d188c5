// Stand-in for the Sina Weibo SDK's Token.
package com.weibo.net;

public class Token {

    private String token;
    private String expiresIn;

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }
}
