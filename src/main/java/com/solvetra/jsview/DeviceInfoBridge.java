/*
 * Gives page scripts a JSON snapshot of model, manufacturer, SDK level, screen size and package
 * name, read fresh on each call.
 */
package com.solvetra.jsview;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JS接口jDeviceInfo：向页面提供设备信息
 */
public class DeviceInfoBridge {
    public Context mContext;

    public DeviceInfoBridge(Context context) {
        mContext = context;
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        JSONObject info = new JSONObject();
        try {
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            info.put("model", Build.MODEL);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("sdkInt", Build.VERSION.SDK_INT);
            // Sizes come from the context's current display metrics, in physical pixels rather
            // than density-independent units.
            info.put("screenWidth", dm.widthPixels);
            info.put("screenHeight", dm.heightPixels);
            info.put("packageName", mContext.getPackageName());
        } catch (JSONException e) {
            // 不会发生
        }
        return info.toString();
    }
}
