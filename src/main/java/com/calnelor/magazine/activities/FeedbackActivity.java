package com.calnelor.magazine.activities;

import android.os.Bundle;

/**
 * Lets the user send feedback.
 */
public class FeedbackActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TODO: this screen is written by its area developer.
        super.onCreate(savedInstanceState);
    }
}
