/*
 * Accepts a path whose name parses as a Java int, including signed names such as "-5"; every other
 * name is rejected after an error log entry.
 */
package app.plugin;

import android.util.Log;

import java.io.File;
import java.io.FileFilter;

/**
 * 过滤出纯数字的目录名
 * 返回true表示是纯数字的目录名
 */
public class NumericDirFilter implements FileFilter {

    public NumericDirFilter(PluginManager manager) {

    }

    @Override
    public boolean accept(File pathname) {
        String name = pathname.getName();
        try {
            Integer.parseInt(name);
            return true;
        } catch (Exception e) {
            Log.e("PluginManager", "diffVersionCode error. " + e);
            return false;
        }
    }
}
