/*
 * Small file helpers for the core cache: making directories, writing a stream or string to a file,
 * reading a file or stream whole, and deleting a tree. Most helpers report failure by a false or
 * null return and a log line; readStream instead passes IOException on, and deleteRecursive
 * reports nothing.
 */
package com.solvetra.jsview.common_tools;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {
    public static final String TAG = "FileUtils";

    public static boolean mkdir(String path) {
        File dir = new File(path);
        // Returns true also when the directory already exists.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean writeToFile(String path, String content) {
        try {
            // This overload always overwrites, and writes the string as UTF-8.
            return writeToFile(new java.io.ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), new File(path), true);
        } catch (Exception e) {
            Log.e(TAG, "write error:", e);
            return false;
        }
    }

    /**
     * @param overwrite false时目标已存在则不写
     */
    public static boolean writeToFile(InputStream in, File target, boolean overwrite) {
        if (target.exists() && !overwrite) {
            return false;
        }
        File parent = target.getParentFile();
        if (parent != null) {
            // Missing parent directories are made first; if that fails, the open below fails and
            // false is returned.
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            int n;
            // Copies to end of stream in 8 KB chunks; an empty stream still creates an empty file
            // and returns true.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "write error:" + target, e);
            return false;
        }
    }

    /** @return 文件内容，不存在时返回null */
    public static String readFile(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length at open time. The loop stops when the
            // buffer is full or the stream ends, so a file that shrank is decoded only up to off
            // bytes.
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            // The result is trimmed, so a value written with a trailing newline reads back equal
            // to the value without it.
            return new String(data, 0, off, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            Log.e(TAG, "read error:" + file, e);
            return null;
        }
    }

    public static byte[] readStream(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Children are deleted before their directory, since a non-empty directory cannot be removed.
     * listFiles is null for a plain or missing file, which is then just deleted or ignored. Failed
     * deletes are silent.
     */
    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
