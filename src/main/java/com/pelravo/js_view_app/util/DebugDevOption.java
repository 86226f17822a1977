/*
 * Handles debug keys against the topmost JSViewItem of a statically held JSViewParent; onKeyEvent
 * ignores every event until setJSViewParent has been called.
 */
package com.pelravo.js_view_app.util;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.view.JSViewItem;
import com.pelravo.js_view_app.view.JSViewParent;

/**
 * 调试模式(DEBUG=1)下的按键：菜单键重新加载最上层小程序，信息键显示其地址和内核版本
 */
public class DebugDevOption {
    public static final String TAG = "DebugDevOption";
    public static JSViewParent sJSViewParent;

    public static void setJSViewParent(JSViewParent jsViewParent) {
        sJSViewParent = jsViewParent;
    }

    public static void onKeyEvent(KeyEvent event, Activity activity) {
        // Only key-up events count, so one press triggers one action rather than two.
        if (sJSViewParent == null || event.getAction() != KeyEvent.ACTION_UP) {
            return;
        }
        JSViewItem item = sJSViewParent.getTopJSView();
        // Does nothing while the stack is empty or the top item has not created its JsView yet.
        if (item == null || item.getJsView() == null) {
            return;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
                Log.d(TAG, "reload:" + item.getJsView().getAppUrl());
                item.getJsView().reload();
                break;
            case KeyEvent.KEYCODE_INFO:
                Toast.makeText(activity, "url:" + item.getJsView().getAppUrl() + "\ncore:"
                        + JSViewCoreManager.getInstance().getCoreVersion(), Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }
}
