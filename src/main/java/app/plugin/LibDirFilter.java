/*
 * Accepts a path whose name is exactly "lib", case-sensitively; whether it is really a directory
 * is not checked.
 */
package app.plugin;

import java.io.File;
import java.io.FileFilter;

/**
 * 查找lib文件夹的过滤器
 */
public class LibDirFilter implements FileFilter {

    public LibDirFilter(PluginManager manager) {
    }

    @Override
    public boolean accept(File pathname) {
        String name = pathname.getName();
        if (name.equals("lib")) {
            return true;
        }
        return false;
    }
}
