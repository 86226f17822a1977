/*
 * Maps Unix permission bits onto java.io.File's owner and everyone flags; group bits are ignored.
 */
package cn.qcast.process_utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DiskIOUtils {
    /**
     * 按 mode (如 0777) 设置文件的读/写/执行权限。java.io.File 只区分属主与所有人：
     * 先按 others 位设置所有人，再按 owner 位设置属主。
     */
    public static void chmod(File file, int mode) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        // Non-short-circuit & makes all six setters run even after one fails. For 0755 everyone
        // gets read and execute, then the owner also gets write.
        boolean ok = file.setReadable((mode & 0004) != 0, false)
                & file.setWritable((mode & 0002) != 0, false)
                & file.setExecutable((mode & 0001) != 0, false)
                & file.setReadable((mode & 0400) != 0, true)
                & file.setWritable((mode & 0200) != 0, true)
                & file.setExecutable((mode & 0100) != 0, true);
        if (!ok) {
            throw new IOException("chmod " + Integer.toOctalString(mode) + " failed: " + file.getPath());
        }
    }
}
