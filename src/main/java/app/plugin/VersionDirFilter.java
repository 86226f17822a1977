/*
 * Accepts a directory whose trimmed name is an integer that PluginManager.checkVersionCode
 * approves against the minCode and maxCode given at construction; names that do not parse are
 * rejected.
 */
package app.plugin;

import java.io.File;
import java.io.FileFilter;

/**
 * 过滤非宿主版本号文件夹的filter
 */
public class VersionDirFilter implements FileFilter {

    public final PluginManager manager;
    public final int minCode;
    public final int maxCode;

    public VersionDirFilter(PluginManager manager, int minCode, int maxCode) {
        this.manager = manager;
        this.minCode = minCode;
        this.maxCode = maxCode;
    }

    @Override
    public boolean accept(File pathname) {
        // Trimming lets a name like " 12 " count as 12.
        String versionStr = pathname.getName().trim();
        try {
            int versionInt = Integer.parseInt(versionStr);
            return manager.checkVersionCode(versionInt, minCode, maxCode);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
