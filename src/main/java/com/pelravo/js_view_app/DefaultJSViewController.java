/*
 * Default page controller for mini apps. It opens a mini app in a new Activity by packing its
 * parameters into Intent extras. Back navigation asks the JSViewParent to pop first and finishes
 * the hosting Activity only when nothing was popped.
 */
package com.pelravo.js_view_app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.view.JSViewParent;

/**
 * 默认的JSViewController：新标签页用另一个Activity打开，goBack关闭最上层小程序
 */
public class DefaultJSViewController implements JSViewController {
    public static final String TAG = "DefaultJSViewController";
    public final JSViewParent mJSViewParent;
    public Class<? extends Activity> mNewTabClass;

    public DefaultJSViewController(JSViewParent jsViewParent) {
        mJSViewParent = jsViewParent;
    }

    public void setNewTabClass(Class<? extends Activity> newTabClass) {
        mNewTabClass = newTabClass;
    }

    @Override
    public boolean openMiniAppInNewTab(MiniAppParams params) {
        // Opening fails, without launching anything, when no target Activity class is set, the
        // params are null or the URL is empty.
        if (mNewTabClass == null || params == null || TextUtils.isEmpty(params.getUrl())) {
            Log.w(TAG, "openMiniAppInNewTab fail:" + params);
            return false;
        }
        Context context = mJSViewParent.getContext();
        Intent intent = new Intent(context, mNewTabClass);
        // 参数以extras传给新页面，由MainPageProxy和MiniAppParams.parseBundle读取
        intent.putExtra("URL", params.getUrl());
        // Empty optional values are left out, so the receiving page sees an absent extra rather
        // than an empty one.
        if (!TextUtils.isEmpty(params.getEngineUrl())) intent.putExtra("ENGINE", params.getEngineUrl());
        if (!TextUtils.isEmpty(params.getCoreVersionRange())) intent.putExtra("COREVERSIONRANGE", params.getCoreVersionRange());
        if (!TextUtils.isEmpty(params.getAppName())) intent.putExtra("APPNAME", params.getAppName());
        if (!TextUtils.isEmpty(params.getKey())) intent.putExtra("KEY", params.getKey());
        // A launch mode of 0 is not sent, so the receiver gets its own default value for it.
        if (params.getLaunchMode() != 0) intent.putExtra("LAUNCHMODE", params.getLaunchMode());
        // Starting an Activity from a non-Activity context needs a new task; without this flag
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // A launch failure, such as no matching Activity, is logged and reported as false rather
        // than thrown.
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "openMiniAppInNewTab fail", e);
            return false;
        }
    }

    @Override
    public void goBack() {
        // Only when the parent has nothing left to go back to is the whole page closed.
        if (!mJSViewParent.goBack()) {
            finishPage();
        }
    }

    @Override
    public void finishPage() {
        Context context = mJSViewParent.getContext();
        // With a non-Activity context this does nothing.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
