/*
 * Receives a plugin's load outcome: its class loader on success, or an error code.
 */
package app.plugin;

import dalvik.system.DexClassLoader;

/**
 * 插件加载结果回调
 */
public interface PluginCallback {

    void onPluginLoaded(String packageName, String version, DexClassLoader classLoader);

    void onPluginFailed(String packageName, int errorCode);
}
