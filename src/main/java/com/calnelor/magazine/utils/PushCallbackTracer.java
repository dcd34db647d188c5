/*
 * Reports that a push message was opened. tracePush hands the push id to a pooled AsyncTask, which
 * builds the parameter map and posts it through Network on a worker thread, ignoring the reply.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.calnelor.magazine.constants.InterfaceType;
import com.calnelor.magazine.network.Network;

import java.util.HashMap;

/**
 * 上报从push通知打开应用(在后台发送)
 */
public class PushCallbackTracer {

    private static final String PUSH_ID = "pushid";

    private Context context;

    public PushCallbackTracer(Context context) {
        this.context = context;
    }

    public void tracePush(String pushId) {
        // Returns at once, so a caller on the UI thread is not held up by the network request.
        new TraceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pushId);
    }

    private class TraceTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            HashMap<String, String> parameters = new HashMap<String, String>();
            // The id is wrapped into the parameter map on the worker thread, not by the caller.
            parameters.put(PUSH_ID, params[0]);
            Network.getInstance().requestByPostMethod(context, parameters, null,
                    InterfaceType.PUSH_CALLBACK);
            return null;
        }
    }
}
