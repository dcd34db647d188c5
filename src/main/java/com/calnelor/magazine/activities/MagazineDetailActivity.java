package com.calnelor.magazine.activities;

import android.os.Bundle;

/**
 * The magazine reader.
 */
public class MagazineDetailActivity extends BaseActivity {

    // true while a reader is open for broadcastMagId; downloads then ask it to refresh a page
    public static boolean broadcastSwitch;
    public static String broadcastMagId;
    // page chosen in the chapter list, for the reader to show
    public static int refreshCurrent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TODO: the reader screen is written by its area developer.
        super.onCreate(savedInstanceState);
    }
}
