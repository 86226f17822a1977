/*
 * Stand-in for part of the JsView core (the renderer and JS engine loaded at run time, not
 * rebuilt here): the promise bridge. Keeps the promise class the SDK hands it; Promise is the
 * core-side promise object the SDK's JsPromise resolves or rejects by reflection.
 */
package com.solvetra.enhance.JavaInterfaces;

public class JsPromiseManager {
    public static Class<?> sPromiseClass;

    public static void setPromiseClass(Class<?> promiseClass) {
        sPromiseClass = promiseClass;
    }

    public static class Promise {
        /** "pending", "resolved" or "rejected" */
        public String state = "pending";
        public Object value;

        public void resolve(Object result) {
            state = "resolved";
            value = result;
        }

        public void reject(Object reason) {
            state = "rejected";
            value = reason;
        }
    }
}
