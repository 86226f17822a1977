/*
 * Checks whether this app package is authorised, once the core is ready and again on request, and
 * pushes the outcome to the core of each attached view. prepare fills in the static package name
 * and signature digest that every request sends. requestAuthority builds the body on the calling
 * thread and posts it from a worker thread. The worker hands the result back through the main
 * handler to onResult. That last result is cached, so a view attaching later gets it at once in
 * onViewAttached, while views already attached get it from onResult.
 */
package com.solvetra.jsview;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.solvetra.jsview.common_tools.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * 应用包授权检查：内核就绪后把包名、签名等发给授权服务器，
 * 结果(成功/失败及数据)经JsViewCoreProxy.saveAuthorityData告诉每个已attach的JsView的内核。
 * 只有服务器应答code为0才算成功；服务器地址由系统属性jsview.authority.url给出，未设置时检查失败。
 */
public class PackageAuthority {
    public static final String TAG = "PackageAuthority";
    public static final String URL_PROPERTY = "jsview.authority.url";
    public static final int FLAG_SUCCESS = 1;
    public static final int FLAG_FAILED = 0;

    public static String sPackageName;
    /**
     * Stays empty until prepare finds a signature; a request sent before prepare carries a null
     * package name and this empty digest.
     */
    public static String sSignatureMd5 = "";

    public Context mContext;
    public Handler mMainHandler;
    public String mLocalData;
    /** -1 尚无结果 */
    public int mResultFlag = -1;
    /**
     * Holds the last reply's data array, empty until a reply carries one.
     */
    public JSONArray mResultData = new JSONArray();
    public String mExtraInfo;
    /**
     * Views to notify, keyed by view; attaching the same view again replaces its proxy.
     */
    public final Map<JsView, JsViewCoreProxy> mAttachedViews = new HashMap<>();

    /**
     * Should run before the first check; it digests the first signing certificate with MD5 into 32
     * lowercase hex characters.
     */
    public static void prepare(Context context) {
        sPackageName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(sPackageName, PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0) {
                byte[] md5 = MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray());
                StringBuilder sb = new StringBuilder();
                for (byte b : md5) {
                    sb.append(String.format("%02x", b));
                }
                sSignatureMd5 = sb.toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "get signature failed:", e);
        }
    }

    public PackageAuthority(Context context, Handler mainHandler, SdkLoader sdkLoader) {
        mContext = context;
        mMainHandler = mainHandler;
        // 内核就绪后检查；post到主线程队列以便先拿到setLocalData的数据
        sdkLoader.runWhenCoreReady(() -> mMainHandler.post(this::requestAuthority));
    }

    /**
     * @param data    随检查请求发给服务器的本地授权数据
     * @param recheck 立即重新向服务器检查
     */
    public void setLocalData(String data, boolean recheck) {
        mLocalData = data;
        // With recheck false, the new data only goes out with the next request.
        if (recheck) {
            requestAuthority();
        }
    }

    public void onViewAttached(JsView view, JsViewCoreProxy proxy) {
        mAttachedViews.put(view, proxy);
        // Replays a cached result to a view that attaches late; before the first result it sends
        // nothing and leaves delivery to onResult.
        if (mResultFlag != -1) {
            proxy.saveAuthorityData(mResultFlag, mResultData);
        }
    }

    public void onViewDetached(JsView view) {
        mAttachedViews.remove(view);
    }

    public String getExtraInfo() {
        return mExtraInfo;
    }

    private void requestAuthority() {
        // The body is built on the caller's thread, so mLocalData is captured as it is now; a
        // later setLocalData does not change a request already under way.
        final String body;
        try {
            JSONObject req = new JSONObject();
            req.put("package", sPackageName);
            req.put("signature", sSignatureMd5);
            req.put("sdkRevision", JsView.JSVIEW_CODEREVISION);
            req.put("localData", mLocalData);
            body = req.toString();
        } catch (Exception e) {
            Log.e(TAG, "build request failed:", e);
            return;
        }
        // Each call starts its own thread, so overlapping checks may finish in any order, and the
        // last reply to arrive sets the stored result.
        new Thread(() -> {
            int flag = FLAG_FAILED;
            JSONArray data = new JSONArray();
            String extra = null;
            // With no URL configured, the result is an immediate failure with an empty data array.
            String serverUrl = System.getProperty(URL_PROPERTY);
            if (serverUrl == null) {
                Log.e(TAG, "No authority server");
            } else {
                try {
                    JSONObject ack = new JSONObject(post(serverUrl, body));
                    // Only code 0 counts as success; a missing code reads as -1 and fails. An
                    // unparsable reply or a network error also leaves flag at FLAG_FAILED.
                    if (ack.optInt("code", -1) == 0) {
                        flag = FLAG_SUCCESS;
                    }
                    // data and extra are kept even when code is not 0.
                    JSONArray ackData = ack.optJSONArray("data");
                    if (ackData != null) {
                        data = ackData;
                    }
                    extra = ack.optString("extra", null);
                } catch (Exception e) {
                    Log.e(TAG, "authority request failed:", e);
                }
            }
            final int f = flag;
            final JSONArray d = data;
            final String x = extra;
            // The result goes back to the main thread, so onResult and the view map are touched
            // there on this path.
            mMainHandler.post(() -> onResult(f, d, x));
        }).start();
    }

    private void onResult(int flag, JSONArray data, String extra) {
        Log.d(TAG, "authority result:" + (flag == FLAG_SUCCESS ? "success" : "failed"));
        // Overwrites the cached result, so a failed recheck replaces an earlier success.
        mResultFlag = flag;
        mResultData = data;
        mExtraInfo = extra;
        for (JsViewCoreProxy proxy : mAttachedViews.values()) {
            proxy.saveAuthorityData(flag, data);
        }
    }

    private static String post(String serverUrl, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl).openConnection();
        // Ten-second connect and read timeouts bound how long the worker thread can block.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // An HTTP error status makes getInputStream throw, which requestAuthority logs and turns
        // into a failed result.
        try (InputStream in = conn.getInputStream()) {
            return new String(FileUtils.readStream(in), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}
