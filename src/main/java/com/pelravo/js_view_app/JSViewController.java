package com.pelravo.js_view_app;

import com.pelravo.js_view_app.bean.MiniAppParams;

/**
 * 小程序对所在页面的控制
 */
public interface JSViewController {
    /** 在新标签页(新Activity)中打开小程序，成功返回true */
    boolean openMiniAppInNewTab(MiniAppParams params);

    /** 关闭最上层的小程序 */
    void goBack();

    /** 关闭页面 */
    void finishPage();
}
