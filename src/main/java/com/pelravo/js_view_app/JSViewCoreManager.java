/*
 * Loads the JsView core through JsView.requestSdk and reports its progress to registered
 * listeners. The ready and loading states are read from JsView's static request status, while the
 * version reached is cached in mCoreVersion. Every requestSdk callback is posted to the main
 * thread before listeners run, and listeners are iterated over a snapshot copy. Version ranges in
 * the form "min-max" are parsed by parseRange, which serves both the load request and the range
 * check.
 */
package com.pelravo.js_view_app;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.solvetra.jsview.JsView;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理JsView内核的加载(JsView.requestSdk)，向监听者报告进度和结果
 */
public class JSViewCoreManager {
    public static final String TAG = "JSViewCoreManager";

    public interface CoreLoadingStateListener {
        void onCoreFail(String msg);

        void onCoreStartLoad();

        void onCoreReady(int version);

        void onProgress(int total, int downloaded, int speed, int progress, String msg);
    }

    private static final JSViewCoreManager sInstance = new JSViewCoreManager();

    /**
     * Guarded by its own monitor. Each listener is kept at most once.
     */
    public final List<CoreLoadingStateListener> mListeners = new ArrayList<>();
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays 0 until the core reports a version, so a range with a positive minimum does not match
     * before then.
     */
    public int mCoreVersion = 0;
    /**
     * Written into JsView's global config by loadCore only when it is positive.
     */
    public int mDebugPort = 0;

    public static JSViewCoreManager getInstance() {
        return sInstance;
    }

    public void setDebugPort(int port) {
        mDebugPort = port;
    }

    /** 内核状态以JsView.requestSdk的状态为准 */
    public boolean isCoreReady() {
        return JsView.sRequestSdkStatus == JsView.REQUEST_SDK_STATUS_MOUNTED;
    }

    public boolean isCoreLoading() {
        return JsView.sRequestSdkStatus == JsView.REQUEST_SDK_STATUS_REQUESTING;
    }

    public String getCoreVersion() {
        return String.valueOf(mCoreVersion);
    }

    public int getIntCoreVersion() {
        return mCoreVersion;
    }

    public void registerCoreLoadingStateListener(CoreLoadingStateListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void unregisterCoreLoadingStateListener(CoreLoadingStateListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Returns an array copy, so a listener can unregister during a callback without disturbing the
     * iteration.
     */
    private CoreLoadingStateListener[] listeners() {
        synchronized (mListeners) {
            return mListeners.toArray(new CoreLoadingStateListener[0]);
        }
    }

    /**
     * 加载内核，coreVersionRange的下限作为请求的最低版本
     */
    public void loadCore(Application application, String coreVersionRange) {
        // A second call while the request is pending or already mounted is ignored, so requestSdk
        // runs at most once at a time.
        if (isCoreReady() || isCoreLoading()) {
            Log.w(TAG, "loadCore ignored, state:" + JsView.sRequestSdkStatus);
            return;
        }
        // onCoreStartLoad runs synchronously on the calling thread, before the request starts.
        for (CoreLoadingStateListener listener : listeners()) {
            listener.onCoreStartLoad();
        }
        if (mDebugPort > 0) {
            JsView.sGlobalConfig.putInt("DebugPort", mDebugPort);
        }
        // Only the lower bound is passed to requestSdk. The upper bound is checked later by
        // isCoreVersionInRange.
        int[] range = parseRange(coreVersionRange);
        Log.d(TAG, "loadCore range:" + coreVersionRange);
        JsView.requestSdk(application, range[0], new JsView.JsViewReadyCallback() {
            @Override
            public void onDownloadProgress(final int total, final int downloaded, final int speed, final int progress, final String msg) {
                // Progress may arrive on another thread and is posted to the main thread for
                // listeners.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (CoreLoadingStateListener listener : listeners()) {
                            listener.onProgress(total, downloaded, speed, progress, msg);
                        }
                    }
                });
            }

            @Override
            public void onVersionFailed(final String info) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "core failed:" + info);
                        for (CoreLoadingStateListener listener : listeners()) {
                            listener.onCoreFail(info);
                        }
                    }
                });
            }

            @Override
            public void onVersionReady(final int version) {
                // 版本在内核就绪时即可用，监听者在主线程得到通知
                mCoreVersion = version;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "core ready:" + version);
                        for (CoreLoadingStateListener listener : listeners()) {
                            listener.onCoreReady(version);
                        }
                    }
                });
            }
        });
    }

    /**
     * 当前内核版本是否在coreVersionRange内。范围写作"min-max"，两端可省略("811149-", "-900000")，单个数字表示最低版本
     */
    public boolean isCoreVersionInRange(Context context, String coreVersionRange) {
        int[] range = parseRange(coreVersionRange);
        // Both ends are inclusive. For "811149-900000", version 850000 matches and 900001 does
        // not.
        boolean match = mCoreVersion >= range[0] && mCoreVersion <= range[1];
        if (!match) {
            Log.w(TAG, "core version " + mCoreVersion + " not in range " + coreVersionRange);
        }
        return match;
    }

    /** 解析版本范围，返回{min, max}，无法解析的一端不做限制 */
    static int[] parseRange(String coreVersionRange) {
        // Defaults to no limit, {0, Integer.MAX_VALUE}, which is also the result for null or empty
        // text.
        int[] range = new int[]{0, Integer.MAX_VALUE};
        if (TextUtils.isEmpty(coreVersionRange)) {
            return range;
        }
        String text = coreVersionRange.trim();
        // Only the first dash splits the text. "811149-" gives {811149, MAX}, "-900000" gives {0,
        // 900000}, and "811149" gives {811149, MAX}.
        int dash = text.indexOf('-');
        String min = dash < 0 ? text : text.substring(0, dash).trim();
        String max = dash < 0 ? "" : text.substring(dash + 1).trim();
        // Parsing stops at the first failure. "abc-5" keeps {0, MAX} because max is never reached,
        // while "5-abc" gives {5, MAX}.
        try {
            if (!min.isEmpty()) range[0] = Integer.parseInt(min);
            if (!max.isEmpty()) range[1] = Integer.parseInt(max);
        } catch (NumberFormatException e) {
            Log.e(TAG, "invalid core version range:" + coreVersionRange);
        }
        return range;
    }
}
