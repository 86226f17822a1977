/*
 * Asks the plugin version server where to download a plugin, then hands the result to the manager.
 * run() builds a GET query from the entity's package name, version name, version code and market
 * code, sends any WebView cookies for that URL, and reads a JSON reply of the form {code,
 * data:{url}}. On success it writes the download URL and an MD5 derived from it into the same
 * entity and calls PluginManager.download. On failure it reports through a PluginDownloadListener,
 * with -2 for an empty URL and -3 otherwise.
 */
package app.plugin;

import android.util.Log;
import android.webkit.CookieManager;

import app.plugin.entity.PluginEntity;
import app.plugin.util.FileUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 远程插件请求task
 * <p>
 * 请求插件下载地址: GET /plugin/version?packageName=xxx&versionName=xxx&versionCode=xxx&platform=xxx
 */
public class PluginRequestTask implements Runnable {

    /**
     * Both are shared with the caller, and run() writes downloadUrl and md5 into this entity in
     * place.
     */
    public final PluginManager manager;
    public final PluginEntity pluginInfo;

    public PluginRequestTask(PluginManager manager, PluginEntity info) {
        this.manager = manager;
        pluginInfo = info;
    }

    @Override
    public void run() {
        StringBuffer requestUrl = new StringBuffer();
        HttpURLConnection conn = null;
        InputStream is = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader br = null;
        // Inner-class listener bound to manager, used here only to report errors.
        PluginManager.PluginDownloadListener listenerDelegate = manager.new PluginDownloadListener();
        // Declared outside the try so the catch block can still report it; it stays null if
        // reading the entity fails.
        String packageName = null;
        try {
            packageName = pluginInfo.packageName;

            String versionName = pluginInfo.version;
            int versionCode = pluginInfo.versionCode;
            String platform = pluginInfo.marketCode;
            // 拼接请求url 将插件基本信息传上
            requestUrl.append(System.getProperty("plugin.version.server", "https://plugins.example") + "/plugin/version?");
            // Values are appended unencoded; e.g. package a.b, version 1.0, code 5 and platform m
            // yield ...?packageName=a.b&versionName=1.0&versionCode=5&platform=m.
            requestUrl.append("packageName="); // 插件包名
            requestUrl.append(packageName);
            requestUrl.append("&versionName="); // 插件版本名
            requestUrl.append(versionName);
            requestUrl.append("&versionCode="); // 插件版本号
            requestUrl.append(versionCode);
            requestUrl.append("&platform="); // 平台
            requestUrl.append(platform);
            Log.d("PluginManager", "::requestPlugin requestUrl = " + requestUrl.toString());
            conn = (HttpURLConnection) new URL(requestUrl.toString()).openConnection();
            conn.setRequestMethod("GET");
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(requestUrl.toString());
            if (cookie != null && !cookie.isEmpty()) {
                conn.setRequestProperty("Cookie", cookie);
            }
            // 启动网络连接
            conn.connect();
            // Any status other than 200 is reported as -3, and no body is read.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) { // 请求失败
                listenerDelegate.onError(requestUrl.toString(), null, packageName, -3);
                return;
            }
            is = conn.getInputStream();
            inputStreamReader = new InputStreamReader(is, "UTF-8");
            br = new BufferedReader(inputStreamReader, 8 * 1024);
            String line;
            StringBuffer response = new StringBuffer();
            // Lines are joined without separators, which still leaves the JSON parseable.
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            Log.d("PluginManager", "::requestPlugin = " + response.toString());
            JSONObject responseJson = new JSONObject(response.toString());
            // A missing or non-integer code throws JSONException, which the catch turns into -3.
            int codeNum = responseJson.getInt("code"); // 0为成功
            if (codeNum != 0) {
                listenerDelegate.onError(requestUrl.toString(), null, packageName, -3);
                return;
            }
            JSONObject dataObject = responseJson.getJSONObject("data"); // 取出data
            if (dataObject == null) {
                listenerDelegate.onError(requestUrl.toString(), null, packageName, -3);
                return;
            }
            String downloadUrl = dataObject.getString("url");
            // An empty url is the one case reported as -2 rather than -3.
            if (downloadUrl == null || "".equals(downloadUrl)) {
                Log.e("PluginManager", "::requestPlugin downloadUrl is " + downloadUrl);
                listenerDelegate.onError(requestUrl.toString(), null, packageName, -2);
                return;
            }
            // The checksum is taken from the URL string before any download happens.
            String md5 = FileUtils.getMd5FromUrl(downloadUrl);
            Log.d("PluginManager", "downloadUrl = " + downloadUrl + ",md5 = " + md5);
            pluginInfo.downloadUrl = downloadUrl;
            pluginInfo.md5 = md5;
            // download reads the url and md5 set just above, so they must be assigned first.
            manager.download(pluginInfo);
        } catch (Exception e) {
            Log.d("PluginManager", "::requestPlugin error. " + e);
            listenerDelegate.onError(requestUrl.toString(), null, packageName, -3);
        } finally {
            // Runs on every path, including the early returns, closing the stream chain and
            // disconnecting.
            try {
                if (is != null) {
                    is.close();
                }

                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }

                if (br != null) {
                    br.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
