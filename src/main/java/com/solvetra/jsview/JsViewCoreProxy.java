/*
 * Forwards calls from the public view API to a core view object, invoking its methods by name
 * through reflection. Each API method uses a fixed slot number, fetches that slot's CoreCall with
 * getCall, sets the method name and parameter types on first use, and dispatches its arguments. A
 * CoreCall resolves its Method on the first invocation and caches it, then drops the name and
 * types. Asynchronous calls move to the main thread and either run at once when the view is
 * attached or wait in the SdkLoader queue until the core is ready. Sync calls run on the caller's
 * thread.
 */
package com.solvetra.jsview;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsViewCoreProxy {

	/**
	 * One reflective call slot. Before its first invocation it holds methodName and optional
	 * paramTypes, and afterwards only the resolved method. sync decides whether dispatch runs on
	 * the caller's thread or through runWhenReady.
	 */
	class CoreCall {
		Method method = null;
		Class<?>[] paramTypes = null;
		String methodName = null;
		boolean sync = false;

		/**
		 * Looks up the method on coreView's runtime class the first time, then invokes it. Any
		 * exception, whether from the lookup or from the invoked method, is logged and not
		 * rethrown.
		 */
		private void invokeMethod(Object[] params) {
			try {
				if (method == null) {
					if (methodName == null) {
						throw new RuntimeException("Error: Method name has not set!");
					}
					Log.d("JsViewCoreProxy", "build function:" + methodName);
					Class<?>[] clsParams;
					// Without explicit paramTypes the lookup uses each argument's runtime class,
					// so a String argument gives String.class. That only matches a target that
					// declares exactly those classes, which is why callers give primitive and
					// callback parameter types explicitly.
					if (params.length > 0) {
						clsParams = paramTypes;
						if (clsParams == null) {
							clsParams = new Class[params.length];
							for (int i = 0; i < params.length; i++) {
								clsParams[i] = params[i].getClass();
							}
						}
						// If getMethod throws, method stays null and the name and types are kept,
						// so the next dispatch tries the lookup again.
						method = coreView.getClass().getMethod(methodName, clsParams);
					} else {
						method = coreView.getClass().getMethod(methodName);
					}
					method.setAccessible(true);
					// Once resolved, the cached Method is all that is needed, and isPending stays
					// true through method alone.
					paramTypes = null;
					methodName = null;
				}
				method.invoke(coreView, params);
			} catch (Exception e) {
				Log.e("JsViewCoreProxy", "", e);
			}
		}

		/**
		 * True once a caller has configured the slot or it has been resolved, so each API method
		 * sets name and types only on the first use of its slot.
		 */
		boolean isPending() {
			return (method != null || methodName != null);
		}


		void dispatch(final Object... params) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					invokeMethod(params);
				}
			};
			// A sync call never waits. Before attachView has set coreView, it is logged and
			// dropped instead of queued.
			if (sync) {
				if (coreView == null) {
					Log.e("JsViewCoreProxy", "Error: failed sync call before core ready, method=" + methodName);
				} else {
					r.run();
				}
			} else {
				runWhenReady(r);
			}
		}
	}

	/**
	 * Indexed by the fixed slot number that each API method passes to getCall. Indices that no
	 * method uses hold null.
	 */
	private ArrayList<CoreCall> calls = new ArrayList<>();

	/*** 获取CoreCall实例 */
	private synchronized CoreCall getCall(int methodNumber) {
		// Grows the list in blocks of ten until the index exists. For example, slot 28 on an empty
		// list gives newSize (28/10+1)*10 = 30 and fills indices 0 to 29 with null, and slot 30
		// later grows it to 40. The method is synchronized because API methods may be called from
		// any thread.
		if (methodNumber > calls.size() - 1) {
			int oldSize = calls.size();
			int newSize = (methodNumber / 10 + 1) * 10;
			calls.ensureCapacity(newSize);
			for (int i = oldSize; i < newSize; i++) {
				calls.add(null);
			}
		}
		CoreCall call = calls.get(methodNumber);
		// Each slot's CoreCall is created lazily and then reused for every later call with the
		// same number.
		if (call == null) {
			call = new CoreCall();
			calls.set(methodNumber, call);
		}
		return call;
	}

	JsViewCoreProxy(SdkLoader sdk, Handler mainHandler) {
		this.sdk = sdk;
		this.mainHandler = mainHandler;
	}

	/**
	 * Null until attachView. Both runWhenReady and sync dispatch test it to decide whether the
	 * core can be called yet.
	 */
	FrameLayout coreView;
	SdkLoader sdk;
	Handler mainHandler;

	/**
	 * Reposts itself to mainHandler when called off the main thread, so the coreView check and the
	 * call both happen on the main thread. There it runs the task at once if the view is attached,
	 * and otherwise hands it to sdk.runWhenCoreReady. createView queues instantiateView on that
	 * same queue before returning this proxy, so tasks deferred here run after the attach.
	 */
	private void runWhenReady(Runnable r) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(() -> runWhenReady(r));
		} else {
			if(coreView != null){
				r.run();
			}else {
				sdk.runWhenCoreReady(r);
			}
		}
	}

	/**
	 * Reflective handle to the callback's onScreenShotDone, looked up once and reused for every
	 * later request.
	 */
	private Method screenShotMethod = null;

	/**
	 * The core receives the callback object together with the Method to invoke on it, not a typed
	 * interface. If the lookup fails, nothing is dispatched and the field stays null, so the next
	 * request tries again.
	 */
	private void dispatchScreenShot(JsView.ScreenShotCallback callback) {
		if (screenShotMethod == null) {
			try {
				screenShotMethod = JsView.ScreenShotCallback.class.getDeclaredMethod("onScreenShotDone", int.class, int.class, IntBuffer.class);
				screenShotMethod.setAccessible(true);
			} catch (Exception e) {
				Log.e("JsViewCoreProxy", "", e);
				return;
			}
		}

		CoreCall call = getCall(7);
		if (!call.isPending()) {
			// The core method is looked up with Object and Method parameters, because the
			// callback's own runtime class would not match those declared types.
			call.paramTypes = new Class<?>[]{
				Object.class, Method.class,
			};
			call.methodName = "screenShot";
		}
		call.dispatch(callback, screenShotMethod);
	}

	private Method appConfigMethod = null;

	/**
	 * Uses the same handle-plus-Method pattern as dispatchScreenShot. It resolves
	 * RemoteAppConfigCallback.onResult(Bundle) once and passes it along with the url.
	 */
	private void requestAppConfig(final String url, final JsView.RemoteAppConfigCallback callback) {
		if (appConfigMethod == null) {
			try {
				appConfigMethod = JsView.RemoteAppConfigCallback.class.getDeclaredMethod("onResult", Bundle.class);
				appConfigMethod.setAccessible(true);
			} catch (Exception e) {
				Log.e("JsViewCoreProxy", "", e);
				return;
			}
		}

		CoreCall call = getCall(28);
		if (!call.isPending()) {
			call.paramTypes = new Class<?>[]{
				String.class,
				Object.class, Method.class,
			};
			call.methodName = "loadAppConfigFromUrl";
		}
		call.dispatch(url, callback, appConfigMethod);
	}

	public void addAckEventListener(final int channelId, final int processId, final String eventName, final Object handler, final Method method) {
		CoreCall call = getCall(18);
		if (!call.isPending()) {
			// The int.class entries are required because the boxed Integer arguments would
			// otherwise be looked up as Integer parameters.
			call.paramTypes = new Class<?>[]{
				int.class, int.class,
				String.class,
				Object.class, Method.class,
			};
			call.methodName = "addAckEventListener";
		}
		call.dispatch(channelId, processId, eventName, handler, method);
	}

	public void addDynamicJavascriptInterface(Object handler, String name) {
		Log.v("JsViewCoreProxy", "JsView.addDynamicJavascriptInterface()");
		CoreCall call = getCall(16);
		if (!call.isPending()) {
			call.paramTypes = new Class<?>[]{
				Object.class, String.class,
			};
			call.methodName = "addDynamicJavascriptInterface";
		}
		call.dispatch(handler, name);
	}

	public void addJavascriptInterface(Object handler, String name) {
		Log.v("JsViewCoreProxy", "JsView.addJavascriptInterface()");
		CoreCall call = getCall(0);
		if (!call.isPending()) {
			call.paramTypes = new Class<?>[]{
				Object.class, String.class,
			};
			call.methodName = "addJavascriptInterface";
		}
		call.dispatch(handler, name);
	}

	/**
	 * Sets coreView before updateActivity, so that on the main thread the attachToActivityStatus
	 * dispatch runs at once instead of being queued. A null activity skips that call.
	 */
	public void attachView(FrameLayout coreView, Activity activity) {
		this.coreView = coreView;
		if (activity != null) {
			this.updateActivity(activity);
		}
	}

	public void changeKeyEventSyncAction(boolean sync) {
		CoreCall call = getCall(15);
		if (!call.isPending()) {
			call.paramTypes = new Class<?>[]{
				boolean.class
			};
			call.methodName = "changeKeyEventSyncAction";
		}
		call.dispatch(sync);
	}

	public void closeView() {
		CoreCall call = getCall(29);
		if (!call.isPending()) {
			call.methodName = "closeView";
		}
		call.dispatch();
	}

	public void confirmRegisterApi() {
		CoreCall call = getCall(8);
		if (!call.isPending()) {
			call.methodName = "confirmRegisterApi";
		}
		call.dispatch();
	}

	public void emitEvent(String name, EventPack eventPack) {
		CoreCall call = getCall(9);
		if (!call.isPending()) {
			// The types are explicit because the JSON argument may be null, and null has no
			// runtime class. EventPack.source is sent as the third argument with every event.
			call.paramTypes = new Class<?>[]{
				String.class, JSONObject.class, String.class
			};
			call.methodName = "emitEvent";
		}
		call.dispatch(
			name,
			(eventPack != null) ? eventPack.toJson() : null,
			EventPack.source
		);
	}

	public void enableAntiAliasing(boolean enable) {

		CoreCall call = getCall(22);
		if (!call.isPending()) {
			call.paramTypes = new Class<?>[]{
				boolean.class
			};
			call.methodName = "enableAntiAliasing";
		}
		call.dispatch(enable);
	}

	public void enableFpsDisplay(boolean enable) {
		CoreCall call = getCall(13);
		if (!call.isPending()) {
			call.paramTypes = new Class<?>[]{
				boolean.class
			};
			call.methodName = "enableFpsDisplay";
		}
		call.dispatch(enable);
	}

	public void evaluateJavascript(String js) {
		CoreCall call = getCall(1);
		if (!call.isPending()) {
			call.methodName = "evaluateJavascript";
		}
		call.dispatch(js);
	}

	public void fetchAppConfig(final String url, final JsView.RemoteAppConfigCallback callback) {
		// Defers the whole request, so the handle lookup in requestAppConfig also happens on the
		// main thread after the core is ready.
		this.runWhenReady(() -> requestAppConfig(url, callback));
	}

	public void focusView() {
		CoreCall call = getCall(23);
		if (!call.isPending()) {
			call.methodName = "focusView";
		}
		call.dispatch();
	}

	public void fulfillUrl(String url, Runnable errorCb) {
		CoreCall call = getCall(3);
		if (!call.isPending()) {
			call.paramTypes = new Class<?>[]{
				String.class,
				Runnable.class
			};
			call.methodName = "fulfillUrl";
		}
		call.dispatch(url, errorCb);
	}

	public void getAppConfig(Bundle config) {
		CoreCall call = getCall(21);
		if (!call.isPending()) {
			call.paramTypes = new Class<?>[]{
				Bundle.class
			};
			call.methodName = "getAppConfig";
			// sync is set together with the name on first use and stays set after resolution, so
			// every getAppConfig call runs immediately on the caller's thread.
			call.sync = true;
		}
		call.dispatch(config);
	}

	public boolean hasView() {
		return (coreView != null);
	}

	public boolean forwardKeyEvent(KeyEvent e) {
		// Calls the view directly rather than through a slot, so hasView must be true first. It
		// returns the view's handled result.
		return coreView.dispatchKeyEvent(e);
	}

	public void loadBasicJs() {
		CoreCall call = getCall(2);
		if (!call.isPending()) {
			call.methodName = "loadBasicJs";
		}
		call.dispatch();
	}

	public void loadUrl(String url, Runnable errorCb) {
		// The url and start time are logged right away, even though the call itself may stay
		// queued until the core is ready.
		long timestamp = System.currentTimeMillis();
		Log.v("JsViewCoreProxy", "JsView.loadUrl() url=[" + url + "]");
		Log.v("JsViewCoreProxy", "JsView.loadUrl() start timestamp=" + timestamp);
		CoreCall call = getCall(5);
		if (!call.isPending()) {
			call.paramTypes = new Class<?>[]{
				String.class,
				Runnable.class
			};
			call.methodName = "loadUrl";
		}
		call.dispatch(url, errorCb);
	}

	public void prepareAppConfig(final Runnable runnable) {
		CoreCall call = getCall(20);
		if (!call.isPending()) {
			call.paramTypes = new Class<?>[]{
				Runnable.class
			};
			call.methodName = "prepareAppConfig";
		}
		call.dispatch(runnable);
	}

	public void reload() {
		CoreCall call = getCall(6);
		if (!call.isPending()) {
			call.methodName = "reload";
		}
		call.dispatch();
	}

	public void removeAckEventListener(int channel, int id, String eventName, Object handler) {
		CoreCall call = getCall(19);
		if (!call.isPending()) {
			call.paramTypes = new Class<?>[]{
				int.class,
				int.class,
				String.class,
				Object.class
			};
			call.methodName = "removeAckEventListener";
		}
		call.dispatch(channel, id, eventName, handler);
	}

	public void requestScreenShot(final JsView.ScreenShotCallback callback) {
		// Deferred in the same way as fetchAppConfig, so the screenshot handle is looked up only
		// once the core is ready.
		this.runWhenReady(() -> dispatchScreenShot(callback));
	}

	public void saveAuthorityData(int flag, JSONArray jsonArray) {
		CoreCall call = getCall(17);
		if (!call.isPending()) {
			call.paramTypes = new Class<?>[]{
				String.class,
				JSONArray.class
			};
			call.methodName = "saveAuthorityData";
		}
		// A flag of 1 is sent as "success", and any other value, such as 0 or 2, is sent as
		// "failed".
		call.dispatch(
			(1 == flag) ? "success" : "failed",
			jsonArray
		);
	}

	public void setCanvasViewMode(String type) {
		CoreCall call = getCall(12);
		if (!call.isPending()) {
			// No explicit types are set, so the lookup uses the argument's runtime class, which is
			// String for a non-null type.
			call.methodName = "setCanvasViewMode";
		}
		call.dispatch(type);
	}

	public void setAppUrl(String url) {
		CoreCall call = getCall(4);
		if (!call.isPending()) {
			call.methodName = "setAppUrl";
		}
		call.dispatch(url);
	}

	public void setUrlParameter(String query) {
		CoreCall call = getCall(14);
		if (!call.isPending()) {
			call.methodName = "setUrlParameter";
		}
		call.dispatch(query);
	}

	public void setUiFixedSize(int width, int height) {
		CoreCall call = getCall(30);
		if (!call.isPending()) {
			// Given as int.class because boxed width and height would otherwise look for Integer
			// parameters.
			call.paramTypes = new Class<?>[]{
				int.class, int.class,
			};
			call.methodName = "setUiFixedSize";
		}
		call.dispatch(width, height);
	}

	public void toggleViewVisible(int visible) {
		CoreCall call = getCall(24);
		if (!call.isPending()) {
			call.paramTypes = new Class<?>[]{
				int.class
			};
			call.methodName = "toggleViewVisible";
		}
		call.dispatch(visible);
	}

	public void updateNetStatus(Bundle netInfoBundle) {
		CoreCall call = getCall(25);
		if (!call.isPending()) {
			call.paramTypes = new Class<?>[]{
				Bundle.class
			};
			call.methodName = "updateNetStatus";
		}
		call.dispatch(netInfoBundle);
	}

	/**
	 * Reached only from attachView. The core method it resolves is attachToActivityStatus, not one
	 * named after this method.
	 */
	private void updateActivity(final Activity activity) {
		CoreCall call = getCall(11);
		if (!call.isPending()) {
			call.paramTypes = new Class<?>[]{
				Activity.class
			};
			call.methodName = "attachToActivityStatus";
		}
		call.dispatch(activity);
	}

	public void warmLoad(String url) {
		CoreCall call = getCall(27);
		if (!call.isPending()) {
			call.paramTypes = new Class<?>[]{
				String.class
			};
			call.methodName = "warmLoad";
		}
		call.dispatch(url);
	}

	public void warmUp(String engineUrl) {
		// The String type is explicit, so a null engineUrl can still be resolved and passed.
		CoreCall call = getCall(26);
		if (!call.isPending()) {
			call.paramTypes = new Class<?>[]{
				String.class
			};
			call.methodName = "warmUp";
		}
		call.dispatch(engineUrl);
	}

}
