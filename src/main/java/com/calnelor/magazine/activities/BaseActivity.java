/*
 * Each subclass joins the application's ActivityManager stack in onCreate and leaves it in
 * onDestroy, so exitAllActivities can finish every live screen at once.
 */
package com.calnelor.magazine.activities;

import android.app.Activity;
import android.os.Bundle;

import com.calnelor.magazine.application.MagazineApplication;

/**
 * Activity that registers itself with the app's ActivityManager while it lives.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityManager().pushActivity(this);
    }

    @Override
    protected void onDestroy() {
        getActivityManager().popActivity(this);
        super.onDestroy();
    }

    private ActivityManager getActivityManager() {
        return ((MagazineApplication) getApplication()).getActivityManager();
    }

    /**
     * Closes every activity of the app.
     */
    public void exitAllActivities() {
        getActivityManager().popAllActivity();
    }

    public int getStackSize() {
        return getActivityManager().getSize();
    }

    /**
     * Takes the activity off the stack at once instead of waiting for onDestroy; the later
     * popActivity in onDestroy then finds nothing and changes nothing.
     */
    public void exitCurrentActivity(Activity activity) {
        getActivityManager().popActivity(activity);
        activity.finish();
    }
}
