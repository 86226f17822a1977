/*
 * Stand-in for the JsView core view (a renderer and JS engine loaded at run time, not rebuilt
 * here): a plain FrameLayout with exactly the members the SDK reflects on. preload reads the core
 * version from the "version.js" file of the system JS dir it is given (no such file: the core fails to
 * load). The view records every call in `calls`, keeps the JS interfaces handed to it, shows the URL
 * it was asked to load in a TextView child and fetches it (a failed fetch runs the error callback),
 * and runs the screenshot and app-config callbacks from the data it was given.
 */
package com.solvetra.jsview.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsViewCore extends FrameLayout {
    public static final String TAG = "JsViewCoreStandIn";
    public static String sVersion;
    public static Method sReadyMethod;
    public static String sSysJsDir;
    public static Bundle sGlobalConfig;

    public final List<String> calls = new ArrayList<>();
    public final Map<String, Object> interfaces = new LinkedHashMap<>();
    public final List<Object[]> ackListeners = new ArrayList<>();
    public final TextView urlView;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public String url;
    public String appUrl;
    public Bundle appConfig = new Bundle();
    public Bundle netStatus;
    public String authority;
    public JSONArray authorityData;
    public Activity activity;

    public static void setGlobalConfig(Bundle config) {
        sGlobalConfig = config;
    }

    public static void preload(Context context, Method readyMethod, String coreDir, String v8Lib, String forgeLib, String sysJs, int premakeSize) throws Exception {
        sReadyMethod = readyMethod;
        sSysJsDir = sysJs;
        sVersion = new String(Files.readAllBytes(new File(sysJs, "version.js").toPath()), StandardCharsets.UTF_8).trim();
    }

    public static String getCoreVersion() {
        return sVersion;
    }

    public JsViewCore(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (sVersion == null) {
            throw new IllegalStateException("core not preloaded");
        }
        urlView = new TextView(context);
        addView(urlView);
    }

    private void rec(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name);
        for (Object a : args) {
            sb.append(' ').append(a);
        }
        calls.add(sb.toString());
    }

    /** fetches url in the background; on failure runs errorCb on the main thread */
    private void fetch(String target, Runnable errorCb) {
        new Thread(() -> {
            try {
                URLConnection conn = new URL(target).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                try (InputStream in = conn.getInputStream()) {
                    in.read();
                }
            } catch (Exception e) {
                Log.e(TAG, "load failed:" + target, e);
                if (errorCb != null) {
                    handler.post(errorCb);
                }
            }
        }).start();
    }

    private void show(String target) {
        url = target;
        urlView.setText(target);
    }

    public void loadUrl(String target, Runnable errorCb) {
        rec("loadUrl", target);
        show(target);
        fetch(target, errorCb);
    }

    public void fulfillUrl(String target, Runnable errorCb) {
        rec("fulfillUrl", target);
        show(target);
        fetch(target, errorCb);
    }

    public void setAppUrl(String target) {
        rec("setAppUrl", target);
        appUrl = target;
    }

    public void warmUp(String engineUrl) {
        rec("warmUp", engineUrl);
    }

    public void warmLoad(String hash) {
        rec("warmLoad", hash);
        show(hash == null ? appUrl : appUrl + hash);
    }

    public void reload() {
        rec("reload");
        if (url != null) {
            fetch(url, null);
        }
    }

    public void loadBasicJs() {
        rec("loadBasicJs");
    }

    public void evaluateJavascript(String js) {
        rec("evaluateJavascript", js);
    }

    public void addJavascriptInterface(Object obj, String name) {
        rec("addJavascriptInterface", name);
        interfaces.put(name, obj);
    }

    public void addDynamicJavascriptInterface(Object obj, String handle) {
        rec("addDynamicJavascriptInterface", handle);
        interfaces.put(handle, obj);
    }

    public void emitEvent(String type, JSONObject data, String source) {
        rec("emitEvent", type, data, source);
    }

    public void setUrlParameter(String query) {
        rec("setUrlParameter", query);
    }

    public void setCanvasViewMode(String mode) {
        rec("setCanvasViewMode", mode);
    }

    public void enableFpsDisplay(boolean enable) {
        rec("enableFpsDisplay", enable);
    }

    public void enableAntiAliasing(boolean enable) {
        rec("enableAntiAliasing", enable);
    }

    public void changeKeyEventSyncAction(boolean sync) {
        rec("changeKeyEventSyncAction", sync);
    }

    public void confirmRegisterApi() {
        rec("confirmRegisterApi");
    }

    public void closeView() {
        rec("closeView");
    }

    public void focusView() {
        rec("focusView");
        requestFocus();
    }

    public void toggleViewVisible(int visible) {
        rec("toggleViewVisible", visible);
        setVisibility(visible);
    }

    public void setUiFixedSize(int width, int height) {
        rec("setUiFixedSize", width, height);
    }

    public void attachToActivityStatus(Activity a) {
        rec("attachToActivityStatus");
        activity = a;
    }

    public void updateNetStatus(Bundle status) {
        rec("updateNetStatus", status.getBoolean("Connected"));
        netStatus = status;
    }

    public void saveAuthorityData(String result, JSONArray data) {
        rec("saveAuthorityData", result);
        authority = result;
        authorityData = data;
    }

    public void addAckEventListener(int entity, int source, String type, Object listener, Method method) {
        rec("addAckEventListener", type);
        ackListeners.add(new Object[]{entity, source, type, listener, method});
    }

    public void removeAckEventListener(int entity, int source, String type, Object listener) {
        rec("removeAckEventListener", type);
        Iterator<Object[]> it = ackListeners.iterator();
        while (it.hasNext()) {
            Object[] l = it.next();
            if (l[0].equals(entity) && l[1].equals(source) && l[2].equals(type) && l[3] == listener) {
                it.remove();
            }
        }
    }

    public void prepareAppConfig(Runnable done) {
        rec("prepareAppConfig");
        handler.post(done);
    }

    public void getAppConfig(Bundle out) {
        rec("getAppConfig");
        out.putAll(appConfig);
    }

    /** fetches a JSON config; its values become the Bundle handed to the callback */
    public void loadAppConfigFromUrl(String configUrl, Object cb, Method method) {
        rec("loadAppConfigFromUrl", configUrl);
        new Thread(() -> {
            Bundle config = new Bundle();
            try (InputStream in = new URL(configUrl).openStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) > 0) {
                    buf.write(b, 0, n);
                }
                JSONObject json = new JSONObject(buf.toString("UTF-8"));
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String k = keys.next();
                    config.putString(k, json.optString(k));
                }
            } catch (Exception e) {
                Log.e(TAG, "load app config failed:" + configUrl, e);
            }
            handler.post(() -> {
                appConfig = config;
                invoke(method, cb, config);
            });
        }).start();
    }

    /** draws itself and hands the pixels to the callback */
    public void screenShot(Object cb, Method method) {
        rec("screenShot");
        int w = Math.max(getWidth(), 1);
        int h = Math.max(getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        handler.post(() -> invoke(method, cb, w, h, IntBuffer.wrap(pixels)));
    }

    private static void invoke(Method method, Object target, Object... args) {
        try {
            method.invoke(target, args);
        } catch (Exception e) {
            Log.e(TAG, "callback failed", e);
        }
    }
}
