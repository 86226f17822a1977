/*
 * Accepts a path whose File.length() is zero, which includes paths that do not exist.
 */
package app.plugin;

import java.io.File;
import java.io.FileFilter;

/**
 * 过滤出空文件
 */
public class EmptyFileFilter implements FileFilter {

    public EmptyFileFilter(PluginManager manager) {

    }

    @Override
    public boolean accept(File pathname) {
        return pathname.length() == 0;
    }
}
