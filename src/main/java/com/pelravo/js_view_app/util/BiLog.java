/*
 * Writes analytics events as info-level log lines under the tag BiLog instead of sending them
 * anywhere, each method formatting its arguments into one key=value line.
 */
package com.pelravo.js_view_app.util;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * 统计日志：页面访问、小程序启动和退出
 */
public class BiLog {
    public static final String TAG = "BiLog";

    public static void pageView(Context context, String page, String title, String from, Map<String, Object> extra) {
        // A null extra map is logged as an empty value; otherwise it is serialised to JSON through
        // Common.toJSON.
        Log.i(TAG, "page_view page=" + page + " title=" + title + " from=" + from
                + " extra=" + (extra == null ? "" : Common.toJSON(extra)));
    }

    public static void miniAppStartUpLog(Context context, String version, String from, String url, String appTitle, String appName) {
        Log.i(TAG, "miniapp_startup version=" + version + " from=" + from + " url=" + url
                + " title=" + appTitle + " name=" + appName);
    }

    public static void miniAppQuitLog(Context context, String version, long duration, String url, String appTitle, String appName) {
        Log.i(TAG, "miniapp_quit version=" + version + " duration=" + duration + " url=" + url
                + " title=" + appTitle + " name=" + appName);
    }
}
