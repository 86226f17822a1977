/*
 * Records in private shared preferences which core version and revision loaded last, a running
 * load count and the load time in milliseconds; each call overwrites the previous version fields.
 */
package com.solvetra.jsview;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 记录内核加载情况：最近加载的内核版本、对应的本地版本号、加载次数
 */
public class CoreStats {
    public static final String PREFS = "jsview_core_stats";

    public static void onCoreLoaded(Context context, String coreVersion, String revision) {
        Log.d("CoreStats", "core loaded, version=" + coreVersion + " revision=" + revision);
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // apply() writes asynchronously; loadCount is read from the current prefs and incremented,
        // so the first load stores 1.
        sp.edit()
                .putString("coreVersion", coreVersion)
                .putString("revision", revision)
                .putInt("loadCount", sp.getInt("loadCount", 0) + 1)
                .putLong("loadTime", System.currentTimeMillis())
                .apply();
    }
}
