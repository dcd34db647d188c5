/*
 * Sends a device registration request with no body parameters on the AsyncTask thread pool, and
 * only logs the server's reply on the UI thread.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.calnelor.magazine.constants.InterfaceType;
import com.calnelor.magazine.network.Network;

/**
 * 启动时把设备注册到服务器。设备信息(机型、屏幕、版本、uuid、渠道、联网方式)都在请求头中。
 */
public class RegisterDeviceInfoUtil {

    private static final String TAG = "RegisterDeviceInfoUtil";

    private Context context;

    public RegisterDeviceInfoUtil(Context context) {
        this.context = context;
    }

    public void registerDeviceInfo() {
        // No arguments are passed; Network builds the whole request for this interface type.
        new RegisterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class RegisterTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Waits on the worker thread for the response string, which may be null.
            return Network.getInstance().requestByPostMethod(context, null,
                    null, InterfaceType.REGISTER_DEVICE_INFO);
        }

        @Override
        protected void onPostExecute(String result) {
            // The result is only logged, and a failed request is not retried.
            YokaLog.d(TAG, "注册设备返回------>" + result);
        }
    }
}
