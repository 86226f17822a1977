package com.pelravo.js_view_app;

/**
 * 小程序加载状态观察者
 */
public interface MiniAppObserver {
    /** 加载失败，error: -2 内核初始化失败，-3 获取地址失败，-4 内核版本不匹配，其余为加载错误码 */
    void onMiniAppLoadFail(MiniApp miniApp, int error);

    void onMiniAppLoadSuccess(MiniApp miniApp);

    void onMiniAppStartLoad(MiniApp miniApp);

    void onMiniAppLoadProgress(MiniApp miniApp, int progress);
}
