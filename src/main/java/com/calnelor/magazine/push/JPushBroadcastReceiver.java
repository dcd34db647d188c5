/*
 * Forwards every broadcast it receives, with its context and intent unchanged, to
 * PushReceiver.runIntentInService, and does no work of its own.
 */
package com.calnelor.magazine.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收JPush的广播(注册、自定义消息、通知)，交给PushReceiver在后台处理
 */
public class JPushBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PushReceiver.runIntentInService(context, intent);
    }
}
