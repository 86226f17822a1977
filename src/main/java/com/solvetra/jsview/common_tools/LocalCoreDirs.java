/*
 * Manages one cached core version under a root directory. The version directory holds dex, odex,
 * js and native library folders, and any of them may be redirected elsewhere through the LINKS
 * file. Installing creates or links the folders and then writes DONE, which hasRevision and
 * listRevisions take as the sign of a complete version. Access times are kept beside it for
 * getAccessTime; cleanExpireCache deletes one version, and removeForApkChanged clears the whole
 * root when the APK changes. Path getters read LINKS on every call, so a link written by putLink
 * takes effect at once.
 */
package com.solvetra.jsview.common_tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * 本地缓存的内核版本目录：files/jsview_cores/版本号/{dex,odex,js,forge_libs}，
 * DONE标记安装完成，LINKS记录链接到别处的目录(name=path)，ACCESS_TIME记录最近使用时间
 */
public class LocalCoreDirs {
    public static final String TAG = "LocalCoreDirs";
    public static final String ROOT = "jsview_cores";
    public static final String DEX = "dex";
    public static final String ODEX = "odex";
    public static final String JS = "js";
    public static final String FORGE = "forge_libs";
    public static final String V8 = "v8_libs";
    public static final String DONE_FILE = "DONE";
    public static final String LINKS_FILE = "LINKS";
    public static final String ACCESS_FILE = "ACCESS_TIME";
    public static final String APK_STAMP_FILE = "APK_STAMP";

    public File dir;

    public LocalCoreDirs(Context context, String version) {
        this(getRoot(context), version);
    }

    public LocalCoreDirs(File root, String version) {
        // Nothing is created on disk here; dir is only the path root/version.
        dir = new File(root, version);
    }

    public static String getRootDirName() {
        return ROOT;
    }

    public static File getRoot(Context context) {
        return new File(context.getFilesDir(), ROOT);
    }

    /** 版本已完整安装；链接安装的版本要求链接目标仍存在 */
    public static boolean hasRevision(Context context, String version) {
        // Needs DONE plus an existing dex directory; because getDexDir follows LINKS, a linked
        // version counts only while its link target is still a directory.
        if (version == null || version.isEmpty()) {
            return false;
        }
        LocalCoreDirs dirs = new LocalCoreDirs(context, version);
        return new File(dirs.dir, DONE_FILE).isFile() && new File(dirs.getDexDir()).isDirectory();
    }

    /** @return 已安装的版本，根目录不存在时为null */
    public static ArrayList<String> listRevisions(Context context) {
        File[] files = getRoot(context).listFiles();
        if (files == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        for (File f : files) {
            // Only subdirectories that pass hasRevision are listed, so half-installed versions and
            // the APK_STAMP file are left out.
            if (f.isDirectory() && hasRevision(context, f.getName())) {
                list.add(f.getName());
            }
        }
        return list;
    }

    public static long getAccessTime(Context context, String version) {
        String time = FileUtils.readFile(new File(new LocalCoreDirs(context, version).dir, ACCESS_FILE));
        try {
            // A missing or non-numeric stamp gives 0, lower than any real time.
            return time == null ? 0 : Long.parseLong(time);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void cleanExpireCache(Context context, String version) {
        // Deletes the version directory only; linked targets outside it are only paths in LINKS
        // and are left alone.
        FileUtils.deleteRecursive(new LocalCoreDirs(context, version).dir);
    }

    /** APK更新(版本号或更新时间变化)后清除所有缓存的版本 */
    public static void removeForApkChanged(Context context) {
        String stamp;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The stamp has the form versionCode:lastUpdateTime, for example 12:1000, and a change
            // in either part wipes the cache.
            stamp = info.versionCode + ":" + info.lastUpdateTime;
        } catch (Exception e) {
            Log.e(TAG, "get package info error:", e);
            return;
        }
        File root = getRoot(context);
        File stampFile = new File(root, APK_STAMP_FILE);
        // A missing stamp file reads as null and never matches, so the first run also wipes the
        // root before writing the stamp.
        if (!stamp.equals(FileUtils.readFile(stampFile))) {
            Log.d(TAG, "Apk changed, remove cached revisions");
            FileUtils.deleteRecursive(root);
            // The root is recreated empty and then holds only the new stamp.
            root.mkdirs();
            FileUtils.writeToFile(stampFile.getAbsolutePath(), stamp);
        }
    }

    public void updateAccessTime() {
        long now = TimeOfWorld.getTimeMs();
        // Skipped when the clock helper returns 0 or the version directory does not exist, so no
        // directory is created just to hold a time.
        if (now != 0 && dir.isDirectory()) {
            FileUtils.writeToFile(new File(dir, ACCESS_FILE).getAbsolutePath(), "" + now);
        }
    }

    /**
     * @param clean   先删除已有内容
     * @param v8Dir   同时建立本地的v8库目录(否则之后由linkV8CacheDir链接)
     */
    public void createDirs(boolean clean, boolean v8Dir) {
        if (clean) {
            // clean also wipes LINKS, so any earlier links are dropped.
            FileUtils.deleteRecursive(dir);
        }
        new File(dir, DEX).mkdirs();
        new File(dir, ODEX).mkdirs();
        new File(dir, JS).mkdirs();
        new File(dir, FORGE).mkdirs();
        if (v8Dir) {
            new File(dir, V8).mkdirs();
        }
    }

    /** 内核文件留在原处(loader服务的目录)，只记录路径 */
    public void linkDirs(String dexDir, String jsDir, String forgeLibsDir) {
        // Only odex gets a local directory; dex, js and forge_libs are recorded as links.
        new File(dir, ODEX).mkdirs();
        putLink(DEX, dexDir);
        putLink(JS, jsDir);
        putLink(FORGE, forgeLibsDir);
    }

    public void linkV8CacheDir(LocalJscEngineDirs jscDirs) {
        putLink(V8, jscDirs.getDir());
    }

    public void createDoneFile(boolean copied) {
        // DONE holds copy or link to mark how the version was installed, and it is written after
        // the content it marks.
        FileUtils.writeToFile(new File(dir, DONE_FILE).getAbsolutePath(), copied ? "copy" : "link");
        updateAccessTime();
    }

    public String getDexDir() {
        return getPath(DEX);
    }

    public String getOdexDir() {
        return getPath(ODEX);
    }

    public String getJsDir() {
        return getPath(JS);
    }

    public String getForgeLibsDir() {
        return getPath(FORGE);
    }

    public String getV8LibsDir() {
        return getPath(V8);
    }

    private String getPath(String name) {
        // LINKS is read from disk on each call, and the first line starting with name= wins;
        // otherwise the path falls back to dir/name. With LINKS holding dex=/a, getDexDir gives /a
        // and getJsDir gives dir/js.
        String links = FileUtils.readFile(new File(dir, LINKS_FILE));
        if (links != null) {
            for (String line : links.split("\n")) {
                // Including the '=' stops a name from matching a longer name that starts with it.
                if (line.startsWith(name + "=")) {
                    return line.substring(name.length() + 1);
                }
            }
        }
        return new File(dir, name).getAbsolutePath();
    }

    /** 记录name目录链接到path */
    public void putLink(String name, String path) {
        // dir is made first, so a link can be recorded before createDirs runs.
        dir.mkdirs();
        String links = FileUtils.readFile(new File(dir, LINKS_FILE));
        StringBuilder sb = new StringBuilder();
        if (links != null) {
            for (String line : links.split("\n")) {
                // Blank lines and any earlier entry for this name are dropped, so each name
                // appears at most once and the new entry goes last. For example, LINKS with dex=/a
                // then js=/b, after putLink("dex", "/c"), holds js=/b then dex=/c.
                if (!line.isEmpty() && !line.startsWith(name + "=")) {
                    sb.append(line).append('\n');
                }
            }
        }
        sb.append(name).append('=').append(path).append('\n');
        FileUtils.writeToFile(new File(dir, LINKS_FILE).getAbsolutePath(), sb.toString());
    }
}
