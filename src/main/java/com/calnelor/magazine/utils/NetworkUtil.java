/*
 * Reads the active network from ConnectivityManager to report whether a connection is up and to
 * name the kind of connection. Both public queries go through one helper that tolerates a missing
 * service.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetworkUtil {

    /**
     * 当前有已连接的网络
     */
    public static boolean isAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        // Gives the same result as isAvailable.
        return isAvailable(context);
    }

    /**
     * 当前联网方式的名称：wifi，移动网络为接入点名称(如cmwap，没有时为mobile)，
     * 其他为类型名；没有活动网络时为null
     */
    public static String getCurrentNetworkTypeName(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null) {
            return null;
        }
        // Examples: Wi-Fi gives "wifi"; mobile with extra info "CMWAP" gives "cmwap"; mobile with
        // no extra info gives "mobile"; any other type gives its lowercased type name, or "other"
        // when there is none.
        switch (info.getType()) {
        case ConnectivityManager.TYPE_WIFI:
            return "wifi";
        case ConnectivityManager.TYPE_MOBILE:
            String apn = info.getExtraInfo();
            return apn == null ? "mobile" : apn.toLowerCase();
        default:
            String typeName = info.getTypeName();
            return typeName == null ? "other" : typeName.toLowerCase();
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null both when the service is unavailable and when no network is active, and
        // callers treat both as no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
