/*
 * Hands out strictly increasing timestamps that survive restarts by keeping the last one in
 * private preferences.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 生成期刊的创建时间，保证每次得到的时间都比之前的大
 */
public class CreateTimeUtil {

    private static final String SP_NAME = "appCurrentTime";
    private static final String KEY_CURRENT_TIME = "CurrentTime";

    /**
     * 返回当前时间与上次时间+1中较大的一个，并保存下来
     */
    public static synchronized long getAppCreateTimeAndAdd(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        long last = sp.getLong(KEY_CURRENT_TIME, 0);
        // Trace: with last 5000 and the clock at 5000, the result is 5001. A clock moved back to
        // 4000 also gives 5001. On first use last is 0, so the clock value is used.
        long time = Math.max(System.currentTimeMillis(), last + 1);
        sp.edit().putLong(KEY_CURRENT_TIME, time).commit();
        return time;
    }
}
