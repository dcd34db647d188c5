/*
 * Builds a fresh DeviceInfo on every call from Build, the display metrics and the package manager.
 * It substitutes empty strings for any null text, so callers such as CheckUpdateUtil can use the
 * values without null checks.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.util.DisplayMetrics;

import com.calnelor.magazine.entities.DeviceInfo;

/**
 * 获取设备信息
 */
public class DeviceInfoUtil {

    private static final String TAG = "DeviceInfoUtil";

    /**
     * 机型、屏幕宽高(像素)、软件版本、系统版本，字符串都不为null
     */
    public static DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceModel(Build.MODEL == null ? "" : Build.MODEL);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Pixel sizes from the display metrics as they are at call time, so they follow the
        // current orientation.
        deviceInfo.setScreenWidth(dm.widthPixels);
        deviceInfo.setScreenHeight(dm.heightPixels);
        String softVersion = null;
        try {
            softVersion = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            YokaLog.d(TAG, "获取软件版本出错------>" + e.getMessage());
        }
        deviceInfo.setSoftVersion(softVersion == null ? "" : softVersion);
        deviceInfo.setSystemVersion(Build.VERSION.RELEASE == null ? ""
                : Build.VERSION.RELEASE);
        return deviceInfo;
    }
}
