/*
 * Holds one shared stack of activities: pushActivity adds on top, popActivity takes out a given
 * one wherever it sits, and popAllActivity finishes them newest first until the stack is empty.
 */
package com.calnelor.magazine.activities;

import android.app.Activity;

import java.util.Stack;

/**
 * Keeps the live activities of the app in a stack so that they can be closed together.
 */
public class ActivityManager {

    private static ActivityManager instance;
    private Stack<Activity> activityStack = new Stack<Activity>();

    private ActivityManager() {
    }

    /**
     * Creates the single instance on the first call; synchronized so that two threads cannot each
     * create one.
     */
    public static synchronized ActivityManager getActivityManagerInstance() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        return instance;
    }

    public void pushActivity(Activity activity) {
        activityStack.push(activity);
    }

    public void popActivity(Activity activity) {
        // Removes the first matching entry at any depth; an activity that is not on the stack
        // leaves it unchanged.
        activityStack.remove(activity);
    }

    /**
     * Finishes every activity on the stack, the newest first.
     */
    public void popAllActivity() {
        while (!activityStack.isEmpty()) {
            Activity activity = activityStack.pop();
            activity.finish();
        }
    }

    public int getSize() {
        return activityStack.size();
    }
}
