/*
 * Checks whether external storage is mounted and whether its usable space covers a given number of
 * megabytes.
 */
package com.calnelor.magazine.utils;

import android.os.Environment;

/**
 * SD卡状态
 */
public class SdCardUtil {

    /**
     * SD卡是否已挂载
     */
    public static boolean exists() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * SD卡剩余空间是否不少于mb兆
     */
    public static boolean isAvaiableSpace(int mb) {
        long free = Environment.getExternalStorageDirectory().getUsableSpace();
        // Casting to long first avoids int overflow: 4096 MB is 4,294,967,296 bytes, which is
        // beyond int range.
        return free >= (long) mb * 1024 * 1024;
    }
}
