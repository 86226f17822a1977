/*
 * Per-app state for one running mini app: parameters, load state, app info, show time and its
 * JsView. JS bridges are kept in a map, so they survive JsView rebinding and are injected again in
 * insertion order. finish and reload delegate to strategy objects the owner sets, and do nothing
 * when none is set.
 */
package com.pelravo.js_view_app;

import android.os.Bundle;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.solvetra.jsview.JsView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一个运行中的小程序：参数、状态、内核给出的应用信息、显示时间和承载它的JsView
 */
public class MiniApp {
    public static final int STATE_INIT = 0;
    public static final int STATE_LOADING = 1;
    /** 已加载，返回键交给小程序处理 */
    public static final int STATE_LOADED = 2;
    /** 加载失败，返回键退出页面 */
    public static final int STATE_FAIL = 3;

    /**
     * Set by the owner through setFinishAble. finish() is a no-op until then.
     */
    public interface FinishAble {
        void finish(MiniApp miniApp);
    }

    public interface ReloadAble {
        void reload(MiniApp app);
    }

    /** 内核AppConfig中的应用信息 */
    public static class AppInfo {
        public String mAppName;
        public String mAppVersion;
        public String mAppTitle;

        /**
         * Bundle.getString returns null for a missing key, so absent config entries leave the
         * matching field null.
         */
        public AppInfo(Bundle appConfig) {
            mAppName = appConfig.getString(JsView.AppConfig.APP_NAME);
            mAppVersion = appConfig.getString(JsView.AppConfig.APP_VERSION);
            mAppTitle = appConfig.getString(JsView.AppConfig.APP_TITLE);
        }

        public String getAppName() {
            return mAppName;
        }

        public String getAppVersion() {
            return mAppVersion;
        }

        public String getAppTitle() {
            return mAppTitle;
        }
    }

    public MiniAppParams mParams;
    public int mState = STATE_INIT;
    public AppInfo mAppInfo;
    public long mShowTime;
    public JsView mJsView;
    public FinishAble mFinishAble;
    public ReloadAble mReloadAble;
    /**
     * Keyed by interface name. Adding a name again replaces its object but keeps its first
     * position in the order.
     */
    public final Map<String, Object> mJSBridges = new LinkedHashMap<>();

    public MiniAppParams getParams() {
        return mParams;
    }

    public void setParams(MiniAppParams params) {
        mParams = params;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public AppInfo getAppInfo() {
        return mAppInfo;
    }

    public void setAppInfo(AppInfo appInfo) {
        mAppInfo = appInfo;
    }

    /** 小程序显示出来的时间(ms)，0表示未显示 */
    public long getShowTime() {
        return mShowTime;
    }

    public void setShowTime(long showTime) {
        mShowTime = showTime;
    }

    public JsView getJsView() {
        return mJsView;
    }

    /** 绑定JsView，并把之前添加的JS接口注入进去 */
    public void setJsView(JsView jsView) {
        mJsView = jsView;
        // Setting a null view unbinds it but keeps the stored bridges for the next view.
        if (jsView != null) {
            for (Map.Entry<String, Object> entry : mJSBridges.entrySet()) {
                jsView.addJavascriptInterface(entry.getValue(), entry.getKey());
            }
        }
    }

    public void addJavascriptInterface(Object object, String name) {
        // The bridge is always recorded, and it is also injected at once when a view is bound. So
        // whether the bridge or the view is set first, the bridge still reaches the view.
        mJSBridges.put(name, object);
        if (mJsView != null) {
            mJsView.addJavascriptInterface(object, name);
        }
    }

    public void setFinishAble(FinishAble finishAble) {
        mFinishAble = finishAble;
    }

    public void setReloadAble(ReloadAble reloadAble) {
        mReloadAble = reloadAble;
    }

    /** 关闭小程序 */
    public void finish() {
        if (mFinishAble != null) {
            mFinishAble.finish(this);
        }
    }

    /** 重新加载小程序 */
    public void reload() {
        if (mReloadAble != null) {
            mReloadAble.reload(this);
        }
    }
}
