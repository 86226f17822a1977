/*
 * Bound service whose onBind gives every client the same mBinder, a plain Binder with no methods
 * of its own.
 */
package com.pelravo.js_view_app.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * 页面绑定的后台服务，页面存在期间保持进程优先级
 */
public class DataService extends Service {
    public static final String TAG = "DataService";
    public final IBinder mBinder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mBinder;
    }
}
