/*
 * Invokes static settings methods by name, through reflection, on a class that SdkLoader loads
 * from the core and passes in with setJsViewClass. It uses the same slot scheme as the core proxy:
 * getCall returns a lazily created StaticCall for each fixed number, and addFont names its method
 * on first use, resolves and caches the Method, then invokes it with a null receiver.
 */
package com.solvetra.jsview;

import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

class JsViewStaticSettingProxy {

	class StaticCall {
		Method method = null;
		Class<?>[] paramTypes = null;
		String methodName = null;
	}

	private ArrayList<StaticCall> calls = new ArrayList<>();

	private StaticCall getCall(int methodNumber) {
		// Grows the list to the next multiple of ten past the index, so slot 0 on an empty list
		// yields ten null entries.
		if (methodNumber > calls.size() - 1) {
			int oldSize = calls.size();
			int newSize = (methodNumber / 10 + 1) * 10;
			calls.ensureCapacity(newSize);
			for (int i = oldSize; i < newSize; i++) {
				calls.add(null);
			}
		}

		StaticCall call = calls.get(methodNumber);
		if (call == null) {
			call = new StaticCall();
			calls.set(methodNumber, call);
		}
		return call;
	}

	private Class<?> jsViewClass = null;

	void setJsViewClass(Class<?> jsViewClass) {
		this.jsViewClass = jsViewClass;
	}

	void addFont(String fontName, Typeface tf) {

		StaticCall call = getCall(0);
		boolean isPending = (call.method != null || call.methodName != null);
		if (!isPending) {
			call.paramTypes = new Class<?>[]{
				String.class, Typeface.class,
			};
			call.methodName = "addFont";
		}

		Object[] args = new Object[]{
			fontName, tf,
		};

		// The slot is already configured at this point, so a call made before setJsViewClass keeps
		// its name and types, and resolution happens on a later call.
		if (jsViewClass == null) {
			Log.e("JsViewStaticSettingP", "mJsViewStaticSetting is null");
			return;
		}

		try {
			if (call.method == null) {
				if (call.methodName == null) {
					throw new RuntimeException("Error: Method name has not set!");
				}
				Log.d("JsViewStaticSettingP", "build function:" + call.methodName);
				Class<?>[] clsParams = call.paramTypes;
				if (clsParams == null) {
					clsParams = new Class<?>[args.length];
					for (int i = 0; i < args.length; i++) {
						clsParams[i] = args[i].getClass();
					}
				}
				call.method = jsViewClass.getMethod(call.methodName, clsParams);
				call.method.setAccessible(true);
				call.paramTypes = null;
				call.methodName = null;
			}
			if (call.method != null) {
				// The receiver is null because the resolved method is static. Invocation errors
				// are only logged.
				call.method.invoke(null, args);
			}
		} catch (Exception e) {
			Log.e("JsViewStaticSettingP", "invoke method error", e);
		}
	}

}
