/*
 * Runs on each monitor alarm and restarts the push cycle when PushService has not run within one
 * cycle plus a minute.
 */
package com.calnelor.magazine.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import com.calnelor.magazine.utils.PushUtil;
import com.calnelor.magazine.utils.YokaLog;

public class PushServiceMonitor extends IntentService {

    private static final String TAG = "PushServiceMonitor";

    public PushServiceMonitor() {
        super("PushServiceMonitor");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The stored active time and the current time both come from elapsedRealtime, which counts
        // from boot and is not affected by wall-clock changes.
        YokaLog.w(TAG, "PushService monitor is working!!");
        // 上次激活Service的时间
        long activeTime = PushUtil
                .getActivePushServiceTime(PushServiceMonitor.this);

        // 延迟时间
        long pushCycle = PushUtil.getPushCycleMinutes(this) * 60 * 1000;
        // 容错（1分钟）
        long errorLimit = 1 * 60 * 1000;

        YokaLog.i(TAG,
                "CurrentSystemClock = "
                        + SystemClock.elapsedRealtime());
        YokaLog.i(TAG, "ActiveTime = " + activeTime);
        YokaLog.i(TAG,
                "SystemClock.elapsedRealtime() - activeTime  = "
                        + (SystemClock.elapsedRealtime() - activeTime));
        // The restart test below uses this sum. With a 30-minute cycle the threshold is 1,800,000
        // + 60,000 = 1,860,000 ms, so a last run 32 minutes (1,920,000 ms) ago triggers
        // activePushService, while one 30.5 minutes ago does not.
        YokaLog.i(TAG,
                "PushCycle + errorLimit = " + (pushCycle + errorLimit));

        // （当前时间 - 激活时间） > （间隔时间 +容错）
        if (SystemClock.elapsedRealtime() - activeTime > (pushCycle + errorLimit)) {
            // 重启Service
            PushUtil.newInstance(PushServiceMonitor.this).activePushService(
                    "Monitor push service may have died , restart push service!");
        }
    }
}
