/*
 * Hosts one mini-app's JsView and tracks its load through MiniApp states: startLoad sets
 * STATE_LOADING and arms a timeout, then notifyPageLoaded moves it to STATE_LOADED or onLoadFail
 * moves it to STATE_FAIL. Outcomes run on a main-looper Handler and count only while the state is
 * still LOADING, so the first of success, load error or timeout wins. The plug-in manager, timeout
 * and state listener should be set before loadMiniApp, which reads mPluginManager once and whose
 * startLoad reads the other two. Window, visibility and focus changes are forwarded to
 * jContentShellJBridge as start, stop, resume and pause.
 */
package com.pelravo.js_view_app.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.plugin.PluginBridge;
import app.plugin.PluginManager;

import com.solvetra.jsview.EventPack;
import com.solvetra.jsview.JsView;
import com.solvetra.jsview.common_tools.NetConnectionHelper;
import com.solvetra.pluginbase.PluginBaseInterface;
import com.pelravo.js_view_app.JSViewController;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.RuntimeBridgeCustom;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.jContentShellJBridge;
import com.pelravo.js_view_app.util.PageStatusListener;
import com.pelravo.js_view_app.util.SystemInfoManager;

import org.json.JSONObject;

/**
 * One mini-app in JSViewParent: holds its JsView, tells the state listener when loading starts,
 * succeeds (the page calls notifyPageLoadDone) or fails (load error or timeout), and is the
 * JsView's side for jContentShellJBridge and the plug-in bridge.
 */
public class JSViewItem extends FrameLayout implements PageStatusListener {
    public static final String TAG = "JSViewItem";
    /** 加载超时的错误码 */
    public static final int ERROR_LOAD_TIMEOUT = -1;
    /** JsView 加载 url 出错的错误码 */
    public static final int ERROR_LOAD_URL = -5;
    /** 默认加载超时，毫秒 */
    public static final int DEFAULT_TIMEOUT = 30 * 1000;

    public interface JSViewItemStateListener {
        void onLoadSuccess(JSViewItem jsViewItem);

        void onLoadFail(JSViewItem jsViewItem, int errorCode);

        void onLoadProgress(JSViewItem jsViewItem, int progress);

        void onStartLoad(JSViewItem jsViewItem);
    }

    public JsView mJsView;
    public MiniApp mMiniApp;
    /**
     * A value of 0 or less disables the timeout.
     */
    public int mMiniAppTimeout = DEFAULT_TIMEOUT;
    public JSViewController mJsViewController;
    public JSViewItemStateListener mJsViewItemStateListener;
    public RuntimeBridgeCustom mRuntimeBridgeCustom;
    public PluginManager mPluginManager;
    public PluginBridge mPluginBridge;
    public jContentShellJBridge mContentShellJBridge;
    public Runnable mNetChangeCallback;
    /**
     * Every load outcome goes through this main-looper Handler, so each one sees the MiniApp state
     * left by the one before.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs on the main thread; onLoadFail ignores it when the page has already loaded.
     */
    public final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "load timeout:" + mMiniAppTimeout);
            onLoadFail(ERROR_LOAD_TIMEOUT);
        }
    };

    public JSViewItem(@NonNull Context context) {
        super(context);
    }

    public void loadMiniApp(MiniApp miniApp) {
        loadMiniApp(miniApp, false);
    }

    /**
     * 创建 JsView 并加载小程序。warmUp 为 true 时只预热，之后由 JSViewParent 调用 JsView.warmLoad。
     */
    public void loadMiniApp(MiniApp miniApp, boolean warmUp) {
        // Each call creates a new JsView and adds it to this layout, filling it.
        mMiniApp = miniApp;
        // activity is null when the view was built with a non-Activity context; it is handed to
        // both JsView and PluginBridge.
        Activity activity = getContext() instanceof Activity ? (Activity) getContext() : null;
        mJsView = new JsView(getContext(), null, activity);
        addView(mJsView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        miniApp.setJsView(mJsView);
        // The bridge receives this item, which also implements PageStatusListener.
        mContentShellJBridge = jContentShellJBridge.enableBridge(getContext(), this, this);
        // The plug-in bridge exists only when setPluginManager was called beforehand, and JS sees
        // it under the name PluginBridge.
        if (mPluginManager != null) {
            mPluginBridge = new PluginBridge(getContext().getApplicationContext(), activity, new PluginBase(), mPluginManager);
            mJsView.addJavascriptInterface(mPluginBridge, "PluginBridge");
        }
        // A reload is always a full load, never a warm-up, and restarts the timeout.
        miniApp.setReloadAble(new MiniApp.ReloadAble() {
            @Override
            public void reload(MiniApp app) {
                startLoad(false);
            }
        });
        startLoad(warmUp);
    }

    private void startLoad(boolean warmUp) {
        MiniAppParams params = mMiniApp.getParams();
        // The state is set before the listener is told and before loading starts, so outcomes that
        // arrive later pass the LOADING check.
        mMiniApp.setState(MiniApp.STATE_LOADING);
        if (mJsViewItemStateListener != null) {
            mJsViewItemStateListener.onStartLoad(this);
        }
        Runnable errorCb = new Runnable() {
            @Override
            public void run() {
                // Posted so the failure runs on the main thread alongside the timeout and
                // notifyPageLoaded.
                mHandler.post(() -> onLoadFail(ERROR_LOAD_URL));
            }
        };
        // A warm-up arms no timeout and passes no errorCb, although the listener has already been
        // told that loading started.
        if (warmUp) {
            mJsView.warmUp(params.getEngineUrl(), params.getUrl());
            return;
        }
        // Clears the countdown of an earlier load, so a reload gets the full mMiniAppTimeout.
        mHandler.removeCallbacks(mTimeoutRunnable);
        if (mMiniAppTimeout > 0) {
            mHandler.postDelayed(mTimeoutRunnable, mMiniAppTimeout);
        }
        // Without an engine URL the app URL is loaded alone; otherwise loadUrl2 takes the engine
        // and app URLs together.
        if (TextUtils.isEmpty(params.getEngineUrl())) {
            mJsView.loadUrl(params.getUrl(), errorCb);
        } else {
            mJsView.loadUrl2(params.getEngineUrl(), params.getUrl(), errorCb);
        }
    }

    /** 页面通知加载完成 */
    @Override
    public void notifyPageLoaded() {
        // Posted so it runs on the main thread after any failure already queued.
        mHandler.post(() -> {
            // A report after a timeout, after a failure or after an earlier report is ignored.
            if (mMiniApp == null || mMiniApp.getState() != MiniApp.STATE_LOADING) {
                return;
            }
            mHandler.removeCallbacks(mTimeoutRunnable);
            Bundle appConfig = new Bundle();
            // The JsView fills the Bundle, which becomes the app's AppInfo.
            mJsView.getAppConfig(appConfig);
            mMiniApp.setAppInfo(new MiniApp.AppInfo(appConfig));
            // Wall-clock milliseconds at which the app finished loading.
            mMiniApp.setShowTime(System.currentTimeMillis());
            mMiniApp.setState(MiniApp.STATE_LOADED);
            if (mJsViewItemStateListener != null) {
                mJsViewItemStateListener.onLoadSuccess(this);
            }
        });
    }

    private void onLoadFail(int errorCode) {
        // Same guard as notifyPageLoaded: only the first outcome of a load takes effect.
        if (mMiniApp == null || mMiniApp.getState() != MiniApp.STATE_LOADING) {
            return;
        }
        mHandler.removeCallbacks(mTimeoutRunnable);
        mMiniApp.setState(MiniApp.STATE_FAIL);
        if (mJsViewItemStateListener != null) {
            mJsViewItemStateListener.onLoadFail(this, errorCode);
        }
    }

    public void emitEvent(String type, EventPack pack) {
        if (mJsView != null) {
            mJsView.emitEvent(type, pack);
        }
    }

    /** 以字符串发送事件，JS 侧从事件的 data 取得 */
    public void emitEvent(String type, String data) {
        // The string travels under the key "data" of the EventPack.
        EventPack pack = new EventPack();
        pack.put("data", data);
        emitEvent(type, pack);
    }

    /**
     * 交给插件桥的本页：类中只声明接口的方法，插件按方法名取得的 emitEvent 等即是这些。
     */
    public class PluginBase implements PluginBaseInterface {
        /**
         * Reads the MarketCode meta-data as an int, defaulting to 1, and returns it as text, e.g.
         * "1".
         */
        @Override
        public String getMarketCode() {
            return String.valueOf(SystemInfoManager.getMetaData(getContext().getApplicationContext(), "MarketCode", 1));
        }

        @Override
        public String getUUID() {
            // Empty until loadMiniApp has created the bridge.
            return mContentShellJBridge == null ? "" : mContentShellJBridge.getDeviceUUID();
        }

        @Override
        public String getReferrer() {
            // The current app URL, or empty when there is no app or no params.
            return (mMiniApp == null || mMiniApp.getParams() == null) ? "" : mMiniApp.getParams().getUrl();
        }

        @Override
        public void emitEvent(String type, String data) {
            JSViewItem.this.emitEvent(type, data);
        }

        @Override
        public void evaluateJsFunction(String function, String jsonParam) {
            if (mJsView != null && !TextUtils.isEmpty(function)) {
                // jsonParam is quoted as a JS string literal, so "onResult" with {"a":1} runs
                // onResult("{\"a\":1}") and the function receives text, not an object.
                mJsView.evaluateJavascript(function + "(" + JSONObject.quote(jsonParam) + ")");
            }
        }
    }

    /**
     * Cancels the timeout and clears the listener, so no load outcome reaches the listener
     * afterwards.
     */
    public void release() {
        mHandler.removeCallbacks(mTimeoutRunnable);
        mJsViewItemStateListener = null;
        if (mContentShellJBridge != null) {
            mContentShellJBridge.onDestroy();
        }
        if (mPluginBridge != null) {
            mPluginBridge.clearListeners();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A fresh callback is registered on each attach and unregistered on detach, so the bridge
        // hears network changes only while the item is attached.
        mNetChangeCallback = () -> {
            if (mContentShellJBridge != null) {
                mContentShellJBridge.netStateChange(NetConnectionHelper.isConnected());
            }
        };
        NetConnectionHelper.registerNetStatusListener(mNetChangeCallback);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling here means a detached item never times out.
        mHandler.removeCallbacks(mTimeoutRunnable);
        NetConnectionHelper.unregisterConnectedCallbacks(mNetChangeCallback);
        mNetChangeCallback = null;
    }

    /** 应用在栈中被隐藏或重新显示 */
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Visibility changes of ancestors also arrive here, with changedView set to that ancestor,
        // and are ignored.
        if (changedView == this && mContentShellJBridge != null) {
            if (visibility == VISIBLE) {
                mContentShellJBridge.onStart();
            } else {
                mContentShellJBridge.onStop();
            }
        }
    }

    /** 页面 start/stop */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Hidden items are skipped, so only a visible item follows window start and stop.
        if (getVisibility() == VISIBLE && mContentShellJBridge != null) {
            if (visibility == VISIBLE) {
                mContentShellJBridge.onStart();
            } else {
                mContentShellJBridge.onStop();
            }
        }
    }

    /** 页面 resume/pause */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Same rule for focus: only a visible item is resumed or paused.
        if (getVisibility() == VISIBLE && mContentShellJBridge != null) {
            if (hasWindowFocus) {
                mContentShellJBridge.onResume();
            } else {
                mContentShellJBridge.onPause();
            }
        }
    }

    public JsView getJsView() {
        return mJsView;
    }

    public MiniApp getMiniApp() {
        return mMiniApp;
    }

    public String getMiniAppName() {
        // Null, not empty, when there is no app or no params.
        return (mMiniApp == null || mMiniApp.getParams() == null) ? null : mMiniApp.getParams().getAppName();
    }

    public JSViewController getJsViewController() {
        return mJsViewController;
    }

    public void setJsViewController(JSViewController jsViewController) {
        mJsViewController = jsViewController;
    }

    public void setJsViewItemStateListener(JSViewItemStateListener listener) {
        mJsViewItemStateListener = listener;
    }

    /**
     * Takes effect on the next load; 0 or less disables the timeout.
     */
    public void setMiniAppTimeout(int miniAppTimeout) {
        mMiniAppTimeout = miniAppTimeout;
    }

    public void setPluginManager(PluginManager pluginManager) {
        mPluginManager = pluginManager;
    }

    public void setRuntimeBridgeCustom(RuntimeBridgeCustom runtimeBridgeCustom) {
        mRuntimeBridgeCustom = runtimeBridgeCustom;
    }
}
