package com.calnelor.magazine.activities;

import android.os.Bundle;

/**
 * Lets the user pick a friend to mention in a share.
 */
public class FriendListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TODO: this screen is written by its area developer.
        super.onCreate(savedInstanceState);
    }
}
