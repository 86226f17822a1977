/*
 * Locates and loads the core classes and creates core views for the public view. The core location
 * comes either from specifyCore or, through loadCore, from the version manager's onInfoReady.
 * Until then, tasks given to runWhenCoreReady wait in pendingTasks and run in order once coreInfo
 * is set. loadCore queues loadCoreClasses, which builds the class loader, preloads the core and
 * caches its constructor. createView queues instantiateView, which needs that constructor, so
 * loadCore must come first for views to be built.
 */
package com.solvetra.jsview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

class SdkLoader {

	/**
	 * Paths for one core version: the dex folder, its optimized output folder, the native library
	 * folders and the system script path.
	 */
	static class CoreInfo {
		String baseDir;
		String forgeLib;
		String optimizedDir;
		String sysJs;
		String v8Lib;
		String version;
	}

	private String coreDir;
	private CoreInfo coreInfo;
	/**
	 * Runnables waiting for coreInfo. runWhenCoreReady adds to it only on the main thread, and it
	 * is drained when core info is first set.
	 */
	private List<Runnable> pendingTasks = new ArrayList<>();
	private ClassLoader coreLoader = null;
	private String coreVersion = null;
	private Handler mainHandler;
	private Constructor<?> coreConstructor;
	private JsViewStaticSettingProxy staticCall;
	private boolean useBundledCore = false;
	private Context context;
	private JsViewCoreSync versionManager = new JsViewCoreSync();

	/**
	 * A null loader is ignored and any earlier one is kept. loadCoreClasses falls back to the
	 * context's loader when none was set.
	 */
	synchronized void setClassLoader(ClassLoader loader) {
		if (loader != null) {
			coreLoader = loader;
		}
	}

	JsViewCoreSync getVersionManager() {
		return versionManager;
	}

	/** 本地方式加载sdk */
	void specifyCore(String version, String cachePath, String optimizedDir, String forgeLibsDir, String v8LibsDir, String sysJsPath) {
		// Only the first core info is kept, whichever path sets it. A null cachePath marks the
		// bundled core, which is loaded from the parent class loader without a dex file.
		synchronized (CoreInfo.class) {
			if (coreInfo == null) {
				coreInfo = new CoreInfo();
				coreInfo.version = version;
				coreInfo.baseDir = cachePath;
				coreInfo.optimizedDir = optimizedDir;
				coreInfo.forgeLib = forgeLibsDir;
				coreInfo.v8Lib = v8LibsDir;
				coreInfo.sysJs = sysJsPath;
				if (cachePath == null) {
					useBundledCore = true;
				}
				Log.d("SdkLoader", "specify v=" + version + " forge_lib=" + forgeLibsDir + " v8_lib=" + v8LibsDir + " sysjs=" + sysJsPath);
				// Tasks queued before the core was specified run now, as when the info arrives.
				for (int i = 0; i < pendingTasks.size(); i++) {
					pendingTasks.get(i).run();
				}
				pendingTasks.clear();
			} else {
				Log.e("SdkLoader", "ERROR: specify failed, core info is already set.");
			}
		}
	}

	void init(Context context, Handler mainHandler) {
		this.mainHandler = mainHandler;
		this.context = context;
		versionManager.init(context, mainHandler);
		// Built from the app cache directory and passed to the core's preload call.
		coreDir = context.getCacheDir() + "/jsviewcore";
	}

	/**
	 * Like the proxy's runWhenReady, it first moves to the main thread. It then runs the task now
	 * if core info exists and queues it otherwise.
	 */
	void runWhenCoreReady(Runnable r) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(() -> runWhenCoreReady(r));
		} else {
			if (coreInfo != null) {
				r.run();
			} else {
				pendingTasks.add(r);
			}
		}
	}

	void loadCore(String version, String coreUpdateUrl, final Method readyMethod, final int premakeSize, final Bundle globalConfig, final JsView.JsViewReadyCallback callback) {
		// Without core info, it asks the version manager for the requested version and reports
		// progress and failure to the callback. With core info already set, it only calls
		// keepServiceAlive.
		if (coreInfo == null) {
			versionManager.requestCore(version, coreUpdateUrl, new JsViewCoreSync.CoreCallback() {
				@Override
				public void onFailed(String reason) {
					if (callback != null) {
						callback.onVersionFailed(reason);
					}
				}

				@Override
				public void onInfoReady(JsViewCoreSync.CoreInfo info) {
					// A second info callback, or one that arrives after specifyCore, is logged and
					// ignored, so the chosen version never changes.
					if (coreInfo == null) {
						coreInfo = new CoreInfo();
						coreInfo.version = info.version;
						coreInfo.v8Lib = info.v8LibsDir;
						coreInfo.forgeLib = info.forgeLibsDir;
						coreInfo.baseDir = info.dexDir;
						coreInfo.optimizedDir = info.odexDir;
						coreInfo.sysJs = info.jsDir;
						for (int i = 0; i < pendingTasks.size(); i++) {
							pendingTasks.get(i).run();
						}
						pendingTasks.clear();

					} else {
						Log.e("SdkLoader", "WARNING: CoreInfo is ready(version:" + coreInfo.version + "), can't reset to new version " + info.version);
					}
				}

				@Override
				public void onProgress(int total, int downloaded, int speed, int progress, String msg) {
					if (callback != null) {
						callback.onDownloadProgress(total, downloaded, speed, progress, msg);
					}
				}

			});
		} else {
			versionManager.keepServiceAlive();
		}

		// Queued in both cases, so class loading happens as soon as core info exists.
		runWhenCoreReady(() -> loadCoreClasses(globalConfig, readyMethod, premakeSize));
	}

	private void loadCoreClasses(Bundle globalConfig, Method readyMethod, int premakeSize) {
		ClassLoader classLoader = (coreLoader != null) ? coreLoader : context.getClassLoader();
		long startTime = SystemClock.elapsedRealtime();
		if (!useBundledCore) {
			// For a downloaded core, the dex is loaded from baseDir/jsviewcore.dex. optimizedDir
			// receives the optimized output, forgeLib is the native library search path, and the
			// chosen loader is the parent.
			classLoader = new DexClassLoader(coreInfo.baseDir + "/jsviewcore.dex", coreInfo.optimizedDir, coreInfo.forgeLib, classLoader);
		}

		try {
			Class<?> v8PromiseClass = classLoader.loadClass("com.solvetra.enhance.JavaInterfaces.JsPromiseManager");
			v8PromiseClass.getDeclaredMethod("setPromiseClass", Class.class).invoke(null, JsPromise.class);

			Class<?> coreClass = classLoader.loadClass("com.solvetra.jsview.core.JsViewCore");
			coreConstructor = coreClass.getConstructor(Context.class, AttributeSet.class);
			// globalConfig must be non-null. An empty bundle skips setGlobalConfig, and a core
			// without that method only logs a message.
			if (!globalConfig.isEmpty()) {
				try {
					coreClass.getMethod("setGlobalConfig", Bundle.class).invoke(null, globalConfig);
				} catch (Exception e) {
					Log.d("SdkLoader", "Warming: No support setGlobalConfig");
				}
			}
			// Any failure in this block is logged. If it happens before coreConstructor or
			// coreVersion is assigned, that field stays unset.
			coreClass.getMethod("preload", Context.class, Method.class, String.class, String.class, String.class, String.class, int.class)
				.invoke(null, context, readyMethod, coreDir, coreInfo.v8Lib, coreInfo.forgeLib, coreInfo.sysJs, premakeSize);
			coreVersion = (String) coreClass.getMethod("getCoreVersion").invoke(null);
			CoreStats.onCoreLoaded(context, coreVersion, coreInfo.version);
		} catch (Exception e) {
			Log.e("SdkLoader", "Failed to load class com.solvetra.jsview.core.JsViewCore", e);
		}

		// Loaded separately, so a missing static settings class does not stop the core. addFont
		// does nothing while staticCall is null.
		try {
			Class<?> staticClass = classLoader.loadClass("com.solvetra.jsview.core.JsViewStaticSetting");
			staticCall = new JsViewStaticSettingProxy();
			staticCall.setJsViewClass(staticClass);
		} catch (Exception e) {
			Log.e("SdkLoader", "Failed to load class com.solvetra.jsview.core.JsViewStaticSetting", e);
		}
		JsViewPlugin.initial(classLoader);
		Log.d("SdkLoader", "Dex load time cost=" + (SystemClock.elapsedRealtime() - startTime));
	}

	void prepareVersion(String version, String coreUpdateUrl, JsView.JsViewReadyCallback callback) {
		versionManager.requestCore(version, coreUpdateUrl, new VersionReadyAdapter(callback));
	}

	void addFont(String fontName, Typeface tf) {
		if (staticCall != null) {
			staticCall.addFont(fontName, tf);
		}
	}

	int getCoreVersionCode() {
		// Returns 0 before a core has loaded, and otherwise the numeric version, so "123" gives
		// 123. A non-numeric string makes parseInt throw NumberFormatException.
		if (coreVersion == null) {
			return 0;
		}
		return Integer.parseInt(coreVersion);
	}

	JsViewCoreProxy createView(JsView instance, AttributeSet attributeSet, Activity activity) {
		// Returns the proxy at once. The view is built later on the main thread, and calls made on
		// the proxy in the meantime wait behind this task.
		JsViewCoreProxy proxy = new JsViewCoreProxy(this, mainHandler);
		runWhenCoreReady(() -> instantiateView(attributeSet, proxy, activity, instance));
		return proxy;
	}

	private void instantiateView(AttributeSet attributeSet, JsViewCoreProxy proxy, Activity activity, JsView instance) {
		FrameLayout coreView;
		try {
			// Any failure is logged and leaves the proxy without a view, so hasView stays false.
			coreView = (FrameLayout) this.coreConstructor.newInstance(this.context, attributeSet);
			proxy.attachView(coreView, activity);
			instance.addView(coreView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} catch (Exception e) {
			Log.e("SdkLoader", "Failed to new instance com.solvetra.jsview.core.JsViewCore", e);
		}
	}

}
