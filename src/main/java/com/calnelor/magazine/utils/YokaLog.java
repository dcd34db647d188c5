/*
 * Forwards each log level to android.util.Log; String.valueOf turns a null message into the text
 * "null", so Log always receives a string.
 */
package com.calnelor.magazine.utils;

import android.util.Log;

/**
 * 日志输出的封装，统一经过android.util.Log输出
 */
public class YokaLog {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
