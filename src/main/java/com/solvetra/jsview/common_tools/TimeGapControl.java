/*
 * Holds one Context, set by init, in a shared static field.
 */
package com.solvetra.jsview.common_tools;

import android.content.Context;

/**
 * 记录操作间隔所用的上下文
 */
public class TimeGapControl {
    public static Context sContext;

    public static void init(Context context) {
        sContext = context;
    }
}
