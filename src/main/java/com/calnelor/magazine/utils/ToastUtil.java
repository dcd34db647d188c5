/*
 * Builds a toast with a short or long duration, shows it at once and returns it so the caller can
 * cancel it later.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 显示Toast
 */
public class ToastUtil {

    /**
     * 显示并返回该Toast
     */
    public static Toast showToast(Context context, String text, boolean longDuration) {
        Toast toast = Toast.makeText(context, text,
                longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }
}
