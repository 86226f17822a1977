/*
 * Callback for reporting that a page has finished loading; JSViewItem implements it.
 */
package com.pelravo.js_view_app.util;

public interface PageStatusListener {
    void notifyPageLoaded();
}
