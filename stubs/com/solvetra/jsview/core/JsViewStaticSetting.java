/*
 * Stand-in for part of the JsView core (not rebuilt here): its static settings. Keeps the fonts
 * added to it.
 */
package com.solvetra.jsview.core;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class JsViewStaticSetting {
    public static final Map<String, Typeface> sFonts = new HashMap<>();

    public static void addFont(String name, Typeface tf) {
        sFonts.put(name, tf);
    }
}
