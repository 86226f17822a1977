/*
 * Declares the plugin kinds, each with a fixed integer code, and a factory that builds a plugin
 * object for a given kind.
 */
package com.solvetra.jsview;

import java.util.HashSet;
import java.util.Set;

/**
 * 内核扩展(插件)的类型及其创建者
 */
public interface JsViewPluginInterface {
    enum Type {
        VIDEO(1),
        AUDIO(2);

        public final int value;

        Type(int value) {
            this.value = value;
        }

        /** 所有类型的值 */
        public static Set<Integer> sets() {
            // Builds a new set on each call, here holding 1 and 2.
            Set<Integer> set = new HashSet<>();
            for (Type t : values()) {
                set.add(t.value);
            }
            return set;
        }

        public static Type get(int value) {
            // Linear scan over the constants; an unknown code such as 3 gives null, so callers
            // must check.
            for (Type t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            return null;
        }
    }

    interface Creator {
        Object newInstance(Type type);
    }
}
