/*
 * Reports user events to the server without blocking the caller. trace puts the event id, the
 * comma-joined arguments and a local timestamp into a new map and hands it to a TraceTask on the
 * shared thread pool, which posts it as UPLOAD_LOG. Each call gets its own map and task, so events
 * don't share state.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.calnelor.magazine.constants.InterfaceType;
import com.calnelor.magazine.network.Network;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 统计用户操作：每个事件(事件id和0到2个参数)在后台以UPLOAD_LOG上报，不阻塞调用者
 */
public class Tracer {

    private static final String TAG = "Tracer";

    private static final String EVENT_ID = "eventid";
    private static final String ARGS = "args";
    private static final String TIME = "time";

    private Context context;

    public Tracer(Context context) {
        this.context = context;
    }

    /**
     * 参数以","连接后上报，如 trace("470", "12")
     */
    public void trace(String eventId, String... args) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put(EVENT_ID, eventId);
        // trace("470", "12", "3") sends args "12,3"; with no extra arguments, args is an empty
        // string.
        parameters.put(ARGS, StringUtils.join(args, ","));
        // The time is formatted to the second in the device's default time zone, with a new
        // formatter for each call.
        parameters.put(TIME, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date()));
        YokaLog.d(TAG, "trace------>" + parameters);
        // THREAD_POOL_EXECUTOR lets uploads run in parallel instead of queuing behind other
        // AsyncTasks on the serial executor.
        new TraceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parameters);
    }

    private class TraceTask extends AsyncTask<HashMap<String, String>, Void, Void> {
        @Override
        protected Void doInBackground(HashMap<String, String>... params) {
            // 只记录事件，不读取服务器的返回
            Network.getInstance().requestByPostMethod(context, params[0], null,
                    InterfaceType.UPLOAD_LOG);
            return null;
        }
    }
}
