/*
 * Wraps a promise object created elsewhere and settles it through its public resolve(Object) and
 * reject(Object) methods, found by reflection. A result is passed on only if it is null, Double,
 * Integer or String; a rejection reason only if it is Integer or String. Other types are logged
 * and dropped, and so are exceptions thrown by the reflective call, so callers never see a
 * failure.
 */
package com.solvetra.jsview;

import android.util.Log;

import java.lang.reflect.Method;

public class JsPromise {
    public final static String TAG = "ViewJsPromise";
    public static Method sResolveFunc;
    public static Method sRejectFunc;

    public Object mInnerPromiseObject = null;

    public JsPromise(Object innerPromise) {
        ensureMethods(innerPromise);
        mInnerPromiseObject = innerPromise;
    }

    /**
     * The methods are cached in statics by the first wrapper ever built, so every later wrapper
     * assumes its promise has that same class. Each lookup fails on its own and leaves only its
     * own field null.
     */
    private void ensureMethods(Object innerPromise) {
        if (sResolveFunc == null) {
            Class<?> promiseClass = innerPromise.getClass();
            try {
                sResolveFunc = promiseClass.getMethod("resolve", Object.class);
                sResolveFunc.setAccessible(true);
            } catch (Exception e) {
                Log.e(TAG, "Get resolve function failed,", e);
            }

            try {
                sRejectFunc = promiseClass.getMethod("reject", Object.class);
                sRejectFunc.setAccessible(true);
            } catch (Exception e) {
                Log.e(TAG, "Get resolve function failed,", e);
            }
        }
    }

    public <T> void reject(T reason) {
        if (reason instanceof Integer || reason instanceof String) {
            try {
                sRejectFunc.invoke(mInnerPromiseObject, reason);
            } catch (Exception e) {
                Log.e(TAG, "Error: call reject failed,", e);
            }
        } else {
            Log.e(TAG, "No support type " + reason.getClass());
        }
    }

    public <T> void resolve(T result) {
        if (result == null || result instanceof Double || result instanceof Integer || result instanceof String) {
            try {
                sResolveFunc.invoke(mInnerPromiseObject, result);
            } catch (Exception e) {
                Log.e(TAG, "Error: call resolve failed,", e);
            }
        } else {
            Log.e(TAG, "No support type " + result.getClass());
        }
    }
}
