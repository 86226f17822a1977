/*
 * Process-wide singleton holding host configuration and callbacks. Config reads lock mConfigs. The
 * observer, lifecycle callback and handler fields are plain public fields, and JSViewAppNotifier
 * reads them at each event.
 */
package com.pelravo.js_view_app;

import com.pelravo.js_view_app.bean.MiniAppParams;

import java.util.HashMap;
import java.util.Map;

/**
 * 宿主应用级别的配置和回调(如 defaultAppUrl、ignoreNetState)
 */
public class JSViewApp {
    /** 宿主对加载失败/内核不匹配的处理，返回true表示已处理 */
    public interface JSViewAppHandler {
        boolean onJSViewLoadFail(MiniApp miniApp, int error);

        boolean onJSViewCoreMismatch(String coreVersion, MiniAppParams params);
    }

    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final JSViewApp sInstance = new JSViewApp();

    public final Map<String, Object> mConfigs = new HashMap<>();
    public MiniAppObserver mMiniAppObserver;
    public MiniAppLifecycleCallback mMiniAppLifecycleCallback;
    public JSViewAppHandler mJSViewAppHandler;

    public static JSViewApp getInstance() {
        return sInstance;
    }

    public boolean hasConfig(String key) {
        synchronized (mConfigs) {
            return mConfigs.containsKey(key);
        }
    }

    public Object getConfig(String key) {
        synchronized (mConfigs) {
            return mConfigs.get(key);
        }
    }

    /** 布尔配置，未设置时为false；也接受"true"/"1"字符串 */
    public boolean getBooleanConfig(String key) {
        // A Boolean is returned as stored. Any other value is compared through toString: "TRUE"
        // gives true, Integer 1 gives "1" and so true, and a missing key gives false.
        Object value = getConfig(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public MiniAppObserver getMiniAppObserver() {
        return mMiniAppObserver;
    }
}
