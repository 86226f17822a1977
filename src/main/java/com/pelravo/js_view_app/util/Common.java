/*
 * Resolves a mini-app address into a MiniAppParams and hands it to a CommonResultCallback on the
 * main thread, and also holds small helpers for HTTP GET, JSON parsing and building launch
 * Intents. getLoadUrlAndParams chooses one of three paths by prefix. For jsvappid the config is
 * fetched from a directory server on a new thread, for jsvconfig it is carried inline, and any
 * other address is used directly. Both config paths converge on deliverConfig, and every result
 * goes out through deliverSuccess or deliverFail, which post to one shared main-looper Handler.
 * Apart from an empty address, callers therefore always get their answer asynchronously.
 */
package com.pelravo.js_view_app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.pelravo.js_view_app.bean.MiniAppParams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Common {
    public static final String TAG = "Common";
    /** 小程序目录服务，jsvappid://ID 解析为 GET 目录服务地址 + ID，返回 jsvconfig 格式的JSON */
    public static final String APPID_SERVER_PROP = "jsview.appid.server";
    /**
     * Used when the jsview.appid.server system property is unset; the encoded app id is appended
     * directly, so the value has to end with a separator.
     */
    public static final String APPID_SERVER_DEFAULT = "http://miniapp.example/jsview/appid/";

    /**
     * Only ERROR_EMPTY_URL is returned directly; the other two codes reach the caller through
     * onFail.
     */
    public static final int ERROR_EMPTY_URL = -1;
    public static final int ERROR_REQUEST = -2;
    public static final int ERROR_CONFIG = -3;

    public interface CommonResultCallback {
        void onSuccess(Object data);

        void onFail(int error);
    }

    /**
     * Shared by every delivery, so callbacks run on the main thread in the order they were posted.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Same as the three-argument form with no subUrl.
     */
    public static int getLoadUrlAndParams(String url, CommonResultCallback callback) {
        return getLoadUrlAndParams(url, null, callback);
    }

    /**
     * 把小程序地址(jsvappid://ID、jsvconfig://JSON 或普通地址)解析为MiniAppParams，subUrl附加在最终地址后。
     * 结果在主线程回调；返回值小于0表示地址为空，不会回调
     */
    public static int getLoadUrlAndParams(final String url, final String subUrl, final CommonResultCallback callback) {
        // Returning here means no callback will follow, so callers must check for a negative
        // result.
        if (TextUtils.isEmpty(url)) {
            return ERROR_EMPTY_URL;
        }
        if (url.startsWith("jsvappid://")) {
            final String appId = url.substring("jsvappid://".length());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String server = System.getProperty(APPID_SERVER_PROP, APPID_SERVER_DEFAULT);
                    String body = httpGet(server + Uri.encode(appId));
                    JSONObject config = parseObject(body);
                    // A failed connection, a non-200 reply and an unparsable body all arrive here
                    // as null and are reported alike as ERROR_REQUEST.
                    if (config == null) {
                        deliverFail(callback, ERROR_REQUEST);
                    } else {
                        deliverConfig(url, config, subUrl, callback);
                    }
                }
            }, "appid-" + appId).start();
        } else if (url.startsWith("jsvconfig://")) {
            // The JSON follows the scheme in URL-encoded form and is decoded and parsed on the
            // calling thread; invalid JSON yields ERROR_CONFIG.
            JSONObject config = parseObject(Uri.decode(url.substring("jsvconfig://".length())));
            if (config == null) {
                deliverFail(callback, ERROR_CONFIG);
            } else {
                deliverConfig(url, config, subUrl, callback);
            }
        } else {
            // A plain address becomes baseUrl as is and url with subUrl appended; no other field
            // is set.
            MiniAppParams params = new MiniAppParams();
            params.setBaseUrl(url);
            params.setUrl(appendSubUrl(url, subUrl));
            deliverSuccess(callback, params);
        }
        // 0 means exactly one of onSuccess or onFail will be posted later.
        return 0;
    }

    /**
     * baseUrl receives the original jsvappid or jsvconfig address, not the config's url; a config
     * without a url is rejected with ERROR_CONFIG even when its other fields are present.
     */
    private static void deliverConfig(String baseUrl, JSONObject config, String subUrl, CommonResultCallback callback) {
        MiniAppParams params = new MiniAppParams();
        MiniAppParams.parseJsvConfig(params, config);
        if (TextUtils.isEmpty(params.getUrl())) {
            deliverFail(callback, ERROR_CONFIG);
            return;
        }
        params.setBaseUrl(baseUrl);
        params.setUrl(appendSubUrl(params.getUrl(), subUrl));
        deliverSuccess(callback, params);
    }

    /**
     * Posts instead of calling, so the callback runs on the main thread even when delivery starts
     * on the jsvappid worker thread.
     */
    private static void deliverSuccess(final CommonResultCallback callback, final Object data) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(data);
            }
        });
    }

    private static void deliverFail(final CommonResultCallback callback, final int error) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFail(error);
            }
        });
    }

    /** subUrl以"?"开头而地址已带参数时改用"&"连接 */
    private static String appendSubUrl(String url, String subUrl) {
        if (TextUtils.isEmpty(subUrl)) {
            return url;
        }
        if (subUrl.startsWith("?") && url.contains("?")) {
            return url + "&" + subUrl.substring(1);
        }
        return url + subUrl;
    }

    /**
     * Returns the body decoded as UTF-8, or null on a non-200 status or any exception; connect and
     * read timeouts are 10 seconds each, and the connection is disconnected in finally on every
     * path.
     */
    private static String httpGet(String address) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "request " + address + " code:" + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "request " + address + " fail:" + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns null for null, empty or malformed input and logs the malformed text, so callers need
     * only a null check.
     */
    public static JSONObject parseObject(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            Log.e(TAG, "parseObject fail:" + json);
            return null;
        }
    }

    public static String toJSON(Map<String, Object> map) {
        return new JSONObject(map).toString();
    }

    /**
     * 由JSON生成启动原生应用的Intent：action、packageName、className、uri，params中的键值作为字符串extras
     */
    public static Intent makeQCASTIntent(Context context, String json) {
        JSONObject obj = parseObject(json);
        if (obj == null) {
            return null;
        }
        // A null fallback makes absent keys null, so the TextUtils.isEmpty checks below treat
        // absent and empty alike.
        String action = obj.optString("action", null);
        String packageName = obj.optString("packageName", null);
        String className = obj.optString("className", null);
        String uri = obj.optString("uri", null);
        Intent intent;
        // The first matching case wins. An action gives an implicit Intent that packageName only
        // narrows; otherwise package plus class give an explicit Intent; a package alone takes the
        // PackageManager's launch Intent; nothing usable returns null.
        if (!TextUtils.isEmpty(action)) {
            intent = new Intent(action);
            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }
        } else if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
            // The component is set by the shared step below.
            intent = new Intent();
        } else if (!TextUtils.isEmpty(packageName)) {
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                Log.e(TAG, "no launch intent for " + packageName);
                return null;
            }
        } else {
            Log.e(TAG, "makeQCASTIntent invalid:" + json);
            return null;
        }
        // Also applies in the action case, so action, package and class together yield an explicit
        // Intent that carries the action.
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
            intent.setComponent(new ComponentName(packageName, className));
        }
        if (!TextUtils.isEmpty(uri)) {
            intent.setData(Uri.parse(uri));
        }
        JSONObject params = obj.optJSONObject("params");
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Every value is stored as a string extra, e.g. {"id":5} becomes the extra "id" =
                // "5".
                intent.putExtra(key, params.optString(key));
            }
        }
        return intent;
    }
}
