/*
 * Sends a single fire-and-forget GET to an ad tracking URL on a background thread; the response is
 * ignored and only the outcome is logged.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 跟踪记录入口广告的发送
 * 
 * 
 */
public class EntranceAdTracer extends AsyncTask<String, Void, Void> {
	private static final String TAG = "EntranceAdTracer";

	private Context context;
	/**
	 * The socket read timeout is 7 s and the connect timeout is 5 s; both go into the client built
	 * for each request.
	 */
	private static int SOCKET_TIME_OUT = 7000;
	private static int CONNECTION_TIME_OUT = 5000;

	public EntranceAdTracer(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(String... params) {
		// Only the first argument is used; calling execute() with no URL throws
		// ArrayIndexOutOfBoundsException here.
		String url = params[0];
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams,
				CONNECTION_TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIME_OUT);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		// Proxy settings come from HttpClientUtil for the stored context.
		HttpClientUtil.setProxy(context, httpClient);

		HttpUriRequest httpUriRequest = new HttpGet(url);
		try {
			// The response is neither read nor checked, so any status counts as sent; the shutdown
			// in finally releases the connection.
			httpClient.execute(httpUriRequest);
			YokaLog.d(TAG, "请求------>" + url);
		} catch (ClientProtocolException e) {
			YokaLog.d(TAG, "请求------>" + url + "出现异常" + e.getMessage());
		} catch (IOException e) {
			YokaLog.d(TAG, "请求------>" + url + "出现异常" + e.getMessage());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return null;
	}

}
