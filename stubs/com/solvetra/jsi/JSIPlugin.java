/*
 * Stand-in for part of the JsView core (not rebuilt here): its extension registry. Keeps the
 * SDK's newExtension method and the enabled set; supports every type the SDK offers.
 */
package com.solvetra.jsi;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class JSIPlugin {
    public static Method sNewExtension;
    public static Set<Integer> sEnabledTypes;

    public static Set<Integer> syncSupportedExtensions(Method newExtension, Set<Integer> allTypes, Set<Integer> enabledTypes) {
        sNewExtension = newExtension;
        sEnabledTypes = enabledTypes;
        return new HashSet<>(allTypes);
    }
}
