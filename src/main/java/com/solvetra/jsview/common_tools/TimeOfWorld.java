/*
 * Reports wall-clock time only once the system clock is past a fixed threshold, and returns 0
 * before that. waitForTimeReady lets a thread block until getTimeMs turns nonzero by polling it
 * every 500 ms. It returns false on timeout or interruption.
 */
package com.solvetra.jsview.common_tools;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

/**
 * 世界时间：系统时钟被校准(晚于2020-01-01)之前视为未知，返回0
 */
public class TimeOfWorld {
    public static final String TAG = "TimeOfWorld";
    /** 2020-01-01，早于此的系统时间认为尚未校准 */
    public static final long VALID_TIME_MS = 1577808000000L;
    public static Context sContext;

    public static void init(Context context) {
        sContext = context;
    }

    /** @return 当前世界时间(ms)，未校准时为0 */
    public static long getTimeMs() {
        long now = System.currentTimeMillis();
        return now > VALID_TIME_MS ? now : 0;
    }

    /** 等待时间校准，最多等待timeoutMs */
    public static boolean waitForTimeReady(long timeoutMs) {
        // The deadline uses elapsedRealtime, which keeps counting steadily even when the wall
        // clock jumps as it is set.
        long end = SystemClock.elapsedRealtime() + timeoutMs;
        while (getTimeMs() == 0) {
            if (SystemClock.elapsedRealtime() >= end) {
                Log.w(TAG, "wait for time ready timeout");
                return false;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
