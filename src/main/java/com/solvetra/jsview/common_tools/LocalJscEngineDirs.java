/*
 * Maps one engine revision to a folder under the app's files directory and records how that
 * revision's libraries were provided. A caller either creates the libs subfolder with createDirs
 * or points at another folder with linkDirs, then marks the revision finished with createDoneFile.
 * hasRevision later needs both that marker file and an existing library directory. getDir prefers
 * the path stored in the LINK file, so a linked revision's own libs folder is not used.
 */
package com.solvetra.jsview.common_tools;

import android.content.Context;

import java.io.File;

/**
 * 本地的JSC引擎版本目录：files/jsview_jsc_engines/版本号/，DONE标记完成，LINK记录链接到的目录
 */
public class LocalJscEngineDirs {
    public static final String ROOT = "jsview_jsc_engines";
    public static final String LIBS = "libs";
    public static final String LINK_FILE = "LINK";

    public File dir;

    public LocalJscEngineDirs(Context context, String revision) {
        this(new File(context.getFilesDir(), ROOT), revision);
    }

    public LocalJscEngineDirs(File root, String revision) {
        dir = new File(root, revision);
    }

    public static String getRootDirName() {
        return ROOT;
    }

    public static boolean hasRevision(Context context, String revision) {
        LocalJscEngineDirs dirs = new LocalJscEngineDirs(context, revision);
        return new File(dirs.dir, LocalCoreDirs.DONE_FILE).isFile() && new File(dirs.getDir()).isDirectory();
    }

    public void createDirs(boolean clean) {
        if (clean) {
            FileUtils.deleteRecursive(dir);
        }
        new File(dir, LIBS).mkdirs();
    }

    public void linkDirs(String libsDir) {
        dir.mkdirs();
        FileUtils.writeToFile(new File(dir, LINK_FILE).getAbsolutePath(), libsDir);
    }

    public String getDir() {
        String link = FileUtils.readFile(new File(dir, LINK_FILE));
        // readFile returning null, as when linkDirs was never called, falls back to this
        // revision's libs folder.
        return link != null ? link : new File(dir, LIBS).getAbsolutePath();
    }

    public void createDoneFile(boolean copied) {
        FileUtils.writeToFile(new File(dir, LocalCoreDirs.DONE_FILE).getAbsolutePath(), copied ? "copy" : "link");
    }
}
