package com.calnelor.magazine.activities;

import android.os.Bundle;

/**
 * Lists the recommended applications.
 */
public class RecommendActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TODO: this screen is written by its area developer.
        super.onCreate(savedInstanceState);
    }
}
