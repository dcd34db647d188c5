/*
 * Stores the daily push switch as an int in the shared "YOKA_SP" preference file, which PushUtil
 * also uses for its polling data.
 */
package com.calnelor.magazine.utils;

import android.content.Context;

/**
 * 设置项的存取
 */
public class PreferenceUtil {

    private static final String SP_NAME = "YOKA_SP";

    private static final String PUSH_INFO_STATE = "push_info_state";

    /**
     * 每日精华推送开关：1 打开，0 关闭，默认打开
     */
    public static int getPushInfoState(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .getInt(PUSH_INFO_STATE, 1);
    }

    public static void setPushInfoState(Context context, int state) {
        // commit writes synchronously, so a following read sees the new value. The calling thread
        // is held for the disk write.
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
                .putInt(PUSH_INFO_STATE, state).commit();
    }
}
