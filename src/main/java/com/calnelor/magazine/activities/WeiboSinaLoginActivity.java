/*
 * A sign-in page with no layout of its own. onCreate reads the SinaWeiboBean from the intent,
 * passes it to Weibo.signIn and finishes straight away.
 */
package com.calnelor.magazine.activities;

import android.os.Bundle;

import com.weibo.net.Weibo;
import com.xt.inter.SinaWeiboBean;

/**
 * The Sina Weibo sign-in page, opened by SinaWeiboExpandImpl.startLoginPageActivity with the bean
 * under Weibo.SINA_WEIBO_BEAN. The SDK signs the user in and hands the token to the listener given
 * to Weibo.authorize; then the page closes.
 */
public class WeiboSinaLoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SinaWeiboBean bean = (SinaWeiboBean) getIntent().getSerializableExtra(Weibo.SINA_WEIBO_BEAN);
        Weibo.getInstance().signIn(bean);
        // Closes right after signIn returns, so the user is brought back to the screen that opened
        // it.
        finish();
    }
}
