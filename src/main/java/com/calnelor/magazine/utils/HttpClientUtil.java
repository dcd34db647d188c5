/*
 * Classifies the active network connection and, for wap-style mobile connections, routes an
 * HttpClient through a proxy. checkNetworkType returns 0 for no usable network, 1 or 2 for the two
 * wap groups, and 3 for wifi or any other network. It checks the preferred APN row first and the
 * network's extra info second. setProxy calls it and sets the client's default-proxy parameter
 * only for codes 1 and 2. Apart from constants, no state is kept between calls.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;

/**
 * 操作HttpClient对象的工具类
 * 
 */
public class HttpClientUtil {

	private static final String TAG = "HttpClientUtil";

	private static final String CTWAP = "ctwap";
	private static final String CMWAP = "cmwap";
	private static final String _3GWAP = "3gwap";
	private static final String UNIWAP = "uniwap";

	// WIFI或其他非wap网络
	private static final int TYPE_OTHER_NET = 3;
	// 移动联通wap网络
	private static final int TYPE_CM_CU_WAP = 1;
	// 电信wap网络
	private static final int TYPE_CT_WAP = 2;
	// 网络断开
	private static final int TYPE_NET_WORK_DISABLED = 0;
	/**
	 * 添加操作代理
	 * 
	 * @param ctx
	 * @param httpClient
	 */
	public static void setProxy(Context ctx, HttpClient httpClient) {
		// Codes 0 and 3 leave the client's parameters untouched, so a proxy set earlier on the
		// same client stays in place.
		int netType = checkNetworkType(ctx);
		String host = null;
		int port = -1;
		switch (netType) {
		case TYPE_CM_CU_WAP:
			host = Proxy.getDefaultHost();

			// When the system reports no default host, a fixed fallback host is used so this
			// branch always sets a proxy.
			if (host == null) {
				// 代理的联通的wap时
				host = "10.0.0.172";
			}
			YokaLog.d(TAG, "当前联网host------>" + host);
			// The port is only read and logged; the proxy below always uses port 80.
			port = Proxy.getPort(ctx);
			YokaLog.d(TAG, "当前联网port------>" + port);
			// 设置代理,端口固定为80
			HttpHost httpHost = new HttpHost(host, 80);
			httpClient.getParams().setParameter(
					ConnRoutePNames.DEFAULT_PROXY,
					httpHost);
			break;
		case TYPE_CT_WAP:
			// The system host and port are used unchanged here, unlike the fixed port 80 above.
			// Without a system host no proxy is set.
			host = Proxy.getDefaultHost();
			YokaLog.d(TAG, "当前联网host------>" + host);
			port = Proxy.getPort(ctx);
			YokaLog.d(TAG, "当前联网port------>" + port);
			// 设置代理
			if (host != null) {
				httpHost = new HttpHost(host, port);
				httpClient.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY,
						httpHost);
			}
			break;
		case TYPE_OTHER_NET:
			break;
		case TYPE_NET_WORK_DISABLED:
			break;
		}
	}

	  /**
	   * A query on this APN URI can be refused for lack of permission; that case is caught below
	   * and the extra info decides instead.
	   */
	  private static Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	  /**
	   * <pre>
	   * 检查当前的网络类型
	   * 返回的结果 1 表示移动联通wap网络, 2表示电信wap网络、0表示当前网络不可用、 3表示其他网络(wifi或非wap)
	   * @param ctx
	   * @return
	   */
	public static int checkNetworkType(Context ctx) {
		// Remains 0 when there is no active or available network, or when any exception is thrown.
		int netType = TYPE_NET_WORK_DISABLED;
		NetworkInfo networkInfo = null;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isAvailable()) {
				int nType = networkInfo.getType();
				// Wifi gives 3 whatever the APN settings are.
				if (nType == ConnectivityManager.TYPE_WIFI) {
					YokaLog.d(TAG, "wifi网络");
					netType = TYPE_OTHER_NET;
				} else {
					if (nType == ConnectivityManager.TYPE_MOBILE) {

		            // The preferred APN's user field is checked before the extra info, and a user
		            // starting with ctwap returns telecom wap at once. An APN table that cannot be
		            // read (no permission) leaves the extra info to decide.
		            Cursor cursor = null;
		            try {
		                cursor = ctx.getContentResolver().query(PREFERRED_APN_URI, null, null, null, null);
		            } catch (SecurityException e) {
		                e.printStackTrace();
		            }
		            // Only a non-blank user that starts with "ctwap" gives code 2, and this match
		            // is case-sensitive. The cursor is closed before that early return and
		            // otherwise closed just below.
		            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex("user") >= 0) {
		                String user = cursor.getString(cursor.getColumnIndex("user"));
		                if(StringUtils.isNotBlank(user)){
		                   YokaLog.d(TAG, "代理："+cursor.getString(cursor.getColumnIndex("proxy")));
		                   if(user.startsWith(CTWAP)){
		                    YokaLog.d(TAG, "电信wap网络");
		                    netType = TYPE_CT_WAP;
		                    cursor.close();
		                    return netType;
		                   }
		                }
		              }
		            if (cursor != null) {
		                cursor.close();
		            }
					
					String extraInfo = networkInfo.getExtraInfo();
					YokaLog.d(TAG, "extraInfo------>" + extraInfo);
					if (extraInfo != null) {
						// Lowercasing lets "CMWAP" match too, but equality is exact, so any other
						// extra info falls through to code 3.
						extraInfo = extraInfo.toLowerCase();
						if (extraInfo.equals(CMWAP)||extraInfo.equals(_3GWAP)||extraInfo.equals(UNIWAP)) {
							YokaLog.d(TAG, "移动联通wap网络");
							netType = TYPE_CM_CU_WAP;
							return netType;
						}
					}
					}
					// Reached both for mobile connections that matched no wap name and for
					// connection types that are neither wifi nor mobile.
					netType = TYPE_OTHER_NET;
				}
			} else {
				YokaLog.d(TAG, "无可用网络");
			}
		} catch (Exception ex) {
			// The exception is swallowed, and because netType is set only right before each return
			// or at the end of the mobile branch, the result here is 0.
			ex.printStackTrace();
		}
		return netType;
	}
}
