/*
 * Stand-in for the parameter helper of the JsView loader service's client library (another
 * app's library, not part of this project). Builds the positional Bundle ("0", "1", ...) that
 * every loader service call takes.
 */
package com.solvetra.jsview.loader.intf;

import android.os.Bundle;

public class ParamsBuilder {
    public static Bundle build(Object... params) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            String key = "" + i;
            if (p instanceof Integer) {
                bundle.putInt(key, (Integer) p);
            } else if (p instanceof Long) {
                bundle.putLong(key, (Long) p);
            } else if (p instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) p);
            } else {
                bundle.putString(key, p == null ? null : p.toString());
            }
        }
        return bundle;
    }
}
