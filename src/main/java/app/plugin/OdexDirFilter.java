/*
 * Accepts a path whose name is exactly "odex", case-sensitively; whether it is really a directory
 * is not checked.
 */
package app.plugin;

import java.io.File;
import java.io.FileFilter;

/**
 * 查找odex文件夹的过滤器
 */
public class OdexDirFilter implements FileFilter {

    public OdexDirFilter(PluginManager manager) {

    }

    @Override
    public boolean accept(File pathname) {
        String name = pathname.getName();
        if (name.equals("odex")) {
            return true;
        }
        return false;
    }
}
