package com.calnelor.magazine.activities;

import android.os.Bundle;

/**
 * Shows one application sent by a push message.
 */
public class PushAppDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TODO: this screen is written by its area developer.
        super.onCreate(savedInstanceState);
    }
}
