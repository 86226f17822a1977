/*
 * Forwards SyncProgress events from the loader client to the CoreCallback currently set on the
 * connection. The Bundle's int keys "0" to "3" and its string key "4" become the onProgress
 * arguments in that order. Other event names are ignored, and so are events that arrive while the
 * connection has no callback.
 */
package jsview.sync.listener;

import android.os.Bundle;

import com.solvetra.jsview.JsViewCoreSync;
import com.solvetra.jsview.loader.client.LoaderClient;

/**
 * 接收loader服务的事件，把内核下载进度交给连接上的CoreCallback
 */
public class ServiceEventListener implements LoaderClient.EventListener {
    public static final String EVENT_PROGRESS = "SyncProgress";

    public JsViewCoreSync.JsViewServiceConnection connection;

    public ServiceEventListener(JsViewCoreSync.JsViewServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onEvent(String name, Bundle data) {
        // Read on each event, so a callback set or cleared later on the connection takes effect.
        JsViewCoreSync.CoreCallback callback = connection.callback;
        if (EVENT_PROGRESS.equals(name) && callback != null) {
            callback.onProgress(data.getInt("0"), data.getInt("1"), data.getInt("2"), data.getInt("3"), data.getString("4"));
        }
    }
}
