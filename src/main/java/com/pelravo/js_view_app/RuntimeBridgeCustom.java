package com.pelravo.js_view_app;

/**
 * 宿主对小程序运行时桥接的定制
 */
@Deprecated
public interface RuntimeBridgeCustom {
}
