/*
 * Sends plugin startup and error events to a tracking server as GET requests. Each event builds
 * one query string from trackUrl(), the plugin interface's UUID and URL-encoded fields, then fires
 * it on its own background thread. The result is only logged, and no failure reaches the caller.
 */
package app.plugin.report;

import android.content.Context;
import android.util.Log;

import com.solvetra.pluginbase.PluginBaseInterface;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 插件启动与错误上报到行为日志(track)服务器
 */
public class PluginReporter {

    private static final String TAG = "PluginReporter";

    public static PluginReporter instance;

    public Context context;
    public PluginBaseInterface pluginInterface;

    public PluginReporter(Context context, PluginBaseInterface pluginInterface) {
        this.context = context;
        this.pluginInterface = pluginInterface;
    }

    /**
     * Synchronized lazy singleton. The context comes from the first call only, while
     * pluginInterface is replaced on every call, so reports use the interface passed most
     * recently.
     */
    public static synchronized PluginReporter getInstance(Context context, PluginBaseInterface pluginInterface) {
        if (instance == null) {
            instance = new PluginReporter(context, pluginInterface);
        }
        instance.pluginInterface = pluginInterface;
        return instance;
    }

    /** track服务器地址, 可用 -Dplugin.track.server=http://host:port 指向本机 */
    public static String trackUrl() {
        // The server comes from a system property when it is set, and from the built-in host
        // otherwise. The fixed path and API version are always appended.
        return System.getProperty("plugin.track.server", "http://user-behavior.log.example") + "/logstores/h5center/track?APIVersion=0.6.0";
    }

    public void h5pluginStartup(String reporter, String appVersion, String referrer, String packageName, String info) {
        StringBuilder url = new StringBuilder(trackUrl());
        // The UUID is read from the plugin interface at send time, not cached.
        url.append("&uuid=").append(encode(pluginInterface.getUUID())).append("&bi_verson").append(1)
                .append("&event=").append("h5plugin_startup").append("&reporter=").append(encode(reporter))
                .append("&app_version=").append(encode(appVersion)).append("&referrer=").append(encode(referrer))
                .append("&package_name=").append(encode(packageName)).append("&info=").append(encode(info));
        send(url.toString());
    }

    public void h5pluginError(String reporter, String errorMessage, String info) {
        StringBuilder url = new StringBuilder(trackUrl());
        url.append("&uuid=").append(encode(pluginInterface.getUUID())).append("&bi_verson").append(1)
                .append("&event=").append("ERROR").append("&reporter=").append(encode(reporter))
                .append("&err_name=").append(encode(errorMessage)).append("&info=").append(encode(info));
        send(url.toString());
    }

    /**
     * Null becomes an empty string, and so does any encoding failure, so the report is always
     * built even when a field is missing.
     */
    public static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public void send(final String url) {
        // Each report gets a new thread because Android does not allow network calls on the main
        // thread. getResponseCode is what actually performs the request, and the code is only
        // logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("GET");
                    Log.d(TAG, "report " + url + " code = " + conn.getResponseCode());
                    conn.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "report error. " + e);
                }
            }
        }).start();
    }
}
