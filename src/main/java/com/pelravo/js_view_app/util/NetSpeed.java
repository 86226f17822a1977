/*
 * Keeps one shared sampler whose two fields hold the byte count and time of the previous reading.
 * Each getNetSpeedValue call measures against them and then replaces them, so the first call
 * measures from construction.
 */
package com.pelravo.js_view_app.util;

import android.net.TrafficStats;
import android.os.SystemClock;

/**
 * 下载网速：两次查询之间设备总接收字节数的增量，单位 KB/s
 */
public class NetSpeed {
    public static NetSpeed sInstance;

    public long mLastTotalRxBytes;
    public long mLastTimeStamp;

    public static synchronized NetSpeed getInstance() {
        if (sInstance == null) {
            sInstance = new NetSpeed();
        }
        return sInstance;
    }

    public NetSpeed() {
        mLastTotalRxBytes = getTotalRxBytes();
        mLastTimeStamp = SystemClock.elapsedRealtime();
    }

    public static long getTotalRxBytes() {
        long bytes = TrafficStats.getTotalRxBytes();
        // An unsupported counter is mapped to 0, so every reading then gives a speed of 0.
        return bytes == TrafficStats.UNSUPPORTED ? 0 : bytes;
    }

    public synchronized long getNetSpeedValue() {
        long nowTotalRxBytes = getTotalRxBytes();
        long nowTimeStamp = SystemClock.elapsedRealtime();
        long interval = nowTimeStamp - mLastTimeStamp;
        long speed = 0;
        // A zero interval or a counter that went down yields 0, but the baseline is still replaced
        // below.
        if (interval > 0 && nowTotalRxBytes >= mLastTotalRxBytes) {
            // e.g. 2,048,000 bytes over 2,000 ms gives 2,048,000 × 1000 / 2000 / 1024 = 1000 KB/s;
            // integer division truncates.
            speed = (nowTotalRxBytes - mLastTotalRxBytes) * 1000 / interval / 1024;
        }
        mLastTotalRxBytes = nowTotalRxBytes;
        mLastTimeStamp = nowTimeStamp;
        return speed;
    }
}
