package com.calnelor.magazine.activities;

import android.os.Bundle;

/**
 * Manages the accounts used for sharing.
 */
public class WeiboLogin130Activity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TODO: this screen is written by its area developer.
        super.onCreate(savedInstanceState);
    }
}
