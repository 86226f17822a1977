/*
 * Reads the application's manifest meta-data as a Bundle, as a string or as an int with a default,
 * and reads the device serial number.
 */
package com.pelravo.js_view_app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.solvetra.data_collector_common.SystemInfo;

public class SystemInfoManager {
    public static final String TAG = "SystemInfoManager";

    /**
     * 读取 AndroidManifest 中 application 的 meta-data
     */
    public static Bundle getMetaData(Context context) {
        try {
            // metaData is only filled when GET_META_DATA is passed, and it can still be null when
            // the manifest declares none.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getMetaData failed", e);
            return null;
        }
    }

    public static String getMetaData(Context context, String key, String defValue) {
        Bundle metaData = getMetaData(context);
        Object value = metaData == null ? null : metaData.get(key);
        // Any stored type is returned through toString, e.g. an integer 3 becomes "3"; a missing
        // key or Bundle gives defValue.
        return value == null ? defValue : value.toString();
    }

    public static int getMetaData(Context context, String key, int defValue) {
        Bundle metaData = getMetaData(context);
        Object value = metaData == null ? null : metaData.get(key);
        // Integer values are used directly; otherwise the text is trimmed and parsed, so "12 "
        // gives 12 and anything unparsable gives defValue.
        if (value instanceof Integer) {
            return (Integer) value;
        }
        try {
            return value == null ? defValue : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * 设备序列号：ro.serialno，取不到时用 Build.SERIAL
     */
    public static String getSerialNumber() {
        String serial = SystemInfo.getSystemProperty("ro.serialno");
        // Build.SERIAL is used only when the property is null or empty.
        return TextUtils.isEmpty(serial) ? Build.SERIAL : serial;
    }
}
