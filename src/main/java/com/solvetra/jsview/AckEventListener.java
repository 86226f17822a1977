/*
 * Registers a callback with the core proxy for one event key made of type, subtype and name, as
 * soon as it is constructed. The proxy gets a reflective handle to onEventFromCore, and that
 * method forwards each incoming Bundle to the callback. recycle removes the registration using the
 * same key.
 */
package com.solvetra.jsview;

import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;

public class AckEventListener {
	public static Method sOnEventMethod;
	public JsViewCoreProxy coreProxy;
	public int eventType, eventSubType;
	public String eventName;
	public AckEventCallback callback;

	public AckEventListener(JsViewCoreProxy coreProxy, int eventType, int eventSubType, String eventName, AckEventCallback callback) {
		this.coreProxy = coreProxy;
		this.callback = callback;
		this.eventType = eventType;
		this.eventSubType = eventSubType;
		this.eventName = eventName;

		coreProxy.addAckEventListener(eventType, eventSubType, eventName, this, getOnEventMethod());
	}

    /**
     * Looks up onEventFromCore once and caches it in the shared static. If the lookup fails, it
     * logs and returns null; the field stays null, so the next call tries again.
     */
    public static Method getOnEventMethod() {
        if (sOnEventMethod == null) {
            try {
                sOnEventMethod = AckEventListener.class.getDeclaredMethod("onEventFromCore", Bundle.class);
                sOnEventMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                Log.e("EventListener", "Error: failed get method, may cause by minify");
            }
        }
        return sOnEventMethod;
    }

    public void onEventFromCore (Bundle data) {
		if (callback != null) {
			callback.onEvent(data);
		}
	}

	public void recycle() {
		coreProxy.removeAckEventListener(eventType, eventSubType, eventName, this);
	}

	public interface AckEventCallback {
		void onEvent(Bundle data);
	}
}
