/*
 * Downloads plugin zip packages, checks their MD5, unpacks them and loads each plugin's first dex
 * file through a DexClassLoader, then tells the plugin's callbacks and a progress view how it
 * went. All managers share the static pluginEntities map, keyed by package name, which holds each
 * plugin's status, sizes and callbacks. Download callbacks run on pool threads, update entity
 * fields and post status codes to the handler. The handler redraws the progress view and shows
 * errors once every plugin is loaded or failed. An entity must be in the map before download is
 * called, because callbacks find it by URL and do nothing if it is absent.
 */
package app.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import plugin.manager.download.DownloadCallback;
import plugin.manager.download.DownloadTask;
import app.plugin.entity.PluginEntity;
import app.plugin.manager.view.DownloadProgressView;
import app.plugin.util.FileUtils;

import com.solvetra.pluginbase.PluginBaseInterface;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/*
 * Status codes used by this class:
 * 1 download started, 2 downloading, 3 download finished, 4 dex loaded,
 * -5 md5 mismatch, -6 unzip failed, -7 empty file in plugin, -8 no dex in plugin.
 */
public class PluginManager {

    private static final String TAG = "PluginManager";

    /**
     * Must be a FrameLayout: the handler casts it when it first adds the progress view.
     */
    public View rootView;
    public Activity activity;
    public Context context;
    public SharedPreferences prefs;


    public PluginBaseInterface pluginBase;

    /**
     * Created by the handler on the first message it receives, then reused for every later status
     * update.
     */
    public DownloadProgressView progressView;

    /**
     * Static, so every manager instance reads and writes the same entries. A ConcurrentHashMap
     * lets download threads change statuses while the handler thread iterates over the keys.
     */
    public static ConcurrentHashMap<String, PluginEntity> pluginEntities = new ConcurrentHashMap();

    /**
     * A cached pool gives each submitted download a thread, reusing idle ones, so several plugins
     * download at once.
     */
    public static ExecutorService downloadExecutor = Executors.newCachedThreadPool();

    /**
     * The constructor overwrites both values: baseWidth becomes the screen width in pixels and
     * scale that width over 1280.
     */
    public int baseWidth = 1280;
    public float scale = 1;

    /**
     * Built without a Looper argument, so it runs on the looper of the thread that constructs the
     * manager; every progress-view change happens there.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg == null) return;
            int what = msg.what;
            // Lazy setup: the view is attached full-size to the root on the first status, whatever
            // its code.
            if (progressView == null) {
                progressView = new DownloadProgressView(context, scale);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                progressView.contentView.setLayoutParams(lp);
                ((FrameLayout)rootView).addView(progressView.contentView);
            }
            switch (what) {
                // -9 is grouped with the load-failure codes. The failure summary appears only when
                // no plugin is still pending; failed entries are then dropped from the map.
                case -9:
                case -8:
                case -7:
                case -6:
                    {
                        Log.d(TAG, "::handleMessage loadError what = " + what + ",isAllDownloaded: " + isAllDownloaded(PluginManager.this)
                                + ",isAllDexLoaded: " + isAllDexLoaded(PluginManager.this));
                        if (isAllDexLoaded(PluginManager.this)) {
                            progressView.updateFinish();
                            List<PluginEntity> failedEntities = PluginManager.this.getFailedEntities();
                            progressView.showErrors(failedEntities);
                            removeFailedEntities(PluginManager.this);
                        }
                    }
                    break;
                // Download failures first hide the progress bar, but only once no other plugin is
                // still starting or downloading.
                case -5:
                case -4:
                case -3:
                case -2:
                case -1:
                    {
                        Log.d(TAG, "::handleMessage downloadError what = " + what + ",isAllDownloaded: " + isAllDownloaded(PluginManager.this)
                                + ",isAllDexLoaded: " + isAllDexLoaded(PluginManager.this));
                        if (isAllDownloaded(PluginManager.this)) {
                            progressView.progressBar.setProgress(0);
                            progressView.progressLayout.setVisibility(View.GONE);
                        }
                        if (isAllDexLoaded(PluginManager.this)) {
                            progressView.updateFinish();
                            List<PluginEntity> failedEntities = PluginManager.this.getFailedEntities();
                            progressView.showErrors(failedEntities);
                            removeFailedEntities(PluginManager.this);
                        }
                    }
                    break;
                // A start after the whole batch has finished, or after the user closed the view,
                // does not bring the bar back.
                case 1:
                    {
                        if (!progressView.downloadFinished && !progressView.closed) {
                            progressView.progressBar.setProgress(0);
                            progressView.progressLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                // Shows the sum over all plugins, not this message's own sizes: plugin A at 40/100
                // and B at 10/50 show as 50/150.
                case 2:
                    {
                        JSONObject progressInfo = PluginManager.calcDownloadProgress(PluginManager.this);
                        long downloadSize = progressInfo.optLong("downloadSize");
                        long totalSize = progressInfo.optLong("totalSize");
                        if (!progressView.downloadFinished && !progressView.closed) {
                            progressView.updateProgress(downloadSize, totalSize);
                        }
                    }
                    break;
                // Unlike case 2, this update ignores the closed flag. The visibility check posts
                // the loading animation only once, even if several plugins finish together.
                case 3:
                    {
                        JSONObject progressInfo = PluginManager.calcDownloadProgress(PluginManager.this);
                        long downloadSize = progressInfo.optLong("downloadSize");
                        long totalSize = progressInfo.optLong("totalSize");
                        progressView.updateProgress(downloadSize, totalSize);
                        Log.d(TAG, "::handleMessage download what = " + what + ",isAllDownloaded: " + isAllDownloaded(PluginManager.this)
                                + ",isAllDexLoaded: " + isAllDexLoaded(PluginManager.this));
                        if (isAllDownloaded(PluginManager.this)) {
                            progressView.progressBar.setProgress(0);
                            progressView.progressLayout.setVisibility(View.GONE);
                            if (progressView.loadingView.getVisibility() != View.VISIBLE) {
                                progressView.loadingView.setVisibility(View.VISIBLE);
                                progressView.uiHandler.post(progressView.loadingRunnable);
                            }
                            // Setting this flag blocks later start and progress messages from
                            // showing the bar again.
                            progressView.downloadFinished = true;
                        }
                    }
                    break;
                case 4:
                    if (isAllDexLoaded(PluginManager.this)) {
                        progressView.updateFinish();
                        List<PluginEntity> failedEntities = PluginManager.this.getFailedEntities();
                        progressView.showErrors(failedEntities);
                        removeFailedEntities(PluginManager.this);
                    }
                    break;
                default:
                    break;
            }

        }
    };

    public PluginManager(Context context, Activity activity, View rootView) {
        this.context = context;
        this.activity = activity;
        this.rootView = rootView;
        prefs = context.getSharedPreferences("sp_name_plugin_load", Context.MODE_PRIVATE);
        // For example, a 1920-pixel-wide screen gives scale 1.5 and a 720-pixel one gives 0.5625.
        scale = (baseWidth = this.context.getResources().getDisplayMetrics().widthPixels) / 1280.0F;
    }

    /** True when no plugin is still starting or running its download. */
    public static boolean isAllDownloaded(PluginManager manager) {
        // An empty map counts as all downloaded. Any status other than 1 or 2, including failures,
        // counts as done.
        if (pluginEntities.size() > 0) {
            for (String k : pluginEntities.keySet()) {
                int status = pluginEntities.get(k).status;
                if (status == 2 || status == 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /** True when every plugin has either failed or reached status 4 or 5. */
    public static boolean isAllDexLoaded(PluginManager manager) {
        // An empty map returns true; the manager argument is used only for isFailedStatus.
        if (pluginEntities.size() > 0) {
            for (String k : pluginEntities.keySet()) {
                int status = pluginEntities.get(k).status;
                if (!manager.isFailedStatus(status) && status != 4 && status != 5) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * ConcurrentHashMap allows removal while iterating its key set. Removal uses val.packageName,
     * so each entry is expected to be keyed by its own package name.
     */
    public static void removeFailedEntities(PluginManager manager) {
        Set<String> keys = pluginEntities.keySet();
        if (keys != null && keys.size() > 0) {
            for (String k : keys) {
                PluginEntity val = pluginEntities.get(k);
                if (manager.isFailedStatus(val.status)) {
                    pluginEntities.remove(val.packageName);
                }
            }
        }
    }

    /**
     * Files go under dataDir plus host package, then plugins_dir/package/versionCode. Package
     * demo.plugin at version 12 saves demo.plugin.zip in .../plugins_dir/demo.plugin/12. The
     * stored future and task let cancelDownload stop the download later.
     */
    public void download(PluginEntity entity) {
        if (entity == null || "".equals(entity.downloadUrl)) {
            Log.e(TAG, "::download entity is null or downloadUrl is illegal");
            return;
        }
        final String downloadUrl = entity.downloadUrl;
        String saveDir = PluginConstants.dataDir + context.getPackageName() + File.separator + "plugins_dir" + File.separator + entity.packageName + File.separator + entity.versionCode;
        String saveFileName = entity.packageName + ".zip";
        // Each task gets its own listener, bound to this manager through the inner class.
        DownloadTask downloader = new DownloadTask(downloadUrl, saveDir, saveFileName, new PluginManager.PluginDownloadListener());
        Future<Integer> future = downloadExecutor.submit(downloader);
        entity.future = future;
        entity.downloadTask = downloader;
    }

    /**
     * Linear scan. If two entries share a URL, the first one the iteration reaches is returned.
     */
    public PluginEntity findByUrl(String downloadUrl) {
        Set<String> keys = pluginEntities.keySet();
        if (keys != null && keys.size() > 0) {
            for (String k : keys) {
                PluginEntity val = pluginEntities.get(k);
                if (val.downloadUrl.equals(downloadUrl)) {
                    return val;
                }
            }
        }
        return null;
    }


    /**
     * Matches the zip name built in download, so demo.plugin.zip resolves to the entity whose
     * package is demo.plugin.
     */
    public PluginEntity findPluginByFileName(String fileName) {
        for (String k : pluginEntities.keySet()) {
            PluginEntity val = pluginEntities.get(k);
            if ((val.packageName + ".zip").equals(fileName)) {
                return val;
            }
        }
        return null;
    }

    /** 不再有页面等待的插件: 取消下载并移除 */
    public void removePlugin(String packageName) {
        cancelDownload(packageName);
        pluginEntities.remove(packageName);
    }

    public PluginEntity getEntity(String packageName) {
        return pluginEntities.get(packageName);
    }

    /**
     * The message is queued and handled later on the handler's thread, so the caller never waits
     * for the UI.
     */
    public final void sendStatus(int what, String packageName) {
        Message msg = new Message();
        msg.what = what;
        msg.getData().putString("packageName", packageName);
        handler.sendMessage(msg);
    }

    /**
     * Cancels two ways: Future.cancel(true) interrupts the worker, and the cancelled flag lets the
     * task stop on its own. The entity's status is left unchanged. onFinish also calls this, where
     * cancelling an already completed future has no effect and only the reference is cleared.
     */
    public void cancelDownload(String packageName) {
        Set<String> keys = pluginEntities.keySet();
        if (keys != null) {
            for (String k : keys) {
                PluginEntity val = pluginEntities.get(k);
                if (val.packageName.equals(packageName)) {
                    Future<Integer> future = val.future;
                    if (future != null) {
                        future.cancel(true);
                    }
                    if (val.downloadTask != null) {
                        val.downloadTask.cancelled = true;
                    }
                    val.future = null;
                }
            }
        }
    }

    /**
     * Three accepted cases: min 3, max 7 and version 5 passes; min 3 with max 0 accepts any
     * version at or above 3; min 0 with max 7 accepts any at or below 7. Both bounds at or below
     * zero fail, and so does min 8 with max 3.
     */
    public final boolean checkVersionCode(int versionCode, int minVersionCode, int maxVersionCode) {
        Log.d(TAG, "::checkVersionCode versionCode = " + versionCode + ",minVersionCode = " + minVersionCode + ",maxVersionCode = " + maxVersionCode);
        if (minVersionCode > 0 && maxVersionCode > 0 && minVersionCode <= maxVersionCode && versionCode >= minVersionCode && versionCode <= maxVersionCode) {
            return true;
        }
        if (minVersionCode > 0 && maxVersionCode <= 0 && versionCode >= minVersionCode) {
            return true;
        }
        return minVersionCode <= 0 && maxVersionCode > 0 && versionCode <= maxVersionCode;
    }

    /** Sums downloaded and total sizes over all plugins. */
    public static JSONObject calcDownloadProgress(PluginManager manager) {
        // With no entities both sums stay 0, and the handler passes 0/0 to the view.
        long totalDownloadSize = 0;
        long totalLoadSize = 0;
        if (pluginEntities.size() > 0) {
            for (String k : pluginEntities.keySet()) {
                PluginEntity val = pluginEntities.get(k);
                totalDownloadSize += val.downloadedSize;
                totalLoadSize += val.totalSize;
            }
        }
        JSONObject progressInfo = new JSONObject();
        try {
            progressInfo.put("downloadSize", totalDownloadSize);
            progressInfo.put("totalSize", totalLoadSize);
        } catch (Exception e) {
            Log.e(TAG, ":: calcDownloadProgress error. " + e);
        }
        return progressInfo;
    }

    /** Loaded versions of a plugin recorded in prefs, most recently loaded first. */
    public PluginEntity[] getLoadHistory(String packageName) {
        // The stored record looks like {"pkg":{"12":1000,"13":2000}}, which yields versions 13
        // then 12. An empty stored string makes the JSONObject constructor throw, and a
        // non-numeric version key makes parseInt throw. Both land in the catch and return null, as
        // does a missing package.
        try {
            prefs.edit();
            String record = prefs.getString("sp_name_plugin_load", "");
            JSONObject records = new JSONObject(record);
            if (records.has(packageName)) {
                JSONObject versions = records.getJSONObject(packageName);
                Iterator<String> keys = versions.keys();
                ArrayList<PluginEntity> list = new ArrayList<>();
                while (keys.hasNext()) {
                    String versionKey = keys.next();
                    long loadTime = versions.optLong(versionKey);
                    PluginEntity entity = new PluginEntity();
                    entity.packageName = packageName;
                    int version = Integer.parseInt(versionKey);
                    entity.versionCode = version;
                    entity.minVersionCode = version;
                    entity.maxVersionCode = version;
                    entity.lastLoadTime = loadTime;
                    list.add(entity);
                }
                PluginEntity[] entities = new PluginEntity[list.size()];
                list.toArray(entities);
                // Sorts by lastLoadTime, newest first; equal times keep no defined order relative
                // to each other.
                Arrays.sort(entities, new Comparator<PluginEntity>() {
                    @Override
                    public int compare(PluginEntity first, PluginEntity second) {
                        long firstTime = first.lastLoadTime;
                        long secondTime = second.lastLoadTime;
                        return firstTime > secondTime ? -1 : firstTime < secondTime ? 1 : 0;
                    }
                });
                return entities;
            }
        } catch (Exception e) {
            Log.e(TAG, " error. " + e);
        }
        return null;
    }

    /**
     * A status counts as failed only if it appears in PluginConstants.errorStatuses.
     */
    public final boolean isFailedStatus(int status) {
        int[] errorStatuses = PluginConstants.errorStatuses;
        for (int errorStatus : errorStatuses) {
            if (status == errorStatus) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the map is empty and a possibly empty list otherwise; the handler passes
     * either to showErrors.
     */
    public List<PluginEntity> getFailedEntities() {
        Set<String> keys = pluginEntities.keySet();
        if (keys != null && keys.size() > 0) {
            ArrayList<PluginEntity> list = new ArrayList<>();
            for (String k : keys) {
                PluginEntity val = pluginEntities.get(k);
                if (isFailedStatus(val.status)) {
                    list.add(val);
                }
            }
            return list;
        }
        return null;
    }

    /**
     * Calls only onPluginFailed, so it is used just for failure codes; successful loads notify
     * through loadDexClass.
     */
    public final void notifyListeners(String packageName, int status) {
        PluginEntity entity = PluginManager.this.getEntity(packageName);
        if (entity != null) {
            List<PluginCallback> callbacks = entity.callbacks;
            if ((callbacks != null) && (callbacks.size() > 0)) {
                for (PluginCallback callback :
                        callbacks) {
                    callback.onPluginFailed(packageName, status);
                }
            }
        }
    }

    /**
     * The host context's class loader is the parent, so plugin classes can resolve host and
     * framework classes. The loader is returned even when no entity matches, in which case nothing
     * is recorded, sent or pruned.
     */
    public DexClassLoader loadDexClass(final String packageName, String dexPath, String odexDir, String libsDir) {
        Log.d(TAG, "::loadDexClass dexPath = " + dexPath + ",odexDir = " + odexDir + ",libsDir = " + libsDir);
        ClassLoader parent = context.getClassLoader();
        DexClassLoader loader;
        // An empty libsDir is treated like null, so the loader gets no native library path.
        if (libsDir != null && !"".equals(libsDir)) {
            loader = new DexClassLoader(dexPath, odexDir, libsDir, parent);
        } else {
            loader = new DexClassLoader(dexPath, odexDir, null, parent);
        }
        PluginEntity entity = pluginEntities.get(packageName);
        Log.d(TAG, "entity = " + entity);
        if (entity != null) {
            List<PluginCallback> callbacks = entity.callbacks;
            // The entity keeps the loader, and status 4 marks it loaded for isAllDexLoaded.
            entity.dexClassLoader = loader;
            long loadTime = System.currentTimeMillis();
            entity.lastLoadTime = loadTime;
            entity.status = 4;
            String name = entity.packageName;
            int version = entity.versionCode;
            // record the load time of this version in prefs
            try {
                // Adds or overwrites this version's time under the package in the single JSON
                // record. If the stored JSON fails to parse, the catch block replaces it with an
                // empty string, which clears all packages' history.
                SharedPreferences.Editor editor = prefs.edit();
                String record = prefs.getString("sp_name_plugin_load", "");
                if (!"".equals(record)) {
                    JSONObject records = new JSONObject(record);
                    if (records.has(name)) {
                        records.getJSONObject(name).put("" + version, loadTime);
                    } else {
                        JSONObject versions = new JSONObject();
                        versions.put("" + version, loadTime);
                        records.put(name, versions);
                    }
                    editor.putString("sp_name_plugin_load", records.toString());
                    editor.commit();
                } else {
                    JSONObject versions = new JSONObject();
                    versions.put("" + version, loadTime);
                    JSONObject records = new JSONObject();
                    records.put(name, versions);
                    editor.putString("sp_name_plugin_load", records.toString());
                    editor.commit();
                }
            } catch (Exception e) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("sp_name_plugin_load", "");
                editor.commit();
                Log.e(TAG, ":: recordDexLoadInfo error. " + e);
            }
            // Status 4 is posted before the callbacks run. When called from onFinish, the
            // callbacks run on the download thread, not the UI thread.
            sendStatus(4, entity.packageName);
            if (callbacks != null) {
                for (PluginCallback callback : callbacks) {
                    callback.onPluginLoaded(packageName, entity.version, loader);
                }
            }
            // keep only the three most recently loaded version folders
            new Thread(new Runnable() {
                // Runs after this load's time was committed, so the current version heads the
                // history. Nothing is deleted unless more than three numeric folders exist. A
                // folder survives only if its version is among the first three history entries.
                @Override
                public void run() {
                    String pluginDir = PluginConstants.dataDir + context.getPackageName() + File.separator + "plugins_dir" + File.separator + packageName;
                    File dir = new File(pluginDir);
                    if (dir.exists()) {
                        File[] versionDirs = dir.listFiles(new NumericDirFilter(PluginManager.this));
                        if (versionDirs != null && versionDirs.length > 3) {
                            PluginEntity[] history = getLoadHistory(packageName);
                            for (File versionDir : versionDirs) {
                                // parseInt throws on a name that is not an integer, so this
                                // depends on the filter returning only such folders.
                                int dirVersion = Integer.parseInt(versionDir.getName());
                                boolean keep = false;
                                if (history != null) {
                                    for (int i = 0; i < history.length && i < 3; i++) {
                                        if (history[i].versionCode == dirVersion) {
                                            keep = true;
                                            break;
                                        }
                                    }
                                }
                                if (!keep) {
                                    FileUtils.deleteFile(versionDir);
                                }
                            }
                        }
                    }
                }
            }).start();
        }
        return loader;
    }


    /**
     * Receives DownloadTask events. It changes entity fields on the reporting thread and leaves
     * all view work to the handler.
     */
    public class PluginDownloadListener implements DownloadCallback {

        public PluginManager getManager() {
            return PluginManager.this;
        }

        @Override
        public void onStart(String downloadUrl, long downloadSize, long totalSize, String saveDir, String saveFileName) {
            // Download events are matched back to their entity by URL; events for a removed entity
            // are ignored.
            PluginEntity entity = PluginManager.this.findByUrl(downloadUrl);
            if (entity == null) return;
            entity.status = 1;
            entity.downloadedSize = downloadSize;
            entity.totalSize = totalSize;
            Message msg = new Message();
            msg.what = 1;
            msg.getData().putString("packageName", entity.packageName);
            handler.sendMessage(msg);
        }

        @Override
        public void onProgress(String downloadUrl, long downloadSize, long totalSize, String saveDir, String saveFileName) {
            // The handler ignores the sizes placed in this bundle and recomputes totals from the
            // entities.
            PluginEntity entity = PluginManager.this.findByUrl(downloadUrl);
            if (entity == null) return;
            entity.status = 2;
            entity.downloadedSize = downloadSize;
            entity.totalSize = totalSize;

            Message msg = new Message();
            msg.what = 2;
            msg.getData().putString("packageName", entity.packageName);
            msg.getData().putLong("downloadSize", downloadSize);
            msg.getData().putLong("totalSize", totalSize);
            handler.sendMessage(msg);

        }

        @Override

        public void onFinish(String downloadUrl, long completedSize, String saveDir, String saveFileName) {
            // Runs in order: clear the task references, report status 3, check the MD5, unzip,
            // check the contents, then load. Each failing step sets the entity status, posts the
            // code, notifies callbacks and returns.
            PluginEntity entity = PluginManager.this.findByUrl(downloadUrl);
            if (entity == null) return;
            String packageName = entity.packageName;
            cancelDownload(packageName);
            entity.downloadedSize = completedSize;
            // Both sizes become the final size, so this plugin counts as complete in the summed
            // progress.
            entity.totalSize = completedSize;
            entity.status = 3;
            Message msg = new Message();
            msg.what = 3;
            msg.getData().putString("packageName", packageName);
            msg.getData().putLong("downloadSize", completedSize);
            msg.getData().putLong("totalSize", completedSize);
            handler.sendMessage(msg);

            String zipFileName = saveDir + File.separator + saveFileName;
            File zipFile = new File(zipFileName);
            String origMD5 = entity.md5;
            // Hashes the file in 1 KB reads until read returns -1 at end of file.
            byte[] buffer = new byte[1024];
            String calcMD5 = null;
            try {
                FileInputStream in = new FileInputStream(new File(zipFileName));
                MessageDigest digest = MessageDigest.getInstance("MD5");
                while (true) {
                    int read = in.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    digest.update(buffer, 0, read);
                }
                in.close();
                byte[] hash = digest.digest();
                // Each byte becomes two characters, high nibble first: 0xA7 becomes hexDigits[10]
                // then hexDigits[7]. equals is case-sensitive, so the expected md5 must use the
                // same letter case as hexDigits.
                StringBuilder hex = new StringBuilder(hash.length * 2);
                for (int i = 0; i < hash.length; i++) {
                    hex.append(FileUtils.hexDigits[(hash[i] & 0xf0) >>> 4]);
                    hex.append(FileUtils.hexDigits[hash[i] & 0xf]);
                }
                calcMD5 = hex.toString();
            } catch (Exception e) {
                // an unreadable file leaves calcMD5 null
            }
            // A missing hash (unreadable file) or a mismatch fails with -5. The zip is deleted, so
            // a retry must download it again.
            if (calcMD5 == null || !calcMD5.equals(origMD5)) {
                entity.status = -5;
                sendStatus(-5, entity.packageName);
                zipFile.delete();
                notifyListeners(packageName, -5);
                return;
            }
            // Unpacks next to the zip. The zip is deleted only on success; after a -6 failure it
            // stays on disk.
            try {
                FileUtils.unzip(zipFile, saveDir);
                zipFile.delete();
            } catch (Exception e) {
                Log.e(TAG, "unZip error. " + e);
                entity.status = -6;
                sendStatus(-6, entity.packageName);
                notifyListeners(packageName, -6);
                return;

            }
            // Checks only top-level entries of the version folder; any zero-length one fails the
            // plugin with -7.
            File dir = new File(saveDir);
            File[] emptyFiles = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    if (f.length() == 0) {
                        return true;
                    }
                    return false;
                }
            });

            if (emptyFiles != null && emptyFiles.length > 0) {
                entity.status = -7;
                sendStatus(-7, entity.packageName);
                notifyListeners(packageName, -7);
                return;
            }
            // Only the first dex file found is loaded. listFiles has no guaranteed order, so which
            // one is chosen is not fixed when there are several.
            final File[] dexFiles = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String filename = pathname.getName();
                    if (filename.endsWith(".dex")) {
                        return true;
                    }
                    return false;
                }
            });
            if (dexFiles == null || dexFiles.length == 0) {
                entity.status = -8;
                sendStatus(-8, packageName);
                notifyListeners(packageName, -8);
            } else {
                File[] libsDirs = dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        String filename = pathname.getName();
                        if (filename.equals("lib")) {
                            return true;
                        }
                        return false;
                    }
                });
                String dexFileName = dexFiles[0].getName();
                String dexPath = saveDir + File.separator + dexFileName;
                // Optimized dex output goes in an odex folder inside the version folder, created
                // on first use.
                String odexDir = saveDir + File.separator + "odex";
                File odexDirFile = new File(odexDir);
                if (!odexDirFile.exists()) {
                    odexDirFile.mkdirs();
                }
                String libsDir = null;
                // Prefers lib/ plus the device ABI name, then lib/armeabi-v7a, and otherwise
                // passes lib itself. If lib/arm64-v8a exists and matches the device, that folder
                // is used.
                if (libsDirs != null && libsDirs.length > 0) {
                    libsDir = libsDirs[0].getAbsolutePath();
                    String libAbiName = FileUtils.getLibAbiName();
                    File abiLibs = new File(libsDir + File.separator + libAbiName);
                    File armLibs = new File(libsDir + File.separator + "armeabi-v7a");
                    if (abiLibs.exists()) {
                        libsDir = libsDir + File.separator + libAbiName;
                    } else if (armLibs.exists()) {
                        libsDir = libsDir + File.separator + "armeabi-v7a";
                    }
                }
                // Runs on the download thread, so the load and its success callbacks happen there
                // too.
                loadDexClass(packageName, dexPath, odexDir, libsDir);
            }

        }

        @Override
        public void onError(String downloadUrl, String responseMessage, String saveDir, int status) {
            PluginEntity entity = PluginManager.this.findByUrl(downloadUrl);
            if (entity == null) {
                entity = PluginManager.this.getEntity(saveDir);
                if (entity == null) return;
            }
            String packageName = entity.packageName;
            entity.status = status;
            notifyListeners(packageName, status);
            sendStatus(status, packageName);
        }
    }


}
