/*
 * Gets the device location through GpsUtil's asynchronous lookup. When a location arrives, it
 * posts latitude and longitude to the server on the AsyncTask thread pool. Nothing is sent when
 * the lookup yields no location, and the server response is ignored.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.calnelor.magazine.constants.InterfaceType;
import com.calnelor.magazine.network.Network;

import java.util.HashMap;

/**
 * 获取位置并上传，没有位置时不上传
 */
public class PositionUtil {

    private static final String TAG = "PositionUtil";

    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";

    private Context context;

    public PositionUtil(Context context) {
        this.context = context;
    }

    public void uploadLocalInformation() {
        // A new GpsUtil is created for each call. The callback runs when the lookup finishes, so
        // this method returns before any upload starts.
        new GpsUtil(context).startGetGPSAsyncTask(new GpsUtil.OnGpsInfoCallback() {
            @Override
            public void onRusult(GpsUtil.LocationInfo locationInfo) {
                if (locationInfo == null) {
                    YokaLog.d(TAG, "未得到位置信息，不上传");
                    return;
                }
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put(LATITUDE, String.valueOf(locationInfo.latitude));
                parameters.put(LONGITUDE, String.valueOf(locationInfo.longitude));
                // The network request runs off the callback's thread, on the shared pool.
                new UploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parameters);
            }
        });
    }

    private class UploadTask extends AsyncTask<HashMap<String, String>, Void, Void> {
        @Override
        protected Void doInBackground(HashMap<String, String>... params) {
            // The server response is discarded.
            Network.getInstance().requestByPostMethod(context, params[0], null,
                    InterfaceType.UPLOAD_LOCAL_INFORMATION);
            return null;
        }
    }
}
