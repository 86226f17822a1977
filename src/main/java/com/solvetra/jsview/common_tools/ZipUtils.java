/*
 * Extracts a zip archive, read from a file path, into a destination folder, keeping only the
 * entries the filter accepts when a filter is given. Entries are streamed one at a time: directory
 * entries become folders and file entries are written through FileUtils. An IOException stops
 * extraction, is logged, and returns false, leaving entries already written in place.
 */
package com.solvetra.jsview.common_tools;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {
    public interface EntryFilter {
        boolean accept(String name);
    }

    /**
     * 解压zipPath到destDir，filter为null时解压全部
     */
    public static boolean unzip(String zipPath, String destDir, EntryFilter filter) {
        File dest = new File(destDir);
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                String name = entry.getName();
                if (filter != null && !filter.accept(name)) {
                    continue;
                }
                // The entry name is joined directly to dest, so assets/a.txt lands in
                // dest/assets/a.txt.
                File target = new File(dest, name);
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    FileUtils.writeToFile(zin, target, true);
                }
            }
            return true;
        } catch (IOException e) {
            Log.e("ZipUtils", "unzip error:" + zipPath, e);
            return false;
        }
    }
}
