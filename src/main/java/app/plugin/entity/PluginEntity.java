/*
 * Mutable record for one plugin. It carries the request fields the caller fills in, such as name,
 * version bounds, download address, entry class and md5. It also holds runtime progress (status,
 * downloaded and total size, last load time) and the load results: the class loader, the pending
 * future, the download task and the callbacks waiting on it.
 */
package app.plugin.entity;

import app.plugin.PluginCallback;

import dalvik.system.DexClassLoader;

import plugin.manager.download.DownloadTask;

import java.util.List;
import java.util.concurrent.Future;

/**
 * 一个插件的请求参数与加载状态
 */
public class PluginEntity {

    public String eventName;
    public String name;
    public String packageName;
    /** 版本名, "-1" 表示使用本地最近加载的版本 */
    public String version;
    public int versionCode;
    public int minVersionCode;
    public int maxVersionCode;
    public String downloadUrl;
    public String bridgeName;
    public String className;
    public String initMethod;
    public String listener;
    public String listener2;
    public String md5;
    public String marketCode;
    public boolean debug;
    public boolean firstLoad;

    public int status;
    public long downloadedSize;
    public long totalSize;
    public long lastLoadTime;

    /**
     * Callbacks waiting on this plugin's outcome, each told through onPluginLoaded or
     * onPluginFailed.
     */
    public List<PluginCallback> callbacks;
    public DexClassLoader dexClassLoader;
    public Future<Integer> future;
    public DownloadTask downloadTask;
}
