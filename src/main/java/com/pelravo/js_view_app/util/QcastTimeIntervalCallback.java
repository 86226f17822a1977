/*
 * Receives the param object given to QcastTimeInterval on every tick.
 */
package com.pelravo.js_view_app.util;

public interface QcastTimeIntervalCallback {
    void callback(Object o);
}
