/*
 * Supplies the core bundled in the APK. It reads the bundled version string, and extractCore
 * copies the bundled dex and js assets into a versioned local core directory. The native libraries
 * installed with the APK are linked in place rather than copied, and the directory is then marked
 * installed. One shared instance is kept per process, built on the application context when there
 * is one.
 */
package com.solvetra.jsview;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.solvetra.jsview.common_tools.FileUtils;
import com.solvetra.jsview.common_tools.LocalCoreDirs;
import com.solvetra.jsview.common_tools.LocalJscEngineDirs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * APK内嵌内核的提供者：assets/jsview_core/{dex,js}，版本号在 js/version.js 中；
 * forge库和JSC引擎库随APK安装在nativeLibraryDir
 */
public class PluginManager {
    public static final String TAG = "JsViewEmbedded";
    public static final String ASSET_DIR = "jsview_core";
    public static final String VERSION_ASSET = ASSET_DIR + "/js/version.js";
    /** 内嵌JSC引擎在本地目录中的版本名 */
    public static final String APK_JSC_REVISION = "apk";
    public static PluginManager sInstance;

    public Context context;

    public PluginManager(Context context) {
        this.context = context;
    }

    public static synchronized PluginManager getInstance(Context context) {
        if (sInstance == null) {
            // The first caller's context decides; the application context is preferred so the
            // singleton does not keep an activity alive.
            sInstance = new PluginManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    public boolean hasCore() {
        // Re-reads the asset on each call; a missing or blank version file means there is no
        // bundled core.
        return getCoreVersion(true) != null;
    }

    /**
     * @param withBranch false时去掉"_分支"部分
     */
    public String getCoreVersion(boolean withBranch) {
        String version;
        try (InputStream in = context.getAssets().open(VERSION_ASSET)) {
            version = new String(FileUtils.readStream(in), "UTF-8").trim();
        } catch (IOException e) {
            return null;
        }
        if (version.isEmpty()) {
            return null;
        }
        // Cuts at the first underscore, so 1.2.3_main gives 1.2.3; a version without one is
        // returned unchanged.
        if (!withBranch && version.contains("_")) {
            version = version.substring(0, version.indexOf("_"));
        }
        return version;
    }

    /** 把内嵌内核解压到 files/coreRootName/版本号 下 */
    public synchronized boolean extractCore(String coreRootName, String jscRootName) {
        // synchronized keeps two extractions from wiping and filling the same directory at once.
        String version = getCoreVersion(true);
        if (version == null) {
            return false;
        }
        LocalCoreDirs dirs = new LocalCoreDirs(new File(context.getFilesDir(), coreRootName), version);
        // Clears any earlier copy of this version first; no local v8_libs directory is made,
        // because it is linked below.
        dirs.createDirs(true, false);
        try {
            copyAssets(ASSET_DIR + "/dex", dirs.getDexDir());
            copyAssets(ASSET_DIR + "/js", dirs.getJsDir());
        } catch (IOException e) {
            Log.e(TAG, "extract embedded core failed:", e);
            // A partial copy is removed whole, so no half-filled version directory is left behind.
            FileUtils.deleteRecursive(dirs.dir);
            return false;
        }
        String libDir = context.getApplicationInfo().nativeLibraryDir;
        // With no native library directory, no forge_libs or v8_libs link is recorded, and the
        // core keeps its own empty forge_libs directory.
        if (libDir != null) {
            dirs.putLink(LocalCoreDirs.FORGE, libDir);
            LocalJscEngineDirs jscDirs = new LocalJscEngineDirs(new File(context.getFilesDir(), jscRootName), APK_JSC_REVISION);
            // The engine libraries are linked rather than copied, under the fixed revision name
            // apk, and that entry gets its own DONE file before the core links to it.
            jscDirs.linkDirs(libDir);
            jscDirs.createDoneFile(false);
            dirs.linkV8CacheDir(jscDirs);
        }
        // Written last, so hasRevision sees this version only after every copy and link above has
        // succeeded.
        dirs.createDoneFile(true);
        Log.d(TAG, "embedded core " + version + " extracted to " + dirs.dir);
        return true;
    }

    private void copyAssets(String assetDir, String targetDir) throws IOException {
        AssetManager am = context.getAssets();
        String[] names = am.list(assetDir);
        if (names == null) {
            return;
        }
        // Each listed name is opened and written as a file, overwriting what is there; any write
        // failure aborts the whole extraction.
        for (String name : names) {
            try (InputStream in = am.open(assetDir + "/" + name)) {
                if (!FileUtils.writeToFile(in, new File(targetDir, name), true)) {
                    throw new IOException("write failed:" + name);
                }
            }
        }
    }
}
