/*
 * Keeps a process-wide snapshot of whether the device has an active connection and of what kind,
 * and runs registered Runnables when that snapshot changes. doInit must come first: it stores the
 * context and takes the first reading, and onResume does nothing until it has run. onResume
 * registers a connectivity broadcast receiver and onPause removes it. Each broadcast and each
 * resume call refreshStatus, and listeners run only when it reports a change. Listeners read the
 * new state through isConnected and getLinkTypeName.
 */
package com.solvetra.jsview.common_tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

/**
 * 跟踪网络连接状态，状态变化时通知注册的监听者(在主线程)
 */
public class NetConnectionHelper {
    public static final String TAG = "NetConnectionHelper";
    public static Context sContext;
    public static BroadcastReceiver sReceiver = null;
    public static boolean sConnected = false;
    public static String sLinkTypeName = "NONE";
    public static final ArrayList<Runnable> sListeners = new ArrayList<>();

    public static synchronized void doInit(Context context) {
        if (sContext == null) {
            // The application context outlives any one activity; the given context is kept only
            // when it has none.
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            refreshStatus();
        }
    }

    /** 开始监听网络变化 */
    public static synchronized void onResume() {
        // Also stops a second onResume without an onPause in between from registering a second
        // receiver.
        if (sContext == null || sReceiver != null) {
            return;
        }
        sReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (refreshStatus()) {
                    notifyListeners();
                }
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            sContext.registerReceiver(sReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            sContext.registerReceiver(sReceiver, filter);
        }
        // 暂停期间的变化
        if (refreshStatus()) {
            notifyListeners();
        }
    }

    /** 停止监听网络变化 */
    public static synchronized void onPause() {
        if (sContext != null && sReceiver != null) {
            sContext.unregisterReceiver(sReceiver);
        }
        // Cleared even when nothing was registered, so the next onResume always registers afresh.
        sReceiver = null;
    }

    /** @return 状态是否有变化 */
    private static synchronized boolean refreshStatus() {
        // These defaults are what gets stored when the lookup throws, so a failed read reports
        // disconnected with type NONE instead of keeping the old values.
        boolean connected = false;
        String typeName = "NONE";
        try {
            ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                connected = true;
                typeName = linkTypeName(info.getType());
            }
        } catch (Exception e) {
            Log.e(TAG, "get net status error:", e);
        }
        // A type switch alone counts as a change: going from WIFI to MOBILE returns true while
        // sConnected stays true.
        boolean changed = connected != sConnected || !typeName.equals(sLinkTypeName);
        sConnected = connected;
        sLinkTypeName = typeName;
        return changed;
    }

    private static String linkTypeName(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ETHERNET";
            case ConnectivityManager.TYPE_MOBILE:
                return "MOBILE";
            default:
                // Every active connection type outside these three is reported as OTHER.
                return "OTHER";
        }
    }

    private static void notifyListeners() {
        Object[] listeners;
        synchronized (sListeners) {
            // The list is copied under the lock and run outside it, so a listener can register or
            // unregister from inside run without a ConcurrentModificationException.
            listeners = sListeners.toArray();
        }
        for (Object l : listeners) {
            ((Runnable) l).run();
        }
    }

    /** 注册后立即以当前状态回调一次，之后每次变化时回调 */
    public static void registerNetStatusListener(Runnable listener) {
        if (listener == null) {
            return;
        }
        synchronized (sListeners) {
            sListeners.add(listener);
        }
        // Runs on the caller's thread and outside the lock, right after the add.
        listener.run();
    }

    public static void unregisterConnectedCallbacks(Runnable listener) {
        // Removal goes by equals, so the same Runnable instance must be passed; one that was never
        // added is ignored.
        synchronized (sListeners) {
            sListeners.remove(listener);
        }
    }

    public static boolean isConnected() {
        return sConnected;
    }

    public static String getLinkTypeName() {
        return sLinkTypeName;
    }
}
