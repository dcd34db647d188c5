package com.calnelor.magazine.activities;

import android.os.Bundle;

/**
 * Shows the entrance ad after the splash screen, then opens MainActivity.
 */
public class EntranceAdActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TODO: this screen is written by its area developer.
        super.onCreate(savedInstanceState);
    }
}
