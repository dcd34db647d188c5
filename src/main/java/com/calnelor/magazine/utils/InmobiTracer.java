/*
 * Reports ad impressions and closes to the app's server. traceAD packs the ad id and action into a
 * parameter map, and a pooled AsyncTask posts it through the shared Network instance; the response
 * is ignored.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.calnelor.magazine.constants.InterfaceType;
import com.calnelor.magazine.network.Network;

import java.util.HashMap;

/**
 * 上报InMobi广告的展示与关闭
 */
public class InmobiTracer {

    private static final String ADV_ID = "advid";
    private static final String ACTION = "action";

    private Context context;

    public InmobiTracer(Context context) {
        this.context = context;
    }

    /**
     * action "1" 关闭，"2" 展示
     */
    public void traceAD(String advertiseId, String action) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put(ADV_ID, advertiseId);
        parameters.put(ACTION, action);
        // THREAD_POOL_EXECUTOR lets reports run in parallel instead of queuing behind other
        // AsyncTasks on the serial default executor.
        new TraceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parameters);
    }

    private class TraceTask extends AsyncTask<HashMap<String, String>, Void, Void> {
        @Override
        protected Void doInBackground(HashMap<String, String>... params) {
            // Runs on a worker thread, and the returned response is discarded.
            Network.getInstance().requestByPostMethod(context, params[0], null,
                    InterfaceType.TRACE_INMOBI_ADVERTISEMENT);
            return null;
        }
    }
}
