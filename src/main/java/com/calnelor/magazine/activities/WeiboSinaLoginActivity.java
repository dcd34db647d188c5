package com.calnelor.magazine.activities;

import android.os.Bundle;

/**
 * The Sina Weibo sign-in page.
 */
public class WeiboSinaLoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TODO: this screen is written by its area developer.
        super.onCreate(savedInstanceState);
    }
}
