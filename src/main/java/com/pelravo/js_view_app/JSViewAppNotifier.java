/*
 * Forwards page events to the host. Each method looks up the handler or lifecycle callback on the
 * JSViewApp singleton at call time. When none is set, the lifecycle notifications do nothing and
 * the two failure notifications return false, so the page falls back to its own handling.
 */
package com.pelravo.js_view_app;

import android.util.Log;

import com.pelravo.js_view_app.bean.MiniAppParams;

/**
 * 把页面内的事件转给宿主在JSViewApp中设置的回调
 */
public class JSViewAppNotifier {
    public static final String TAG = "JSViewAppNotifier";

    /** 返回true表示宿主已处理，不再弹出默认的失败对话框 */
    public static boolean notifyJSViewLoadFail(MiniApp miniApp, int error) {
        Log.d(TAG, "notifyJSViewLoadFail:" + error);
        JSViewApp.JSViewAppHandler handler = JSViewApp.getInstance().mJSViewAppHandler;
        // Short-circuit evaluation means the handler is called only when one is set.
        return handler != null && handler.onJSViewLoadFail(miniApp, error);
    }

    /** 返回true表示宿主已处理，不再重启页面 */
    public static boolean notifyJSViewCoreMismatch(String coreVersion, MiniAppParams params) {
        Log.d(TAG, "notifyJSViewCoreMismatch:" + coreVersion + " " + params);
        JSViewApp.JSViewAppHandler handler = JSViewApp.getInstance().mJSViewAppHandler;
        return handler != null && handler.onJSViewCoreMismatch(coreVersion, params);
    }

    public static void notifyMiniAppOnCreate(MiniApp miniApp) {
        // The callback is read once into a local, so the null check and the call use the same
        // object.
        MiniAppLifecycleCallback callback = JSViewApp.getInstance().mMiniAppLifecycleCallback;
        if (callback != null) {
            callback.onAppCreate(miniApp);
        }
    }

    public static void notifyMiniAppOnStart(MiniApp miniApp) {
        MiniAppLifecycleCallback callback = JSViewApp.getInstance().mMiniAppLifecycleCallback;
        if (callback != null) {
            callback.onAppStart(miniApp);
        }
    }

    public static void notifyMiniAppOnStop(MiniApp miniApp) {
        MiniAppLifecycleCallback callback = JSViewApp.getInstance().mMiniAppLifecycleCallback;
        if (callback != null) {
            callback.onAppStop(miniApp);
        }
    }

    public static void notifyMiniAppOnRelease(MiniApp miniApp) {
        MiniAppLifecycleCallback callback = JSViewApp.getInstance().mMiniAppLifecycleCallback;
        if (callback != null) {
            callback.onAppRelease(miniApp);
        }
    }
}
