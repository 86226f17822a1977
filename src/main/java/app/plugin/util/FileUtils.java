/*
 * Static helpers for plugin files. They delete a file or directory tree, unpack a zip archive into
 * a directory, take an md5 from the file name in a download address, and name the device's
 * preferred native ABI directory.
 */
package app.plugin.util;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 插件文件工具
 */
public class FileUtils {

    public static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /** 删除文件或整个目录 */
    public static void deleteFile(File file) {
        // A missing file or null returns quietly, so callers can delete without checking first.
        if (file == null || !file.exists()) {
            return;
        }
        // Children are removed before the parent because File.delete fails on a non-empty
        // directory. The boolean result of every delete is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /** 解压zip到目标目录, 不是合法zip时抛出异常 */
    public static void unzip(File zipFile, String destDir) throws Exception {
        ZipFile zip = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            // One 8 KB buffer is reused for every entry.
            byte[] buffer = new byte[8192];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent directories are created for each file because an archive may list files
                // without separate directory entries.
                out.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                FileOutputStream fos = new FileOutputStream(out);
                int read;
                while ((read = in.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                }
                fos.close();
                in.close();
            }
        } finally {
            zip.close();
        }
    }

    /** 下载地址的文件名中带的md5 (32位十六进制), 没有时返回"" */
    public static String getMd5FromUrl(String url) {
        if (url == null) {
            return "";
        }
        // Only the last path segment is searched. For .../x_0123456789ABCDEF0123456789ABCDEF.zip
        // the first run of 32 hex characters is returned lowercased; from a longer run, only its
        // first 32 characters are kept.
        String name = url.substring(url.lastIndexOf('/') + 1);
        Matcher matcher = Pattern.compile("[0-9a-fA-F]{32}").matcher(name);
        return matcher.find() ? matcher.group().toLowerCase() : "";
    }

    /** 当前cpu对应的so目录名 */
    public static String getLibAbiName() {
        String[] abis = Build.SUPPORTED_ABIS;
        // SUPPORTED_ABIS lists the preferred ABI first. The older CPU_ABI field is used only when
        // that list is null or empty.
        return abis != null && abis.length > 0 ? abis[0] : Build.CPU_ABI;
    }
}
