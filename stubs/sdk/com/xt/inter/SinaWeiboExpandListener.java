// Stand-in for the com.xt.inter Sina Weibo sign-in listener interface.
package com.xt.inter;

import android.os.Bundle;

import com.weibo.net.DialogError;
import com.weibo.net.WeiboException;

public interface SinaWeiboExpandListener {

    void onComplete(Bundle values);

    void onError(DialogError e);

    void onCancel();

    void onWeiboException(WeiboException e);

    void startLoginPageActivity(SinaWeiboBean swBean);
}
