package com.pelravo.js_view_app;

/**
 * 小程序生命周期回调
 */
public interface MiniAppLifecycleCallback {
    void onAppCreate(MiniApp miniApp);

    void onAppRelease(MiniApp miniApp);

    void onAppStart(MiniApp miniApp);

    void onAppStop(MiniApp miniApp);
}
