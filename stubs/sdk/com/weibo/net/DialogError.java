// Stand-in for the Sina Weibo SDK's DialogError (an error of the sign-in page).
package com.weibo.net;

public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;
}
