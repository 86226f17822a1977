/*
 * Finds a JsView core (its dex, js and native library directories) for a requested version and
 * hands the result to callbacks, running one request at a time. Requests are queued in
 * pendingTasks; the running one stays at the head, marked by currentTask, and a result or failure
 * removes it and starts the next. A run tries a debug archive under /data/local/tmp, then a cached
 * revision, then the embedded provider's core, and also binds the loader service found by intent
 * action. With no local source, the service is asked for the core, whose reply is installed by
 * linking or copying files; otherwise the binding only syncs access times or briefly holds the
 * service, then unbinds.
 */
package com.solvetra.jsview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.solvetra.jsview.common_tools.FileUtils;
import com.solvetra.jsview.common_tools.LocalCoreDirs;
import com.solvetra.jsview.common_tools.LocalJscEngineDirs;
import com.solvetra.jsview.common_tools.TimeOfWorld;
import com.solvetra.jsview.common_tools.ZipUtils;
import com.solvetra.jsview.loader.client.LoaderClient;
import com.solvetra.jsview.loader.intf.ParamsBuilder;

import jsview.sync.listener.ServiceEventListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载或更新内核数据
 */
public class JsViewCoreSync {
    /**
     * Expiry window for cached revisions: 1*7*24*3600*1000 = 604,800,000 ms, compared in
     * cleanExpiredRevisions with the gap between now and a revision's access time.
     */
    public static long revisionExpireMs = 1 * 7 * 24 * 3600 * 1000L;//1week
    public Context context;
    public Handler mainHandler;
    /**
     * Flags sent to the loader with EnableDebugFlags before a remote core request; null means
     * nothing is sent.
     */
    public JSONObject debugFlags = null;

    public void clearDebugFlags() {
        debugFlags = null;
    }

    /**
     * Creates the flag object on first use; a JSONException is logged and that flag is dropped.
     */
    public void putDebugFlag(String key, String value) {
        if (debugFlags == null) {
            debugFlags = new JSONObject();
        }
        try {
            debugFlags.put(key, value);
        } catch (JSONException e) {
            Log.e("SdkSync", "JSON error:", e);
        }
    }

    /**
     * 从本地存储获取的SDK版本信息
     */
    public static class CoreInfo {
        public String version;
        public String forgeLibsDir;
        public String v8LibsDir;
        public String dexDir;
        public String odexDir;
        public String jsDir;
    }

    /**
     * JSEngine信息更新回调。当内核数据加载完成并可用时返回更新的CoreInfo
     */
    public interface CoreCallback {
        /**
         * 通知sdk更新进度信息
         *
         * @param progressType   进度类别
         * @param totalProgress  本进度总量
         * @param totalSize      totalProgress所对应的文件大小
         * @param currentSize    本进度完成量
         * @param currentPackage 当前操作的包名
         */
        void onProgress(int progressType, int totalProgress, int totalSize, int currentSize, String currentPackage);

        /**
         * 内核数据加载完毕，加载完毕后返回有效的{@link CoreInfo}
         *
         * @param coreInfo SDK加载的结果
         */
        void onInfoReady(CoreInfo coreInfo);

        /**
         * JsView SDK同步失败
         *
         * @param errMsg 错误信息
         */
        void onFailed(String errMsg);
    }

    /**
     * JsViewAcService建立连接时使用
     */
    public interface ConnectCallback {
        void onConnected(JsViewServiceConnection serviceConnection);
    }

    /**
     * Must run before any request, since context, mainHandler and embeddedProvider are all read by
     * the load and bind paths.
     */
    public void init(Context context, Handler mainHandler) {
        this.context = context;
        this.mainHandler = mainHandler;
        this.embeddedProvider = PluginManager.getInstance(this.context);
    }

    /**
     * One queued load for a version; it is itself a CoreCallback, so the internal callback
     * forwards results into it and it fans them out to every caller that asked for that version.
     */
    public class CoreRequest implements CoreCallback {
        public String version = null;
        public String cookieUrl = null;
        public ArrayList<CoreCallback> callbacks = new ArrayList<>();
        /**
         * Guards callbacks, because requestCore can add a callback while progress is being
         * dispatched.
         */
        public Object callbackLock = new Object();

        public CoreRequest(String version, String cookieUrl) {
            this.version = version;
            this.cookieUrl = cookieUrl;
        }

        public void addCallback(CoreCallback callback) {
            synchronized (callbackLock) {
                callbacks.add(callback);
            }
        }

        @Override
        public void onProgress(int progressType, int totalProgress, int totalSize, int currentSize, String currentPackage) {
            // With several callbacks the list is copied under the lock and the callbacks run
            // outside it; with one, that callback is called directly. A request always has at
            // least one callback, since requestCore adds one when it creates the request.
            CoreCallback lastCb = null;
            ArrayList<CoreCallback> clones = null;
            synchronized (callbackLock) {
                int size = callbacks.size();
                if (size > 1) {
                    clones = new ArrayList<>();
                    for (CoreCallback cb : callbacks) {
                        clones.add(cb);
                    }
                } else {
                    lastCb = callbacks.get(0);
                }
            }

            if (lastCb != null) {
                lastCb.onProgress(progressType, totalProgress, totalSize, currentSize, currentPackage);
            } else {
                for (CoreCallback callback : clones) {
                    callback.onProgress(progressType, totalProgress, totalSize, currentSize, currentPackage);
                }
            }
        }

        @Override
        public void onInfoReady(CoreInfo coreInfo) {
            // Delivers in registration order to all callbacks gathered so far, including ones that
            // joined after the load began.
            for (CoreCallback cb : callbacks) {
                cb.onInfoReady(coreInfo);
            }
        }

        @Override
        public void onFailed(String errMsg) {
            for (CoreCallback cb : callbacks) {
                cb.onFailed(errMsg);
            }
        }
    }

    /**
     * Guards pendingTasks and currentTask across the caller's thread, loader threads and
     * main-thread callbacks.
     */
    public Object lock = new Object();
    /**
     * The running request stays at the head (startNextTask peeks, not polls) so later callers for
     * the same version can still join it; it is removed only on completion.
     */
    public LinkedList<CoreRequest> pendingTasks = new LinkedList<>();
    /**
     * Non-null while a load runs; startNextTask then does nothing, which keeps loads strictly one
     * at a time.
     */
    public CoreRequest currentTask = null;

    /**
     * 加载JsViewCore
     * 流程为：
     * 1. 存在调试内核时使用调试内核
     * 2. 其次从本地缓存中加载版本
     * 3. 再次从内嵌的SDK加载
     * 4. 最后从服务端下载
     *
     * @param version     SDK版本号
     * @param callback    加载结果回调
     */
    public void requestCore(String version, String cookieUrl, CoreCallback callback) {
        // Matches against every queued request, including the running head. Example: two calls for
        // "1.2" before the first finishes share one CoreRequest with two callbacks; the second
        // call returns at once and its cookieUrl is ignored.
        synchronized (lock) {
            CoreRequest task = null;
            for (CoreRequest r : pendingTasks) {
                if (TextUtils.equals(r.version, version)) {
                    task = r;
                    break;
                }
            }
            if (task != null) {
                task.addCallback(callback);
                return;
            } else { // new task
                task = new CoreRequest(version, cookieUrl);
                task.addCallback(callback);
                pendingTasks.addLast(task);
            }
        }

        // Called outside the lock; it returns at once if a load is already running.
        startNextTask();
    }

    private void startNextTask() {
        String version = null;
        String cookieUrl = null;
        CoreRequest task = null;
        synchronized (lock) {
            if (currentTask != null) {
                return;
            }
            if (pendingTasks.size() <= 0) { // no pending tasks
                return;
            }
            // Head is marked current but left in the queue.
            task = pendingTasks.peek();
            currentTask = task;
        }
        version = task.version;
        cookieUrl = task.cookieUrl;

        // Single callback used by every load path. On a result or failure it polls the head and
        // clears currentTask under the lock, delivers outside the lock, then starts the next
        // queued request.
        CoreCallback internalCb = new CoreCallback() {
            @Override
            public void onProgress(int progressType, int totalProgress, int totalSize, int currentSize, String currentPackage) {
                // Progress goes to whichever request is current at that moment.
                synchronized (lock) {
                    if (currentTask != null) {
                        currentTask.onProgress(progressType, totalProgress, totalSize, currentSize, currentPackage);
                    }
                }
            }

            @Override
            public void onInfoReady(CoreInfo coreInfo) {
                CoreRequest r;
                synchronized (lock) {
                    // Completion assumes the finished request is the queue head; a mismatch is
                    // only logged.
                    r = pendingTasks.poll();
                    if (r != currentTask) {
                        Log.e("SdkSync", "onInfoReady: task mismatch");
                    }
                    currentTask = null;
                    if (r == null) { // no pending task
                        Log.d("SdkSync", "onInfoReady: task queue empty");
                        return;
                    }
                }
                r.onInfoReady(coreInfo);
                // Chains to the next queued version once this one is delivered.
                startNextTask();
            }

            @Override
            public void onFailed(String errMsg) {
                CoreRequest r;
                synchronized (lock) {
                    r = pendingTasks.poll();
                    if (r != currentTask) {
                        Log.e("SdkSync", "onFailed: task mismatch");
                    }
                    currentTask = null;
                    if (r == null) { // no pending task
                        Log.d("SdkSync", "onFailed: no task");
                        return;
                    }
                }
                r.onFailed(errMsg);
                startNextTask();
            }
        };

        /////////////////////////////////////////////////
        // try load from debug core, which is then handled like a local revision
        int loadedType = tryDebugCore(internalCb) ? TYPE_REVISIONS : 0;

        /////////////////////////////////////////////////
        if (loadedType == 0 && (version == null || version.isEmpty())) {
            // An empty requested version falls back to the embedded core's version, but only when
            // no debug core was found; with no embedded core the run fails with "no version".
            version = versionOf(this.embeddedProvider);
            if (version == null) {
                reportError(internalCb, "no version");
                return; //ERROR
            }
        }
        // Final copy so the lambdas below can capture it. A debug core counts as a cached
        // revision; otherwise tryLoadLocalCore may already be delivering a result when it returns.
        final String currentVersion = version;


        /////////////////////////////////////////////////
        // try load from local cache
        final int localType = (loadedType == 0) ? tryLoadLocalCore(currentVersion, internalCb) : loadedType;
        Context ctx = this.context;

        /////////////////////////////////////////////////
        String packageName = findLoaderPackage(ctx);
        // The loader service is bound even when a local core was found, for access-time syncing;
        // without it a local result still arrives, and only a run with no local source fails with
        // NoSource.
        if (packageName == null) {
            if (localType == 0) {
                reportError(internalCb, "NoSource");
            }
            return;
        }

        Intent serviceIntent = buildServiceIntent(ctx, packageName);
        final String requestCookieUrl = cookieUrl;
        // The connect callback runs each time the service connects, including after a rebind, so
        // dispatch can repeat until the connection is marked synced.
        boolean res = bindServiceConnection(serviceIntent, internalCb, servConn -> {
            dispatchSyncResult(localType, currentVersion, requestCookieUrl, internalCb, servConn);
        });
        // A failed bind is an error only when nothing local is supplying the core.
        if (!res) {
            Log.e("SdkSync", "", new RuntimeException("Failed to start JsViewLoaderService."));
            if (localType == 0) {
                reportError(internalCb, "NoSource");
            }
        }
    }

    /**
     * 本地没有内核时从服务端请求，否则只同步访问时间后释放服务
     */
    private void dispatchSyncResult(int localType, String currentVersion, String cookieUrl, CoreCallback callback, JsViewServiceConnection servConn) {
        // Local sources mark the connection synced at once so a later disconnect will not rebind.
        // The embedded core passes a null version, which only holds the service and unbinds,
        // skipping access-time sync and cleanup.
        if (localType == 0) {
            requestRemoteCore(servConn, currentVersion, cookieUrl, callback);
        } else {
            servConn.synced = true;
            if (localType != TYPE_EMBEDDED_SDK) {
                startSyncWithVersion(servConn, currentVersion);
            } else {
                startSyncWithVersion(servConn, null);
            }
        }
    }

    /**
     * @return 0=本地没有该版本, TYPE_REVISIONS=本地缓存, TYPE_EMBEDDED_SDK=内嵌SDK
     */
    private int tryLoadLocalCore(String curVersion, CoreCallback internalCb) {
        // Runs before every cache lookup, as in listCoreVersions and isRevisionInstalled.
        LocalCoreDirs.removeForApkChanged(this.context);

        // A cached revision is delivered through prepareCoreInfo, which moves delivery onto the
        // main thread if needed.
        if (LocalCoreDirs.hasRevision(this.context, curVersion)) {
            prepareCoreInfo(curVersion, internalCb);
            return TYPE_REVISIONS;
        }
        if (this.embeddedProvider.hasCore()) {
            final String version = this.embeddedProvider.getCoreVersion(true);
            if (version != null && version.equals(curVersion)) {
                // Extraction runs on a new thread; the result reaches internalCb later from
                // loadFromEmbedded, after this returns TYPE_EMBEDDED_SDK.
                new Thread(() -> loadFromEmbedded(version, internalCb)).start();
                return TYPE_EMBEDDED_SDK;
            }
        }
        return 0;
    }

    /**
     * 绑定loader服务并在同步完成后释放
     */
    public void keepServiceAlive() {
        // Binds with no CoreCallback; on connect it marks the connection synced, holds the
        // service, then unbinds once the service reports idle.
        Context ctx = this.context;
        String packageName = findLoaderPackage(ctx);
        if (packageName == null) {
            Log.e("SdkSync", "No valid service");
        } else if (!bindServiceConnection(buildServiceIntent(ctx, packageName), null, servConn -> {
            servConn.synced = true;
            startSyncWithVersion(servConn, null);
        })) {
            Log.e("SdkSync", "", new RuntimeException("Failed to start JsViewLoaderService."));
        }
    }

    /**
     * 与JsView loader服务的连接，同步完成前连接断开时会自动重新绑定
     */
    public class JsViewServiceConnection implements ServiceConnection {
        /**
         * Handler on the main looper, so rebind attempts are posted to the main thread.
         */
        public Handler handler;
        public Runnable rebindTask;
        public LoaderClient client;
        /**
         * False until a load result has been handled; while false, a disconnect schedules a
         * rebind.
         */
        public boolean synced = false;
        public CoreCallback callback = null;
        public ConnectCallback connectCallback;

        public JsViewServiceConnection(Intent intent, CoreCallback callback, ConnectCallback connectCallback) {
            this.connectCallback = connectCallback;
            this.callback = callback;
            handler = new Handler(Looper.getMainLooper());
            rebindTask = () -> rebind(intent);
        }

        private void rebind(Intent intent) {
            if (intent != null) {
                try {
                    JsViewCoreSync.this.context.bindService(intent, JsViewServiceConnection.this, Context.BIND_AUTO_CREATE);
                } catch (Exception e) {
                    Log.e("SdkSync", "Rebind task failed:", e);
                }
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.v("SdkSync", "JsView.JsViewAcServiceConnection.onServiceConnected() timestamp=" + System.currentTimeMillis());
            // The client and its event listener are made once per connection object and reused
            // across rebinds; only the binder is replaced.
            if (client == null) {
                client = new LoaderClient(JsViewCoreSync.this.context);
                client.setGlobalEventListener(new ServiceEventListener(this));
            }
            client.setIBinder(service);
            connectCallback.onConnected(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.v("SdkSync", "JsView.JsViewAcServiceConnection.onServiceDisconnected() mJsViewCoreSynced=" + synced);
            if (!synced) { // only rebind when the connection crash unexpectedly
                try {
                    client.setIBinder(null);
                    // Removing first means repeated disconnects leave one pending rebind, run 3000
                    // ms later.
                    handler.removeCallbacks(rebindTask);
                    handler.postDelayed(rebindTask, 3000);
                } catch (Exception e) {
                    Log.e("SdkSync", "Failed to disconnect to service.", e);
                }
            }
        }
    }

    /**
     * Runs on a background thread, since it blocks up to 30,000 ms for the time source, then
     * checks readiness on the main handler.
     */
    private void waitTimeReadyThenSync(JsViewServiceConnection servConn, String curVersion) {
        TimeOfWorld.waitForTimeReady(30 * 1000L);
        mainHandler.post(() -> syncIfTimeReady(servConn, curVersion));
    }

    /**
     * Keeps services for the action only from this package or packages with a matching signature.
     * With several, this package wins at once; otherwise the last entry from
     * com.solvetra.jsview.loader; otherwise the first. Example: [X, com.solvetra.jsview.loader],
     * neither ours, picks the loader package. No match returns null.
     */
    public static String findLoaderPackage(Context ctx) {
        Intent intent = new Intent("qcode.service.enable_jsview");
        PackageManager pm = ctx.getPackageManager();
        // 只信任本应用或与本应用签名相同的应用提供的服务
        List<ResolveInfo> list = new ArrayList<>();
        for (ResolveInfo ri : pm.queryIntentServices(intent, 0)) {
            String pkg = ri.serviceInfo.packageName;
            if (pkg.equals(ctx.getPackageName()) || pm.checkSignatures(ctx.getPackageName(), pkg) == PackageManager.SIGNATURE_MATCH) {
                list.add(ri);
            }
        }
        ServiceInfo serviceInfo = null;
        if (list.size() == 1) {
            serviceInfo = list.get(0).serviceInfo;
        } else if (list.size() > 0) {
            serviceInfo = list.get(0).serviceInfo;
            for (ResolveInfo ri : list) {
                if (ri.serviceInfo.packageName.equals(ctx.getPackageName())) {
                    serviceInfo = ri.serviceInfo;
                    break;
                } else if (ri.serviceInfo.packageName.equals("com.solvetra.jsview.loader")) {
                    serviceInfo = ri.serviceInfo;
                }
            }

        }
        if (serviceInfo == null) {
            Log.e("SdkSync", "", new RuntimeException("No found jsview engine"));
            return null;
        }
        Log.d("SdkSync", "Loader serivce package name:" + serviceInfo.packageName);
        return serviceInfo.packageName;
    }
    /**
     * Null or empty version only holds the service and unbinds; otherwise waits for valid time on
     * a new thread before syncing.
     */
    private void startSyncWithVersion(JsViewServiceConnection servConn, String currentVersion) {
        if (currentVersion == null || currentVersion.isEmpty()) {
            holdServiceThenWait(servConn);
        } else {
            new Thread(() -> waitTimeReadyThenSync(servConn, currentVersion)).start();
        }
    }

    /**
     * Both calls are asynchronous; the unbind happens only when the WaitServiceIdle
     * acknowledgement arrives.
     */
    private void holdServiceThenWait(JsViewServiceConnection servConn) {
        LoaderClient client = servConn.client;
        client.asyncCall("HoldService", // holder this connection 2 seconds
                ParamsBuilder.build(2000), null);

        client.asyncCall("WaitServiceIdle", null, ackInfo -> {
            unbindConnectionOnIdle(servConn, ackInfo);
        });
    }

    /**
     * A time of 0 is treated as not ready: access times are not written and cleanup is skipped,
     * and the service is just held and released.
     */
    private void syncIfTimeReady(JsViewServiceConnection servConn, String currentVersion) {
        if (TimeOfWorld.getTimeMs() != 0) {
            syncCoreAccessTime(servConn, currentVersion);
            // Cleanup runs 20,000 ms later on the main handler, after the access-time sync has
            // been sent.
            mainHandler.postDelayed(() -> cleanExpiredRevisions(currentVersion), 20*1000);
        } else {
            holdServiceThenWait(servConn);
        }
    }

    /**
     * The current version's access time is refreshed first so the list sent below carries the new
     * value.
     */
    private void syncCoreAccessTime(JsViewServiceConnection servConn, String version) {
        // 如果已经排上了同步版本的，那么认为用户肯定要使用这个版本了，因此将其updateAccessTime
        new LocalCoreDirs(this.context, version).updateAccessTime();

        LoaderClient client = servConn.client;
        // Two index-aligned arrays: revisions ["a","b"] give versions ["a","b"] and timestamps
        // [time of a, time of b]. A null revision list sends two empty arrays.
        JSONArray versions = new JSONArray();
        JSONArray timestamp = new JSONArray();

        ArrayList<String> revisions = LocalCoreDirs.listRevisions(this.context);
        if (revisions != null) for (String r : revisions) {
            versions.put(r);
            timestamp.put(LocalCoreDirs.getAccessTime(this.context, r));
        }
        client.asyncCall("UpdateCoreUseTimeStamp",
                ParamsBuilder.build(versions.toString(), timestamp.toString()),
                ackInfo -> {
                    Log.d("SdkSync", "sync core access time done");
                });


        // Queued after the update, so the unbind waits for the service to go idle.
        client.asyncCall("WaitServiceIdle", null, ackInfo -> {
            unbindConnection(servConn, ackInfo);
        });
    }

    /**
     * The acknowledgement is not inspected; the connection is unbound whatever it reports.
     */
    private void unbindConnectionOnIdle(JsViewServiceConnection servConn, LoaderClient.AckInfo ackInfo) {
        Log.d("SdkSync", "unbind the jsview core service");
        context.unbindService(servConn);
    }

    private void unbindConnection(JsViewServiceConnection servConn, LoaderClient.AckInfo ackInfo) {
        Log.d("SdkSync", "unbind the jsview core service");
        context.unbindService(servConn);
    }

    /**
     * The current version is refreshed, never removed. Others are removed only when their access
     * time is above VALID_TIME_MS and older than revisionExpireMs. Example: a gap of 8 days
     * (691,200,000 ms) is cleaned; 6 days is kept.
     */
    private void cleanExpiredRevisions(String currentVersion) {
        ArrayList<String> list = LocalCoreDirs.listRevisions(this.context);
        if (list == null) {
            return;
        }
        long now = TimeOfWorld.getTimeMs();
        for (String ver : list) {
            if (ver.equals(currentVersion)) {
                LocalCoreDirs dirs = new LocalCoreDirs(this.context, currentVersion);
                dirs.updateAccessTime();
                continue;
            }
            long accessTime = LocalCoreDirs.getAccessTime(this.context, ver);
            if (accessTime > TimeOfWorld.VALID_TIME_MS) { // accessTime is valid
                long timeGap = now - accessTime;
                Log.d("SdkSync", "Check date of version=" + ver + " with gap=" + timeGap);
                if (timeGap > revisionExpireMs) {
                    Log.d("SdkSync", "Clear expired revision:" + ver);
                    LocalCoreDirs.cleanExpireCache(this.context, ver);
                }
            }
        }
    }

    /**
     * Set by init from PluginManager.getInstance.
     */
    public PluginManager embeddedProvider = null;

    /**
     * Values of localType in startNextTask; 0 means no local source was found.
     */
    private static final int TYPE_REVISIONS = 1;
    private static final int TYPE_EMBEDDED_SDK = 2;

    /**
     * Null when the provider has no core.
     */
    public static String versionOf(PluginManager embed) {
        if (embed.hasCore()) {
            return embed.getCoreVersion(true);
        }
        return null;
    }

    /**
     * Targets the given package so the bind goes only to the service chosen by findLoaderPackage;
     * a null package gives a null intent.
     */
    private Intent buildServiceIntent(Context ctx, String packageName) {
        if (packageName != null) {
            Intent intent = new Intent("qcode.service.enable_jsview");
            intent.setPackage(packageName);
            return intent;
        }
        return null;
    }

    /**
     * Each call makes a new connection object. A false return means the service was not bound, so
     * the connect callback will not run.
     */
    private boolean bindServiceConnection(Intent intent, CoreCallback callback, ConnectCallback connectCallback) {
        JsViewServiceConnection servConn = new JsViewServiceConnection(intent, callback, connectCallback);
        return context.bindService(intent, servConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Used only when the archive exists and is non-empty; returns true before extraction finishes,
     * and the result arrives later on the main thread.
     */
    private boolean tryDebugCore(CoreCallback callback) {
        File debugAar = new File("/data/local/tmp/jsview.core-embedded.full.aar");
        if (debugAar.exists() && debugAar.length() != 0) {
            Toast.makeText(this.context, "Warning: Using debug Core sdk from /data/local/tmp", Toast.LENGTH_LONG).show();
            new Thread(() -> extractDebugCore(debugAar, callback)).start();
            return true;
        }
        return false;
    }

    /**
     * Re-extracts when the DONE marker is not newer than the archive; a missing marker has
     * lastModified 0, so extraction runs. DONE is written after the unzip, so an interrupted unzip
     * is redone next time.
     */
    private void extractDebugCore(File debugAar, CoreCallback callback) {
        String pathDir = context.getFilesDir() + "/jsview-debug-core";
        File debugDone = new File(pathDir, "DONE");

        if (debugDone.lastModified() > debugAar.lastModified()) {
            Log.d("SdkSync", "DebugJsViewCore: core is up to date, no need extract");
        } else {
            Log.d("SdkSync", "DebugJsViewCore: unzipping...");

            FileUtils.mkdir(pathDir);
            ZipUtils.unzip(debugAar.getAbsolutePath(), pathDir, null);
            FileUtils.writeToFile(debugDone.getAbsolutePath(), "" + System.currentTimeMillis());
            FileUtils.mkdir(pathDir + "/odex");
        }

        mainHandler.post(() -> {
            try {
                // Forge and v8 libraries both come from the armeabi-v7a folder, and the version is
                // a fixed string rather than one read from the archive.
                String jniLibsDir = pathDir + "/jni/armeabi-v7a/";
                CoreInfo result = new CoreInfo();
                result.version = "999999";
                result.dexDir = pathDir + "/assets/jsview_core/dex/";
                result.odexDir = pathDir + "/odex/";
                result.forgeLibsDir = jniLibsDir;
                result.v8LibsDir = jniLibsDir;
                result.jsDir = pathDir + "/assets/jsview_core/js/jsviewcore/";

                Log.d("SdkSync", "debugCore dex=" + result.dexDir + "\nforge=" + result.forgeLibsDir + "\nv8=" + result.v8LibsDir + "\njs=" + result.jsDir);
                callback.onInfoReady(result);
            } catch (Exception ex) {
                // Errors are only logged; the callback is not told.
                Log.e("SdkSync", "DebugJsViewCore prepare error:", ex);
            }

        });
    }

    /**
     * Runs on a background thread. Success is judged by whether the revision exists after
     * extraction, and a failure is posted to the main thread as ExtractEmbeddedFailed.
     */
    private void loadFromEmbedded(String version, CoreCallback callback) {
        embeddedProvider.extractCore(LocalCoreDirs.getRootDirName(),
                LocalJscEngineDirs.getRootDirName());
        boolean isLoaded = LocalCoreDirs.hasRevision(this.context, version);
        if (isLoaded) {
            prepareCoreInfo(version, callback);
        } else {
            Log.e("SdkSync", "Error: load from embedded SDK failed!!");
            mainHandler.post(() -> reportError(callback, "ExtractEmbeddedFailed"));
        }
    }
    /**
     * 请求更新(或者获取)JsViewCore数据文件
     */
    private void requestRemoteCore(JsViewServiceConnection servConn, String currentVersion, String cookieUrl, CoreCallback callback) {
        Log.d("SdkSync", "RequestSdk with core version:" + currentVersion);
        LoaderClient client = servConn.client;

        JSONObject flags = debugFlags;
        if (flags != null) {
            client.syncCall("EnableDebugFlags",
                    ParamsBuilder.build(flags.toString()));
        }

        String cookie = null;
        if (cookieUrl != null && android.os.Process.myUid() != android.os.Process.SYSTEM_UID) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookie = cookieManager.getCookie(cookieUrl);
        }
        client.asyncCall("RequestRemoteJsvCoreV3",
                ParamsBuilder.build(currentVersion,
                        context.getPackageName(), cookieUrl, cookie),
                (ackInfo) -> {
                    onRemoteCoreAck(callback, currentVersion, servConn, ackInfo);
                });
    }

    /**
     * Status -3 returns without reporting or marking synced, so the connection stays eligible for
     * a rebind. Otherwise the service must return exactly the requested version in key "0" and
     * installation must succeed; either way the connection is then marked synced and access times
     * are synced.
     */
    private void onRemoteCoreAck(CoreCallback callback, String currentVersion, JsViewServiceConnection servConn, LoaderClient.AckInfo ackInfo) {
        int status = ackInfo.status;
        if (status == -3) {
            Log.d("SdkSync", "Warning: lost connection");
            return;
        }
        if (status != 0) {
            Log.d("SdkSync", "RequestRemoteJsvCore failed");
            reportError(callback, "SyncRemoteFail");
        } else {
            String remoteVersion = ackInfo.data.getString("0");
            if (!remoteVersion.equals(currentVersion)) {
                reportError(callback, "NoInRemote");
            } else if (!installRemoteCore(context, remoteVersion, ackInfo.data)) {
                reportError(callback, "SyncCoreFailed");
            } else {
                prepareCoreInfo(remoteVersion, callback);
            }
        }
        servConn.synced = true;
        startSyncWithVersion(servConn, currentVersion);
    }

    /**
     * 根据服务端返回的信息链接或拷贝内核文件及JSC引擎文件到本地
     */
    private boolean installRemoteCore(Context context, String version, Bundle bundle) {
        boolean needCopy = bundle.getBoolean("1");
        LocalCoreDirs dirs = new LocalCoreDirs(context, version);
        if (!needCopy) {
            dirs.linkDirs(bundle.getString("2"), bundle.getString("4"), bundle.getString("6"));
        } else {
            dirs.createDirs(false, false);
            try {
                copyFilesFromProvider(dirs.getDexDir() + "/", bundle.getString("2"), bundle.getParcelableArrayList("3"),
                        name -> name.endsWith(".dex"));
                copyFilesFromProvider(dirs.getJsDir() + "/", bundle.getString("4"), bundle.getParcelableArrayList("5"),
                        name -> name.endsWith(".js"));
                copyFilesFromProvider(dirs.getForgeLibsDir() + "/", bundle.getString("6"), bundle.getParcelableArrayList("7"),
                        name -> name.startsWith("libforge") && name.endsWith(".so"));
            } catch (Exception e) {
                Log.e("SdkSync", "Error:", e);
                return false;
            }
        }
        int jscVersion = bundle.getInt("8");
        String jscRevision = "" + jscVersion;
        LocalJscEngineDirs jscDirs = new LocalJscEngineDirs(context, jscRevision);
        if (!LocalJscEngineDirs.hasRevision(context, jscRevision)) {
            if (!needCopy) {
                jscDirs.linkDirs(bundle.getString("9"));
            } else {
                jscDirs.createDirs(false);
                try {
                    // Only files named lib*.<version>.so are taken: with JSC version 7,
                    // libjsc.7.so is copied and libjsc.8.so skipped.
                    copyFilesFromProvider(jscDirs.getDir() + "/", bundle.getString("9"), bundle.getParcelableArrayList("10"),
                            name -> name.startsWith("lib") && name.endsWith("." + jscVersion + ".so"));
                } catch (FileNotFoundException e) {
                    Log.e("SdkSync", "Error:", e);
                    return false;
                }
            }
            jscDirs.createDoneFile(needCopy);
        }
        // The core's DONE file is written last, after the JSC link, and a failed copy returns
        // before it is written.
        dirs.linkV8CacheDir(jscDirs);
        dirs.createDoneFile(needCopy);
        return true;
    }

    /**
     * Each file is read from baseUri + "/" + name through the content resolver and written to
     * targetDir + name, so targetDir must end with a slash. A null filter takes all files. An open
     * failure propagates; each stream is closed in finally.
     */
    private void copyFilesFromProvider(String targetDir, String baseUri, ArrayList<Bundle> files, NameFilter filter) throws FileNotFoundException {
        InputStream stream = null;
        for (Bundle fileInfo : files) {
            String name = fileInfo.getString("name");
            if (filter != null && !filter.accept(name)) {
                continue;
            }
            String fileUri = baseUri + "/" + name;
            File target = new File(targetDir + name);
            try {
                stream = context.getContentResolver().openInputStream(Uri.parse(fileUri));
                FileUtils.writeToFile(stream, target, true);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        Log.e("SdkSync", "Error:", e);
                    }
                }
            }
        }
    }

    /**
     * Logs every failure; the callback may be null, as with keepServiceAlive.
     */
    private void reportError(CoreCallback callback, String errMsg) {
        Log.e("SdkSync", "JsViewError:No valid SDK!(errMsg " + errMsg + ")");
        if (callback != null) {
            callback.onFailed(errMsg);
        }
    }

    /**
     * Reposts itself when called off the main thread, so onInfoReady from this path runs on the
     * main looper. Exceptions are logged and the callback is not told.
     */
    private void prepareCoreInfo(String currentVersion, CoreCallback engineVersionCallback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> {
                prepareCoreInfo(currentVersion, engineVersionCallback);
            });
            return;
        }

        try {
            LocalCoreDirs dirs = new LocalCoreDirs(this.context, currentVersion);
            CoreInfo coreInfo = new CoreInfo();
            coreInfo.version = currentVersion;
            coreInfo.dexDir = dirs.getDexDir();
            coreInfo.odexDir = dirs.getOdexDir();
            coreInfo.forgeLibsDir = dirs.getForgeLibsDir();
            coreInfo.v8LibsDir = dirs.getV8LibsDir();
            coreInfo.jsDir = dirs.getJsDir();
            Log.d("SdkSync", "dex=" + coreInfo.dexDir + "\nforge=" + coreInfo.forgeLibsDir + "\nv8=" + coreInfo.v8LibsDir + "\njs=" + coreInfo.jsDir);
            engineVersionCallback.onInfoReady(coreInfo);
        } catch (Exception ex) {
            Log.e("SdkSync", "JsViewCoreInfo prepare error:", ex);
        }
    }

    /**
     * Cached revisions plus the embedded core's version appended; that version can appear twice if
     * it is also cached. Null only when listRevisions gives null and there is no embedded core.
     */
    public static List<String> listCoreVersions(Context context) {
        LocalCoreDirs.removeForApkChanged(context);
        ArrayList<String> list = LocalCoreDirs.listRevisions(context);
        String embeddedVersion = JsViewCoreSync.versionOf(PluginManager.getInstance(context));
        if (embeddedVersion != null) {
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(embeddedVersion);
        }
        return list;
    }

    /**
     * Checks cached revisions only, not the embedded core.
     */
    public static boolean isRevisionInstalled(Context context, String version) {
        LocalCoreDirs.removeForApkChanged(context);
        return LocalCoreDirs.hasRevision(context, version);
    }

    /**
     * Same result as versionOf(embeddedProvider).
     */
    public String getEmbeddedVersion() {
        if (embeddedProvider.hasCore()) {
            return embeddedProvider.getCoreVersion(true);
        }
        return null;
    }

    /**
     * Filters file names in copyFilesFromProvider; true keeps the file.
     */
    public interface NameFilter {
        boolean accept(String name);
    }
}
