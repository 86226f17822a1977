/*
 * Keeps a registry of extension creators keyed by integer type and links it to the core's plugin
 * class, loaded through the class loader given to initial. initial gives the core a reflective
 * handle to newExtension plus the shared set of enabled types, then records the types the core
 * reports back. The core can later call newExtension, which builds an instance through the
 * registered creator or returns null.
 */
package com.solvetra.jsview;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class JsViewPlugin implements JsViewPluginInterface {
    public final static String JSVIEW_CORE_EXTENSION_CLASS_NAME = "com.solvetra.jsi.JSIPlugin";
    public final static String TAG = "JsViewPlugin";
    public static HashMap<Integer, Creator> creatorMethodMap = new HashMap<>();
    public static Set<Integer> coreSupportedTypes = null;

    public static Set<Integer> sharedEnabledTypes = new HashSet<>();

    public static void initial(ClassLoader coreClassLoader) {
        try {
            Class<?> pluginClass = coreClassLoader.loadClass(JSVIEW_CORE_EXTENSION_CLASS_NAME);
            Method sync = pluginClass.getDeclaredMethod("syncSupportedExtensions", Method.class, Set.class, Set.class);
            Method newExtension = JsViewPlugin.class.getDeclaredMethod("newExtension", int.class);

            sync.setAccessible(true);
            Set<Integer> supportedTypes = (Set<Integer>) sync.invoke(null, newExtension, Type.sets(), sharedEnabledTypes);
            // The set is created only once and merged into, so repeated initial calls add to it.
            if (coreSupportedTypes == null) {
                coreSupportedTypes = new HashSet<>();
            }

            for (int val : supportedTypes) {
                coreSupportedTypes.add(val);
            }
        } catch (Exception e) {
            Log.d(TAG, "JsView core is not support plugin.", e);
        }
    }

    public static Object newExtension(int type) {
        Creator creator = creatorMethodMap.get(type);
        if (creator == null) {
            return null;
        }
        return creator.newInstance(Type.get(type));
    }

    public static boolean registerCreator(Type type, Creator creator) {
        sharedEnabledTypes.add(type.value);
        creatorMethodMap.put(type.value, creator);
        // The creator stays registered even when false is returned. false only means that a core
        // already synced by initial does not list this type; before initial runs, the result is
        // always true.
        if (coreSupportedTypes != null && !coreSupportedTypes.contains(type.value)) {
            Log.w(TAG, "JsView: Not supported extension `" + type + "` in JsViewCore.");
            return false;
        }
        return true;
    }
}
