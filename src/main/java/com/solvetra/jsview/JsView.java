/*
 * Hosts the JS engine view inside a FrameLayout and forwards nearly every call to a per-view core
 * proxy created by the shared SdkLoader. Process-wide static state is built once by ensureContext
 * and shared by all views: the application context, main-thread handler, package authority and
 * loader. requestSdk drives an IDLE, REQUESTING, MOUNTED status guarded by
 * sRequestSdkStatusLocker. A callback wrapper reports one final outcome and moves the status to
 * MOUNTED on success or back to IDLE on failure. Loading either loads the app URL directly, or
 * first gives the app URL to the proxy and then loads an engine URL.
 */
package com.solvetra.jsview;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solvetra.jsview.common_tools.NetConnectionHelper;
import com.solvetra.jsview.common_tools.TimeGapControl;
import com.solvetra.jsview.common_tools.TimeOfWorld;

import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.List;

public class JsView extends FrameLayout {
    public final static String TAG = "JsView";
    public final static String JSVIEW_CODEREVISION = "1378";
    public final static int INVALID_CORE_REVISION = -1;

    public static SdkLoader sSdkLoader = new SdkLoader();
    public static PackageAuthority sAuthority;
    /**
     * Buffered only until the first ensureContext hands it to the new PackageAuthority; it is then
     * reset to null.
     */
    public static String sLocalAuthorityData = null;
    public static Context sContext;
    public static Handler sMainThreadHandler;
    /**
     * Passed to loadCore by every requestSdk that actually starts a request;
     * configDiskCacheMaxSize stores its LruCacheSize entry here.
     */
    public static Bundle sGlobalConfig = new Bundle();

    public static final int REQUEST_SDK_STATUS_IDLE = 0;
    public static final int REQUEST_SDK_STATUS_REQUESTING = 1;
    public static final int REQUEST_SDK_STATUS_MOUNTED = 2;
    /**
     * Only requestSdk moves IDLE to REQUESTING; the wrapper from buildCallbackWrapper moves it to
     * MOUNTED on success or back to IDLE on failure. All reads and writes in this class hold
     * sRequestSdkStatusLocker.
     */
    public static int sRequestSdkStatus = REQUEST_SDK_STATUS_IDLE;
    public static Object sRequestSdkStatusLocker = new Object();

    public static String sCoreUpdateServerUrl = null;
    /**
     * Set by configEngineVersion and handed to loadCore by requestSdk.
     */
    public static String sRequestedCoreRevisionWithBranch = null;
    /**
     * When non-null, loadUrl loads this engine URL instead and gives the app URL to the proxy
     * through setAppUrl.
     */
    public static String sJsEngineUrl = null;

    public String mAppUrl = "";
    public String mEngineUrl = "";

    public static class AppConfig {
        public static final String APP_NAME = "AppName";
        public static final String APP_VERSION = "AppVersion";
        public static final String APP_TITLE = "AppTitle";
        public static final String SIGNATURE = "Signature";
        public static final String SIGNATURE_MD5 = "SignatureMd5";
    }

    public JsViewCoreProxy mJsViewCoreProxy = null;

    public interface ScreenShotCallback {
        void onScreenShotDone(int width, int height, IntBuffer data);
    }

    public interface RemoteAppConfigCallback {
        void onResult(Bundle appConfig);
    }

    public static class JsViewReadyCallback {
        public void onDownloadProgress(int totalBytes, int downloadedBytes, int byteLength, int resId, String name) {
        }

        public void onVersionFailed(String info) {
        }

        public void onVersionReady(int totalVersions) {
        }
    }

    /**
     * Only the handle "IC" maps to a class; any other handle returns null, and a null handle
     * throws NullPointerException.
     */
    public static Class<?> getInternalClass(String handle) {
        if (handle.equals("IC")) {
            return InternalCoreClass.class;
        }
        return null;
    }

    /**
     * requestSdk looks this method up by name through reflection and gives it to the loader, so
     * renaming it makes that lookup fail and is only logged.
     */
    public static void runOnViewReady(Runnable task) {
        sSdkLoader.runWhenCoreReady(task);
    }

    public Runnable mNetChangeCallback = null;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The lambda is kept in a field so that onDetachedFromWindow unregisters the same
        // instance.
        mNetChangeCallback = () -> updateNetStatus();
        NetConnectionHelper.registerNetStatusListener(mNetChangeCallback);
        // Relies on ensureContext having run, because sAuthority is assigned only there.
        sAuthority.onViewAttached(this, mJsViewCoreProxy);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NetConnectionHelper.unregisterConnectedCallbacks(mNetChangeCallback);
        mNetChangeCallback = null;
        sAuthority.onViewDetached(this);
    }

    /**
     * Pushes the link type name and the connected flag to the core as "NetType" and "Connected".
     * This runs once at construction and again on each net status change while the view is
     * attached.
     */
    private void updateNetStatus() {
        Bundle bundle = new Bundle();
        bundle.putString("NetType", NetConnectionHelper.getLinkTypeName());
        bundle.putBoolean("Connected", NetConnectionHelper.isConnected());
        mJsViewCoreProxy.updateNetStatus(bundle);
    }

    public void setUiFixedSize(int width, int height) {
        mJsViewCoreProxy.setUiFixedSize(width, height);
    }

    /**
     * Gives focus to the core's view when one exists; otherwise this layout takes focus, which
     * works because the constructor made it focusable.
     */
    public void focusView() {
        if (mJsViewCoreProxy.hasView()) {
            mJsViewCoreProxy.focusView();
        } else {
            this.requestFocus();
        }
    }

    public void toggleViewVisible(int visibleMode) {
        mJsViewCoreProxy.toggleViewVisible(visibleMode);
    }

    public void screenShot(ScreenShotCallback callback) {
        mJsViewCoreProxy.requestScreenShot(callback);
    }

    public static void specificJsViewCoreInfo(String version, String cachePath, String optimizedDir, String forgeLibsDir, String v8LibsDir, String sysJsPath) {
        sSdkLoader.specifyCore(version, cachePath, optimizedDir, forgeLibsDir, v8LibsDir, sysJsPath);
    }

    public static void addDebugFlag(String name, String value) {
        sSdkLoader.getVersionManager().putDebugFlag(name, value);
    }

    public static void clearDebugFlags() {
        sSdkLoader.getVersionManager().clearDebugFlags();
    }

    public static synchronized void setExternalClassLoader(ClassLoader classLoader) {
        sSdkLoader.setClassLoader(classLoader);
    }

    public static void setLocalAuthorityData(String data) {
        sLocalAuthorityData = data;
    }

    public static void configDiskCacheMaxSize(long size) {
        sGlobalConfig.putLong("LruCacheSize", size);
    }

    /**
     * Guarantees that only one final outcome is reported. The first call to onVersionFailed or
     * onVersionReady sets reported, updates the shared status and forwards to cb. After that,
     * every terminal call and every progress update is dropped. A null cb still gets the status
     * update. Example: a failure followed by a ready report forwards only the failure and leaves
     * the status IDLE, so requestSdk can retry.
     */
    public static JsViewReadyCallback buildCallbackWrapper(final JsViewReadyCallback cb) {
        return new JsViewReadyCallback() {
            public boolean reported = false;
            // A per-wrapper lock that serialises progress and terminal calls, so no progress
            // update is forwarded after the outcome.
            public Object lock = new Object();

            @Override
            public void onDownloadProgress(int totalBytes, int downloadedBytes, int byteLength, int resId, String name) {
                synchronized (lock) {
                    if (cb != null && !reported) {
                        cb.onDownloadProgress(totalBytes, downloadedBytes, byteLength, resId, name);
                    }
                }
            }

            @Override
            public void onVersionFailed(String info) {
                synchronized (lock) {
                    if (!reported) {
                        reported = true;
                        // Lock order here is wrapper lock first, then sRequestSdkStatusLocker.
                        synchronized (sRequestSdkStatusLocker) {
                            sRequestSdkStatus = REQUEST_SDK_STATUS_IDLE;
                        }
                        if (cb != null) {
                            cb.onVersionFailed(info);
                        }
                    }
                }
            }

            @Override
            public void onVersionReady(int loadedVersionCode) {
                synchronized (lock) {
                    if (!reported) {
                        reported = true;
                        synchronized (sRequestSdkStatusLocker) {
                            sRequestSdkStatus = REQUEST_SDK_STATUS_MOUNTED;
                        }
                        if (cb != null) {
                            cb.onVersionReady(loadedVersionCode);
                        }
                    }
                }
            }
        };
    }

    /**
     * The one-time setup runs only while sContext is null, and later calls ignore their argument.
     * An Activity or Service is swapped for its Application, so the static field holds the
     * application rather than the component. Any other Context is kept as given.
     */
    public static void ensureContext(Context context) {
        if (sContext == null) {
            Log.d(TAG, "Do requestSdk with JsView.AAR version=" + JSVIEW_CODEREVISION);
            sMainThreadHandler = new Handler(Looper.getMainLooper());
            if (context instanceof Activity) {
                context = ((Activity) context).getApplication();
            } else if (context instanceof Service) {
                context = ((Service) context).getApplication();
            }
            sContext = context;
            NetConnectionHelper.doInit(sContext);
            NetConnectionHelper.onResume();
            TimeOfWorld.init(sContext);
            TimeGapControl.init(sContext);
            PackageAuthority.prepare(sContext);
            sSdkLoader.init(sContext, sMainThreadHandler);

            sAuthority = new PackageAuthority(sContext, sMainThreadHandler, sSdkLoader);
            // Hands over data buffered by setLocalAuthorityData before this point; the buffer is
            // then cleared.
            sAuthority.setLocalData(sLocalAuthorityData, false);

            sLocalAuthorityData = null;
        }
    }

    public static synchronized void requestSdk(Context context, int minVersion) {
        requestSdk(context, minVersion, null);
    }

    /**
     * Asks the loader to prepare the given revision from the current update URL. sRequestSdkStatus
     * is left untouched, so this can run independently of requestSdk.
     */
    public static synchronized void preDownloadSdk(Context context, String revision, JsViewReadyCallback callback) {
        ensureContext(context);
        sSdkLoader.prepareVersion(revision, sCoreUpdateServerUrl, callback);
    }

    /**
     * Only a call that finds the status IDLE starts loading. REQUESTING or MOUNTED just logs and
     * returns, and the given callback is never invoked in that case. The check and the switch to
     * REQUESTING happen under one lock, so two threads cannot both start a load.
     */
    public static synchronized void requestSdk(Context context, int minVersion, JsViewReadyCallback callback) {
        ensureContext(context);
        synchronized (sRequestSdkStatusLocker) {
            if (sRequestSdkStatus == REQUEST_SDK_STATUS_REQUESTING) {
                Log.e(TAG, "ERROR: Request is on going");
                return;
            } else if (sRequestSdkStatus == REQUEST_SDK_STATUS_MOUNTED) {
                Log.d(TAG, "SDK is loaded");
                return;
            } else {
                sRequestSdkStatus = REQUEST_SDK_STATUS_REQUESTING;
                Log.d(TAG, "Start to request SDK...");
            }
        }
        try {
            final JsViewReadyCallback cbWrapper = buildCallbackWrapper(callback);

            Method runOnViewReadyMethod = JsView.class.getDeclaredMethod("runOnViewReady", Runnable.class);

            sSdkLoader.loadCore(sRequestedCoreRevisionWithBranch, sCoreUpdateServerUrl, runOnViewReadyMethod, minVersion, sGlobalConfig, cbWrapper);

            // Queues a ready report for when the core is ready. If loadCore has already reported
            // through cbWrapper, the reported flag turns this into a no-op, so the caller sees
            // exactly one outcome.
            runOnViewReady(() -> cbWrapper.onVersionReady(sSdkLoader.getCoreVersionCode()));
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Error: unOnViewReady method is NOT exposed!");
        }
    }

    /**
     * The value is read by later requestSdk and preDownloadSdk calls. Once sContext is set, a
     * warning is logged, but the value is still replaced.
     */
    static public void changeCoreUpdateUrl(String cdn) {
        if (sContext != null) {
            Log.w(TAG, "Warning: make sure call before requestSdk()");
        }
        sCoreUpdateServerUrl = cdn;
    }

    /**
     * Deferred until the core is ready, so this may be called before requestSdk completes.
     */
    public static void addFont(final String name, final Typeface tf) {
        runOnViewReady(() -> {
            sSdkLoader.addFont(name, tf);
        });
    }

    /**
     * Builds the layout on the application context while still passing the activity on to the core
     * view.
     */
    public JsView(Activity context, boolean transparent) {
        this(context.getApplicationContext(), null, context);
    }

    public JsView(Context context) {
        this(context, null);
    }

    public JsView(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    /**
     * Makes this layout focusable while letting child views take focus first. It then falls back
     * to the context as the activity when none is given, creates the proxy, exposes a
     * DeviceInfoBridge to scripts as "jDeviceInfo" and pushes the initial net status.
     */
    public JsView(Context context, AttributeSet attrs, Activity activity) {
        super(context, attrs);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        this.setFocusable(true);
        this.setClickable(true);

        if (activity == null && context instanceof Activity) {
            activity = (Activity) context;
        }

        // Each view gets its own proxy from the shared loader, and every instance method below
        // uses it without a null check.
        mJsViewCoreProxy = sSdkLoader.createView(this, attrs, activity);

        mJsViewCoreProxy.addJavascriptInterface(new DeviceInfoBridge(context), "jDeviceInfo");

        updateNetStatus();
    }

    public void getAppConfig(Bundle params) {
        mJsViewCoreProxy.getAppConfig(params);
    }

    public void prepareAppConfig(Runnable runnable) {
        mJsViewCoreProxy.prepareAppConfig(runnable);
    }

    public void loadAppConfigFromUrl(String url, final RemoteAppConfigCallback callback) {
        mJsViewCoreProxy.fetchAppConfig(url, callback);
    }

    /**
     * Only strings that begin with "?" reach the core: "?a=1" is forwarded, while "a=1" is logged
     * and dropped. A null value throws NullPointerException.
     */
    public void setUrlParameter(String params) {
        if (!params.startsWith("?")) {
            Log.e(TAG, "setUrlParameter() parameter should start with '?'");
        } else {
            mJsViewCoreProxy.setUrlParameter(params);
        }
    }

    /**
     * The listener registers itself in its constructor. Here entity becomes its eventType and
     * source its eventSubType; keep the returned object and call recycle to unregister.
     */
    public AckEventListener listenerToAckEvent(int entity, int source, String type, AckEventListener.AckEventCallback aec) {
        return new AckEventListener(mJsViewCoreProxy, entity, source, type, aec);
    }

    public void emitEvent(String type, EventPack entry) {
        mJsViewCoreProxy.emitEvent(type, entry);
    }

    public void enableFpsDisplay(boolean enable) {
        mJsViewCoreProxy.enableFpsDisplay(enable);
    }

    public void enableAntiAliasing(boolean enable) {
        mJsViewCoreProxy.enableAntiAliasing(enable);
    }

    public void addJavascriptInterface(final Object extension, final String jsObjectName) {
        mJsViewCoreProxy.addJavascriptInterface(extension, jsObjectName);
    }

    public void addDynamicJavascriptInterface(final Object classSelector, final String handle) {
        mJsViewCoreProxy.addDynamicJavascriptInterface(classSelector, handle);
    }

    public void setCanvasViewMode(String mode) {
        mJsViewCoreProxy.setCanvasViewMode(mode);
    }

    public void reload() {
        mJsViewCoreProxy.reload();
    }

    public void closeView() {
        mJsViewCoreProxy.closeView();
    }

    public void confirmRegisterApi() {
        mJsViewCoreProxy.confirmRegisterApi();
    }

    public String getAppUrl() {
        return mAppUrl;
    }

    public String getEngineUrl() {
        return mEngineUrl;
    }

    public void loadUrl(String appUrl) {
        loadUrl(appUrl, null);
    }

    /**
     * When configEngineVersion has set a global engine URL, the app URL goes to the core through
     * setAppUrl and the engine URL is loaded instead. Otherwise the app URL is loaded directly.
     * mEngineUrl is not changed here.
     */
    public void loadUrl(String appUrl, Runnable loadTask) {
        mAppUrl = appUrl;
        if (sJsEngineUrl != null) {
            mJsViewCoreProxy.setAppUrl(appUrl);
            mJsViewCoreProxy.loadUrl(sJsEngineUrl, loadTask);
        } else {
            mJsViewCoreProxy.loadUrl(appUrl, loadTask);
        }
    }

    public void loadUrl2(String engineUrl, String appUrl) {
        loadUrl2(engineUrl, appUrl, null);
    }

    /**
     * A null or empty engineUrl loads appUrl directly. Otherwise this per-call engine URL is
     * stored in mEngineUrl and loaded after the app URL is handed over.
     */
    public void loadUrl2(String engineUrl, String appUrl, Runnable loadTask) {
        mAppUrl = appUrl;
        if (engineUrl == null || engineUrl.isEmpty()) {
            mJsViewCoreProxy.loadUrl(appUrl, loadTask);
        } else {
            mEngineUrl = engineUrl;
            mJsViewCoreProxy.setAppUrl(appUrl);
            mJsViewCoreProxy.loadUrl(engineUrl, loadTask);
        }
    }

    public void fulfillUrl(final String url, final Runnable task) {
        mJsViewCoreProxy.fulfillUrl(url, task);
    }

    /**
     * Empty arguments keep the values stored earlier. The proxy always warms up with mEngineUrl,
     * which is still "" if no engine URL was ever given.
     */
    public void warmUp(String engineUrl, String appUrl) {
        if (engineUrl != null && !engineUrl.isEmpty()) {
            mEngineUrl = engineUrl;
        }
        if (appUrl != null && !appUrl.isEmpty()) {
            mAppUrl = appUrl;
            mJsViewCoreProxy.setAppUrl(appUrl);
        } else {
            Log.d(TAG, "Warm up engine js only");
        }
        mJsViewCoreProxy.warmUp(mEngineUrl);
    }

    /**
     * Passes null, so the core uses the app URL stored earlier by warmUp, loadUrl or loadUrl2;
     * with none stored, it logs and returns.
     */
    public void warmLoad() {
        if (mAppUrl == null || mAppUrl.isEmpty()) {
            Log.e(TAG, "Error: need App url");
            return;
        }
        mJsViewCoreProxy.warmLoad(null);
    }

    public void warmLoad(String appUrl) {
        String url = null;
        if (appUrl == null || appUrl.isEmpty()) {
            /* empty app url, regard as default usage */
        } else if (mAppUrl == null || mAppUrl.isEmpty()) {
            /* single argument usage */
            mAppUrl = appUrl;
            mJsViewCoreProxy.setAppUrl(mAppUrl);
        } else {
            Log.d(TAG, "AppUrl already set in warmUp, only use hash part");
            int indexOfHash = appUrl.indexOf("#");
            if (indexOfHash > 0) {
                url = appUrl.substring(indexOfHash);
            }
        }
        mJsViewCoreProxy.warmLoad(url);
    }

    public void loadBasicJs() {
        mJsViewCoreProxy.loadBasicJs();
    }

    public void evaluateJavascript(final String code) {
        mJsViewCoreProxy.evaluateJavascript(code);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Fall back to default handling when the core view is not available.
        if (mJsViewCoreProxy == null || !mJsViewCoreProxy.hasView()) {
            return super.dispatchKeyEvent(event);
        }
        // When the core view exists, the event goes only to the proxy and super is skipped, so
        // this layout's own dispatch never sees it.
        return mJsViewCoreProxy.forwardKeyEvent(event);
    }

    public void changeKeyEventSyncAction(boolean sync) {
        mJsViewCoreProxy.changeKeyEventSyncAction(sync);
    }

    /**
     * Returns null until ensureContext has created the authority.
     */
    static public String getPackageAuthExtraInfo() {
        if (sAuthority != null) {
            return sAuthority.getExtraInfo();
        }
        return null;
    }

    /**
     * Reports the embedded version from the loader's version manager; it needs sContext, so it
     * logs and returns null before ensureContext.
     */
    static public synchronized String getDefaultRevision() {
        if (sContext != null) {
            return sSdkLoader.getVersionManager().getEmbeddedVersion();
        }
        Log.e(TAG, "Error: must call after requestSdk");
        return null;
    }

    /**
     * The part of rev before the first "_" must parse to a positive int. For example, "1400_beta"
     * parses to 1400 and the whole "1400_beta" is stored. If the core is already MOUNTED, it
     * returns false and changes nothing, not even sJsEngineUrl. It logs an error only when rev
     * differs from the revision requested earlier. A rev that does not parse, such as "abc", or a
     * null rev is caught and logged, and so is a value of zero or below silently. In all those
     * cases the revision is kept, the engine URL is still set and the result is true.
     */
    static public boolean configEngineVersion(final String rev, String jsEngineUrl) {
        try {
            final String numericRevisionString = rev.contains("_") ? rev.substring(0, rev.indexOf("_")) : rev;
            final int numericRevision = Integer.parseInt(numericRevisionString);
            if (numericRevision > 0) {
                synchronized (sRequestSdkStatusLocker) {
                    if (sRequestSdkStatus == REQUEST_SDK_STATUS_MOUNTED) {
                        if (sRequestedCoreRevisionWithBranch != null && !sRequestedCoreRevisionWithBranch.equals(rev)) {
                            Log.e(TAG, "Error: Need reboot for SDK changed");
                        }
                        return false;
                    }
                }
                sRequestedCoreRevisionWithBranch = rev;
                Log.d(TAG, "Request core revision change to " + sRequestedCoreRevisionWithBranch);
            }
        } catch (Exception ex) {
            Log.e(TAG, "invalid core revision:" + rev);
        }

        sJsEngineUrl = jsEngineUrl;

        return true;
    }

    /**
     * Uses the given context rather than sContext, so it works before requestSdk; a null context
     * returns null.
     */
    static synchronized public List<String> listValidRevisions(Context context) {
        if (context != null) {
            return JsViewCoreSync.listCoreVersions(context);
        }
        return null;
    }

    // Whether the given core revision is installed locally
    static synchronized public boolean isRevisionReady(String revision) {
        // Before ensureContext has set sContext, this logs an error and reports false.
        Context context = sContext;
        if (context != null) {
            return JsViewCoreSync.isRevisionInstalled(context, revision);
        }
        Log.e(TAG, "Error: must call after requestSdk");
        return false;
    }

    @Deprecated
    public static void disableBiLog() {

    }

    @Deprecated
    public static synchronized void setChannel(String channel) {

    }

    @Deprecated
    public static synchronized void requestSdk(Context context, String revision, int minIndexInRevision) {
        requestSdk(context, minIndexInRevision);
    }

    @Deprecated
    public static void manualSetJsViewCoreInfo(Context context, long length, int versionCode, String libraryAlias, String libraryHash, String libraryPathHash) {
        throw new RuntimeException("Error: manualSetJsViewCoreInfo is deprecated, use specificJsViewCoreInfo() instead");
    }
}
