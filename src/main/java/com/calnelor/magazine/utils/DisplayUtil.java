/*
 * Converts density-independent pixels to physical pixels using the screen density, and rounds to
 * the nearest pixel.
 */
package com.calnelor.magazine.utils;

import android.content.Context;

/**
 * 屏幕单位换算
 */
public class DisplayUtil {

    public static int dipToPx(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values, so 33 dip at density 1.5 gives 49.5
        // + 0.5 = 50.
        return (int) (dip * density + 0.5f);
    }
}
