/*
 * Accepts a file only when its name ends with ".dex", case-sensitively, so "a.DEX" is rejected.
 */
package app.plugin;

import java.io.File;
import java.io.FileFilter;

public class DexFileFilter implements FileFilter {

    public DexFileFilter(PluginManager manager) {

    }

    @Override
    public boolean accept(File pathname) {
        String name = pathname.getName();
        if (name.endsWith(".dex")) {
            return true;
        }
        return false;
    }
}
