/*
 * Repeating timer on the main looper. The constructor schedules the first tick one interval later,
 * and each tick re-arms itself before calling back.
 */
package com.pelravo.js_view_app.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 在主线程上每隔interval毫秒调用一次callback，创建后即开始，stopTimer停止
 */
public class QcastTimeInterval {
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    public final QcastTimeIntervalCallback mCallback;
    public final long mInterval;
    public final Object mParam;
    public boolean mStopped = false;

    public final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Stops a tick that was already dequeued when stopTimer ran.
            if (mStopped) {
                return;
            }
            // Re-armed before the callback, so a callback that calls stopTimer also removes this
            // next tick.
            mHandler.postDelayed(this, mInterval);
            mCallback.callback(mParam);
        }
    };

    public QcastTimeInterval(QcastTimeIntervalCallback callback, long interval, Object param) {
        mCallback = callback;
        mInterval = interval;
        mParam = param;
        mHandler.postDelayed(mTick, interval);
    }

    public void stopTimer() {
        mStopped = true;
        mHandler.removeCallbacks(mTick);
    }
}
