/*
 * Reports a received push message by posting its id through Network on the calling thread, which
 * waits until the request completes.
 */
package com.calnelor.magazine.utils;

import android.content.Context;

import com.calnelor.magazine.constants.InterfaceType;
import com.calnelor.magazine.network.Network;

import java.util.HashMap;

/**
 * 上报收到push消息。在PushReceiver的工作线程中调用，所以直接同步发送。
 */
public class PushReceivedTracer {

    private static final String PUSH_ID = "pushid";

    private Context context;

    public PushReceivedTracer(Context context) {
        this.context = context;
    }

    public void tracePush(String pushId) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put(PUSH_ID, pushId);
        // Unlike PushCallbackTracer there is no background task here, so the network I/O happens
        // on whichever thread calls tracePush.
        Network.getInstance().requestByPostMethod(context, parameters, null,
                InterfaceType.PUSH_RECEIVED);
    }
}
