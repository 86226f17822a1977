/*
 * Hosts mini apps for an Activity that forwards its lifecycle, intent and key calls here, showing
 * them in a JSViewParent found in the inflated layout. onCreate binds DataService, inflates the
 * layout, wires the core-load progress listener, buffered JS bridges, plugin manager, controller
 * and observers, and through handleOnCreate picks a URL from the intent or config and starts
 * loading, or polls the network first. Loading runs loadUrl() → Common.getLoadUrlAndParams →
 * onSuccess merging intent extras into MiniAppParams → a main-thread post of loadUrl(params).
 * mUrl, mSubUrl, mIntent and mLastParams carry the current target between these steps, and
 * mIsCallLoad stops onAppRelease from finishing the Activity during this class's own clears and
 * loads. Setters whose fields onCreate reads (bridges, runtime bridge, state notify, observer)
 * take effect in onCreate only if called before it.
 */
package com.pelravo.js_view_app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.plugin.PluginManager;

import com.solvetra.jsview.common_tools.NetConnectionHelper;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.services.DataService;
import com.pelravo.js_view_app.util.BiLog;
import com.pelravo.js_view_app.util.Common;
import com.pelravo.js_view_app.util.DebugDevOption;
import com.pelravo.js_view_app.util.NetworkHelper;
import com.pelravo.js_view_app.util.QcastTimeInterval;
import com.pelravo.js_view_app.util.QcastTimeIntervalCallback;
import com.pelravo.js_view_app.view.DefaultCoreLoadProgress;
import com.pelravo.js_view_app.view.DefaultStartupRenderer;
import com.pelravo.js_view_app.view.JSViewItem;
import com.pelravo.js_view_app.view.JSViewParent;
import com.pelravo.js_view_app.view.PopupDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainPageProxy {
    public static final String TAG = "MainPageProxy";
    public final Activity mActivity;
    public JSViewParent mJSViewParent;
    public Intent mIntent;
    public String mUrl;
    public String mSubUrl;
    public MiniAppObserver mMiniAppObserver;
    /**
     * Non-null only while waiting for a network connection; it is stopped and nulled once
     * connected or in onDestroy.
     */
    public QcastTimeInterval timeUpdateHandler = null; //用来重试网络检测
    /**
     * Taken from the MESSAGE extra by parseIntent; when onNewIntent gets the same URL again it is
     * sent to the top view as a MiniAppMessage event instead of reloading.
     */
    public String mMessage = null;
    /**
     * Rewritten by every parseIntent call: true only when the DEBUG extra is exactly the string
     * "1".
     */
    public boolean mDebugMode = false;
    public DefaultCoreLoadProgress mDefaultCoreLoadProgress;
    public PopupDialog mDialog;
    /**
     * True while this class itself clears or loads the parent, so an onAppRelease reported in that
     * window does not finish the Activity.
     */
    public boolean mIsCallLoad;
    public DefaultStartupRenderer mDefaultStartupRenderer;
    public JsviewStateNotify mJsviewStateNotify = null;
    /**
     * Passed to the controller as the class for new tabs in onCreate; setSubpageClass updates
     * both.
     */
    public Class<? extends Activity> mSubpageClass = SubPageActivity1.class;

    /**
     * Holds interfaces added before onCreate has found mJSViewParent; onCreate registers them all
     * on the parent.
     */
    public Map<String, Object> mJSBridges;

    public DefaultJSViewController mJSViewController;
    public RuntimeBridgeCustom mRuntimeBridgeCustom;
    /**
     * Pushed to JSViewCoreManager at the start of every loadUrl(params), so a change applies from
     * the next load.
     */
    public int mDebugPort = 9326;
    /**
     * When true, every onResume kills the app's subpage1, subpage2 and subpage3 processes.
     */
    public boolean mCleanSubpage = true;
    /**
     * Read only while no startup renderer exists, so turning it off after the first load does not
     * remove the renderer.
     */
    public boolean mEnableStartUpRender = true;

    /**
     * Main-looper handler: the posted loadUrl(params) runs on the main thread after the current
     * main-thread work finishes, whichever thread the URL callback came on.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Only stores the Activity; views, service binding and loading all start in onCreate.
     */
    public MainPageProxy(Activity activity) {
        mActivity = activity;
    }

    /**
     * A null root view makes onCreate set the layout as the Activity's content view.
     */
    public void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, (ViewGroup) null);
    }

    /**
     * handleOnCreate runs before mJSViewParent is looked up; its loadUrl() then skips the clear
     * because the parent is still null, and the posted loadUrl(params) needs the parent, which
     * this method has set by the time the post runs.
     */
    public void onCreate(Bundle savedInstanceState, ViewGroup rootView) {
        handleOnCreate();
        // BIND_AUTO_CREATE creates DataService if it is not running; onDestroy unbinds with the
        // same connection object.
        Intent intent = new Intent(mActivity, DataService.class);
        mActivity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (null == rootView) {
            mActivity.setContentView(R.layout.jsv_activity_main_page);
        } else {
            // Inflated without a parent, then added to the given root with match-parent width and
            // height.
            rootView.addView(LayoutInflater.from(mActivity).inflate(R.layout.jsv_activity_main_page, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        preventScreenBlink();
        // When onCreate runs again, the old listener is unregistered first so only one progress
        // listener stays registered with the core manager.
        if (mDefaultCoreLoadProgress != null) {
            JSViewCoreManager.getInstance().unregisterCoreLoadingStateListener(mDefaultCoreLoadProgress);
        }
        FrameLayout coreDownLoad = mActivity.findViewById(R.id.coreDownLoad);
        mDefaultCoreLoadProgress = new DefaultCoreLoadProgress(coreDownLoad);
        JSViewCoreManager.getInstance().registerCoreLoadingStateListener(mDefaultCoreLoadProgress);
        mJSViewParent = mActivity.findViewById(R.id.jsViewParent);

        // Registers the bridges buffered by addJavascriptInterface before the parent existed.
        if (mJSBridges != null) {
            for (Map.Entry<String, Object> entry : mJSBridges.entrySet()) {
                mJSViewParent.addJavascriptInterface(entry.getValue(), entry.getKey());
            }
        }
        PluginManager pluginManager = new PluginManager(mActivity.getApplicationContext(),
                mActivity, coreDownLoad);
        mJSViewParent.setPluginManager(pluginManager);
        mJSViewParent.setJsviewStateNotify(mJsviewStateNotify);
        mJSViewParent.setRuntimeBridgeCustom(mRuntimeBridgeCustom);
        // The controller finishes the host Activity when a page asks to finish.
        mJSViewController = new DefaultJSViewController(mJSViewParent) {
            @Override
            public void finishPage() {
                mActivity.finish();
            }
        };
        mJSViewParent.setJsViewController(mJSViewController);
        // The caller's observer is registered before the inner observer, then the lifecycle
        // callback is registered.
        mJSViewParent.registerMiniAppObserver(mMiniAppObserver);
        mJSViewParent.registerMiniAppObserver(mInnerMiniAppObserver);
        mJSViewParent.registerMiniAppLifecycleCallback(mInnerMiniAppLifecycleCallback);
        mJSViewController.setNewTabClass(mSubpageClass);
        // Debug mode exposes the parent to DebugDevOption and shows the test tips view; otherwise
        // both are hidden or cleared.
        if (mDebugMode) {
            DebugDevOption.setJSViewParent(mJSViewParent);
            mActivity.findViewById(R.id.jsvTestTips).setVisibility(View.VISIBLE);
        } else {
            mActivity.findViewById(R.id.jsvTestTips).setVisibility(View.GONE);
            DebugDevOption.setJSViewParent(null);
        }
    }

    /**
     * Stores the state notifier before delegating, because onCreate hands mJsviewStateNotify to
     * the parent.
     */
    @Deprecated //不推荐使用
    public void onCreate(Bundle savedInstanceState, JsviewStateNotify jsviewStateNotify) {
        mJsviewStateNotify = jsviewStateNotify;
        onCreate(savedInstanceState);
    }

    /**
     * Same as the other deprecated overload, but inflates into the given root view.
     */
    @Deprecated //不推荐使用
    public void onCreate(Bundle savedInstanceState, ViewGroup rootView, JsviewStateNotify jsviewStateNotify) {
        mJsviewStateNotify = jsviewStateNotify;
        onCreate(savedInstanceState, rootView);
    }

    /**
     * Resolves the start URL (intent first, then the defaultAppUrl config, then the built-in appid
     * URL), reads the sub URL from PARAM and SUBURL, and loads now or once the network is up.
     */
    private void handleOnCreate() {
        NetConnectionHelper.doInit(mActivity);
        mUrl = parseIntent(mActivity.getIntent());
        if (TextUtils.isEmpty(mUrl)) {
            mUrl = JSViewApp.getInstance().hasConfig("defaultAppUrl")
                    ? (String) JSViewApp.getInstance().getConfig("defaultAppUrl") : "jsvappid://APPID_cbst";
        }
        // Reached only when the defaultAppUrl config itself is an empty string; nothing is loaded
        // then.
        if (TextUtils.isEmpty(mUrl)) {
            return;
        }
        mIntent = mActivity.getIntent();
        mSubUrl = parseSubUrl(mActivity.getIntent());
        // Unless the ignoreNetState config is true, an offline device gets a toast and a check
        // every 1000 ms instead of an immediate load.
        if (!JSViewApp.getInstance().getBooleanConfig("ignoreNetState") && !NetworkHelper.isConnected(mActivity)) {
            Toast.makeText(mActivity, R.string.jsv_net_disconnect, Toast.LENGTH_LONG).show();
            // 每秒检测一次网络，连上后再加载
            timeUpdateHandler = new QcastTimeInterval(new QcastTimeIntervalCallback() {
                @Override
                public void callback(Object o) {
                    // The first tick that sees a connection stops and drops the timer before
                    // loading, so the URL loads once.
                    if (NetworkHelper.isConnected(mActivity)) {
                        if (timeUpdateHandler != null) {
                            timeUpdateHandler.stopTimer();
                            timeUpdateHandler = null;
                        }
                        loadUrl();
                    }
                }
            }, 1000, null);
        } else {
            loadUrl();
        }
    }

    /**
     * Stopping the poll timer first keeps it from calling loadUrl after the Activity is gone.
     */
    public void onDestroy() {
        if (timeUpdateHandler != null) {
            timeUpdateHandler.stopTimer();
            timeUpdateHandler = null;
        }
        // unbindService throws when the connection is not bound; the catch keeps onDestroy from
        // crashing in that case.
        try {
            mActivity.unbindService(mServiceConnection);
            if (mDefaultCoreLoadProgress != null) {
                JSViewCoreManager.getInstance().unregisterCoreLoadingStateListener(mDefaultCoreLoadProgress);
                mDefaultCoreLoadProgress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onStart() {

    }

    public void onStop() {

    }

    /**
     * Pauses the startup renderer, if one was created, and the network helper together with the
     * Activity.
     */
    public void onPause() {
        if (mDefaultStartupRenderer != null) {
            mDefaultStartupRenderer.pause();
        }
        NetConnectionHelper.onPause();
    }

    /**
     * Resumes what onPause paused and, if enabled, kills the subpage processes on every resume.
     */
    public void onResume() {
        if (mDefaultStartupRenderer != null) {
            mDefaultStartupRenderer.resume();
        }
        if (mCleanSubpage) {
            killSubPage();
        }
        NetConnectionHelper.onResume();
    }

    /**
     * Resolves the URL with the same fallbacks as handleOnCreate; parseIntent has already updated
     * mDebugMode and mMessage from this intent.
     */
    public void onNewIntent(Intent intent) {
        String url = parseIntent(intent);
        if (TextUtils.isEmpty(url)) {
            if (JSViewApp.getInstance().hasConfig("defaultAppUrl")) {
                url = (String) JSViewApp.getInstance().getConfig("defaultAppUrl");
            } else {
                url = "jsvappid://APPID_cbst";
            }
        }
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "url is empty!");
            return;
        }
        // Kept even when the URL is unchanged, because loadUrl's success callback reads the
        // ENGINE, COREVERSIONRANGE and URL extras from mIntent.
        mIntent = intent;
        String subUrl = parseSubUrl(mIntent);
        if ((url + subUrl).equals(mUrl + mSubUrl)) {
            Log.w(TAG, "same url");
            if (!TextUtils.isEmpty(mMessage)) {
                JSViewItem item = mJSViewParent.getTopJSView();
                if (item != null) {
                    item.emitEvent("MiniAppMessage", mMessage);
                }
            }
        } else {
            mUrl = url;
            mSubUrl = subUrl;
            loadUrl();
        }
        // Applies the debug flag from the new intent.
        if (mDebugMode) {
            DebugDevOption.setJSViewParent(mJSViewParent);
            mActivity.findViewById(R.id.jsvTestTips).setVisibility(View.VISIBLE);
        } else {
            mActivity.findViewById(R.id.jsvTestTips).setVisibility(View.GONE);
            DebugDevOption.setJSViewParent(null);
        }
    }

    @Nullable
    public JSViewParent getJSViewParent() {
        return mJSViewParent;
    }

    /**
     * Synchronized so concurrent callers do not race on creating the buffer map. Before onCreate
     * the interface is buffered by name, and a duplicate name replaces the earlier object;
     * afterwards it goes straight to the parent.
     */
    public synchronized void addJavascriptInterface(Object object, String name) {
        if (mJSViewParent == null) {
            if (mJSBridges == null) {
                // ArrayMap is used from API 19 up, HashMap below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mJSBridges = new ArrayMap<>();
                } else {
                    mJSBridges = new HashMap<>();
                }
            }
            mJSBridges.put(name, object);
        } else {
            mJSViewParent.addJavascriptInterface(object, name);
        }
    }

    /**
     * Brackets the clear with mIsCallLoad so a release reported during it does not finish the
     * Activity.
     */
    public void clearJSView() {
        if (mJSViewParent == null) {
            return;
        }
        mIsCallLoad = true;
        mJSViewParent.clearJSView();
        mIsCallLoad = false;
    }

    @Deprecated
    public void setRuntimeBridgeCustom(RuntimeBridgeCustom custom) {
        mRuntimeBridgeCustom = custom;
    }

    /**
     * Applied at the next loadUrl(params), not to the running mini app.
     */
    public void setDebugPort(int port) {
        mDebugPort = port;
    }

    public void setEnableCleanSubpage(boolean cleanSubpage) {
        mCleanSubpage = cleanSubpage;
    }

    /**
     * Only matters before the first successful load, since the renderer is created at most once.
     */
    public void setEnableStartUpRender(boolean enable) {
        mEnableStartUpRender = enable;
    }

    // 从intent中解析小程序地址，同时更新调试模式和消息
    private String parseIntent(Intent intent) {
        String url = null;
        String scheme = intent.getScheme();
        if (!TextUtils.isEmpty(scheme) && (scheme.startsWith("jsvappid") || scheme.startsWith("jsvhttp")
                || scheme.startsWith("jsvconfig"))) {
            url = intent.getDataString();
            if (scheme.startsWith("jsvhttp")) {
                url = url.replace("jsvhttp", "http");
            }
        } else if (intent.hasExtra("APPID")) {
            String appId = intent.getStringExtra("APPID");
            url = "jsvappid://" + appId;
        } else if (intent.hasExtra("URL")) {
            url = intent.getStringExtra("URL");
        }

        if (intent.hasExtra("DEBUG") && "1".equals(intent.getStringExtra("DEBUG"))) {
            Log.d(TAG, "DEBUG:" + intent.getStringExtra("DEBUG"));
            mDebugMode = true;
        } else {
            mDebugMode = false;
        }

        if (intent.hasExtra("MESSAGE")) {
            mMessage = intent.getStringExtra("MESSAGE");
        } else {
            mMessage = null;
        }

        return url;
    }

    /**
     * Builds a query string from the PARAM JSON, moves engineUrl and coreVersionRange out of it
     * into the ENGINE and COREVERSIONRANGE extras of the given intent, and prefixes SUBURL. An
     * empty or unparsable PARAM gives only SUBURL, or "" without it.
     */
    private String parseSubUrl(Intent intent) {
        String url = intent.getStringExtra("SUBURL");
        String param = intent.getStringExtra("PARAM");
        String subUrl = "";
        if (!TextUtils.isEmpty(param)) {
            JSONObject jsonObject = Common.parseObject(param);
            if (jsonObject != null) {
                subUrl += "?";
                boolean firstParam = true;
                Iterator<String> iterator = jsonObject.keys();
                String engineUrl = null;
                String coreVersionRange = null;
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = jsonObject.optString(key, null);
                    // Only the first non-empty value of each key is kept; every key, these two
                    // included, is still appended to the query here and removed below.
                    if (TextUtils.isEmpty(engineUrl) && key.equals("engineUrl")) {
                        engineUrl = value;
                    } else if (TextUtils.isEmpty(coreVersionRange) && key.equals("coreVersionRange")) {
                        coreVersionRange = value;
                    }

                    if (firstParam) {
                        subUrl += (key + "=" + value);
                        firstParam = false;
                    } else {
                        subUrl += ("&" + key + "=" + value);
                    }
                }
                if (!TextUtils.isEmpty(engineUrl)) {
                    // The three patterns cover the key in first-of-many, only, and later
                    // positions. E.g. SUBURL "/p" with PARAM {"a":"1","engineUrl":"e"} built as
                    // "?a=1&engineUrl=e" matches neither of the first two, so "&engineUrl=e" is
                    // removed and "/p?a=1" is returned; key order follows the JSONObject's
                    // iteration.
                    if (subUrl.contains("engineUrl=" + engineUrl + "&")) {
                        subUrl = subUrl.replace("engineUrl=" + engineUrl + "&", "");
                    } else if (subUrl.contains("?engineUrl=" + engineUrl)) {
                        // With engineUrl as the only key, "?engineUrl=e" is removed and the query
                        // becomes "".
                        subUrl = subUrl.replace("?engineUrl=" + engineUrl, "");
                    } else {
                        subUrl = subUrl.replace("&engineUrl=" + engineUrl, "");
                    }
                    // Writes into the intent passed in; loadUrl's success callback reads this
                    // extra back from mIntent.
                    intent.putExtra("ENGINE", engineUrl);
                }
                if (!TextUtils.isEmpty(coreVersionRange)) {
                    if (subUrl.contains("coreVersionRange=" + coreVersionRange + "&")) {
                        subUrl = subUrl.replace("coreVersionRange=" + coreVersionRange + "&", "");
                    } else if (subUrl.contains("?coreVersionRange=" + coreVersionRange)) {
                        subUrl = subUrl.replace("?coreVersionRange=" + coreVersionRange, "");
                    } else {
                        subUrl = subUrl.replace("&coreVersionRange=" + coreVersionRange, "");
                    }
                    intent.putExtra("COREVERSIONRANGE", coreVersionRange);
                }
            }
        }
        if (TextUtils.isEmpty(url)) {
            return subUrl;
        }
        return url + subUrl;
    }

    /**
     * Reports error -3 to JSViewAppNotifier; only when that returns false is the retry/quit dialog
     * shown and logged. The caller's observer always gets the failure with a MiniApp that carries
     * only mUrl as its base URL.
     */
    private void onGetUrlFail() {
        if (!JSViewAppNotifier.notifyJSViewLoadFail(null, -3)) {
            // A dialog from an earlier failure is dismissed so repeated failures do not stack
            // dialogs.
            if (mDialog != null) {
                mDialog.dismiss();
            }
            mDialog = new PopupDialog(mActivity);
            mDialog.setTitle(R.string.jsv_app_load_fail);
            mDialog.setContent(R.string.jsv_load_fail_tips);
            mDialog.setLeftBtn(R.string.jsv_retry);
            mDialog.setRightBtn(R.string.jsv_quit);
            mDialog.setOnBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The right button quits; any other button click retries.
                    if (v.getId() == R.id.btn_right) {
                        quit();
                    } else {
                        retry();
                    }
                }
            });

            HashMap<String, Object> extra = new HashMap<>();
            extra.put("error", "get_url_fail");
            extra.put("detail", mUrl);
            BiLog.pageView(mActivity, "popup", "加载失败", null, extra);

            mDialog.show();
        }
        if (mMiniAppObserver != null) {
            MiniApp miniApp = new MiniApp();
            MiniAppParams params = new MiniAppParams();
            params.setBaseUrl(mUrl);
            miniApp.setParams(params);
            mMiniAppObserver.onMiniAppLoadFail(miniApp, -3);
        }
    }

    /**
     * Retries with the unchanged mUrl and mSubUrl.
     */
    private void retry() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        loadUrl();
    }

    private void quit() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        mActivity.finish();
    }

    /**
     * Clears the current view, then lets Common resolve mUrl and mSubUrl into MiniAppParams
     * through the callback; a negative return value is only logged here.
     */
    private void loadUrl() {
        clearJSView();
        int result = Common.getLoadUrlAndParams(mUrl, mSubUrl, new Common.CommonResultCallback() {
            @Override
            public void onFail(int error) {
                Log.e(TAG, "Get Min App Url failed, reason:" + error);
                onGetUrlFail();
            }

            @Override
            public void onSuccess(final Object data) {
                final MiniAppParams params = (MiniAppParams) data;
                // URL, COREVERSIONRANGE and ENGINE are removed before parseBundle so the bundle it
                // reads lacks them; they then serve only as fallbacks for empty params fields and
                // are put back so a later load sees the same extras.
                final String url = mIntent.getStringExtra("URL");
                mIntent.removeExtra("URL");
                final String coreVersionRange = mIntent.getStringExtra("COREVERSIONRANGE");
                mIntent.removeExtra("COREVERSIONRANGE");
                final String engine = mIntent.getStringExtra("ENGINE");
                mIntent.removeExtra("ENGINE");
                MiniAppParams.parseBundle(params, mIntent.getExtras());
                // Engine fallback applies whenever params has no engine URL, even when the extra
                // was absent.
                if (TextUtils.isEmpty(params.getEngineUrl())) {
                    params.setEngineUrl(engine);
                }
                // The core version range is filled only when the extra has a value and params has
                // none.
                if (!TextUtils.isEmpty(coreVersionRange) && TextUtils.isEmpty(params.getCoreVersionRange())) {
                    params.setCoreVersionRange(coreVersionRange);
                }
                if (url != null) {
                    mIntent.putExtra("URL", url);
                }
                if (coreVersionRange != null) {
                    mIntent.putExtra("COREVERSIONRANGE", coreVersionRange);
                }
                if (engine != null) {
                    mIntent.putExtra("ENGINE", engine);
                }
                // Posted so the view load runs on the main thread after the current main-thread
                // work, which lets the first load wait until onCreate has set mJSViewParent.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadUrl(params);
                    }
                });
            }
        });
        if (result < 0) {
            Log.e(TAG, "Get Min App Url failed, result:" + result);
        }
    }

    /**
     * Needs mJSViewParent set. mLastParams is stored before loading because the inner observer
     * compares failing params against it by reference.
     */
    private void loadUrl(MiniAppParams params) {
        mIsCallLoad = true;
        mJSViewParent.clearJSView();
        JSViewCoreManager.getInstance().setDebugPort(mDebugPort);
        // The startup renderer is built once, from the first loaded params, and registered as an
        // observer of the parent.
        if (mDefaultStartupRenderer == null && mEnableStartUpRender) {
            mDefaultStartupRenderer = new DefaultStartupRenderer(mActivity.findViewById(R.id.startupContain), mJSViewParent, params);
            mJSViewParent.registerMiniAppObserver(mDefaultStartupRenderer);
        }
        mLastParams = params;
        mJSViewParent.loadParams(params);
        mIsCallLoad = false;
    }

    /**
     * Adds a SurfaceView with zero width and height to the noblinkResId container.
     */
    private void preventScreenBlink() {
        SurfaceView sfv = new SurfaceView(mActivity);
        FrameLayout layout = mActivity.findViewById(R.id.noblinkResId);
        layout.addView(sfv, new LinearLayout.LayoutParams(0, 0));
    }

    /**
     * Matches running processes named after the package plus ":subpage1", ":subpage2" or
     * ":subpage3", e.g. "com.x:subpage2", and kills each by pid.
     */
    private void killSubPage() {
        String subpage1 = mActivity.getPackageName() + ":subpage1";
        String subpage2 = mActivity.getPackageName() + ":subpage2";
        String subpage3 = mActivity.getPackageName() + ":subpage3";
        ActivityManager activityManager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (subpage1.equals(processInfo.processName) || subpage2.equals(processInfo.processName) || subpage3.equals(processInfo.processName)) {
                android.os.Process.killProcess(processInfo.pid);
            }
        }
    }

    /**
     * Loads the last params again without resolving the URL; mLastParams stays null until a URL
     * resolves once.
     */
    public void reload() {
        loadUrl(mLastParams);
    }

    /**
     * With a parent present the old observer is swapped for the new one; before onCreate it is
     * only stored and onCreate registers it.
     */
    public void setMiniAppObserver(MiniAppObserver observer) {
        if (mMiniAppObserver != null && mJSViewParent != null) {
            mJSViewParent.unregisterMiniAppObserver(mMiniAppObserver);
            mJSViewParent.registerMiniAppObserver(observer);
        } else if (mJSViewParent != null) {
            mJSViewParent.registerMiniAppObserver(observer);
        }
        mMiniAppObserver = observer;
    }

    /**
     * parseIntent also resets debug mode and the message from this intent; the sub URL is dropped,
     * not parsed.
     */
    public void loadIntent(Intent intent) {
        mIntent = intent;
        String url = parseIntent(mIntent);
        loadUrl(url);
    }

    /**
     * An empty URL is logged but still stored and passed on to loadUrl(); the sub URL is cleared.
     */
    public void loadUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "url is empty!");
        }
        mUrl = url;
        mSubUrl = null;
        loadUrl();
    }

    /**
     * Also updates the live controller so tabs opened later use the new class.
     */
    public void setSubpageClass(Class<? extends Activity> pageClass) {
        mSubpageClass = pageClass;
        if (mJSViewController != null) {
            mJSViewController.setNewTabClass(pageClass);
        }
    }

    /**
     * Both callbacks only log; the binding is released in onDestroy.
     */
    public final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
        }
    };

    /**
     * Returns true when the key is consumed here; false lets the Activity handle it. While the
     * startup screen shows, Back and Escape are always consumed.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG, "dispatchKeyEvent:" + event);
        if (mDefaultStartupRenderer != null && mDefaultStartupRenderer.isShowing()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                // Acts on key-up only. The first press shows the back hint for 3000 ms; a second
                // press while it is visible goes back and hides the startup screen.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    final RelativeLayout back = mActivity.findViewById(R.id.back);
                    if (back != null) {
                        if (back.getVisibility() == View.VISIBLE) {
                            mJSViewController.goBack();
                            if (mDefaultStartupRenderer != null) {
                                mDefaultStartupRenderer.hideStartup();
                            }
                        } else {
                            back.setVisibility(View.VISIBLE);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    back.setVisibility(View.GONE);
                                }
                            }, 3000);
                        }
                    }
                }
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mJSViewParent.getTopJSView() != null) {
                JSViewItem jsViewItem = mJSViewParent.getTopJSView();
                Log.d(TAG, "miniapp state:" + (jsViewItem.getMiniApp() == null ? null : jsViewItem.getMiniApp().getState()));
                // 状态不为2、3时拦截返回键
                if (jsViewItem.getMiniApp() != null && jsViewItem.getMiniApp().getState() != MiniApp.STATE_LOADED
                        && jsViewItem.getMiniApp().getState() != MiniApp.STATE_FAIL) {
                    return true;
                }
                // 状态为3时在按键抬起时交由Activity处理返回
                if (jsViewItem.getMiniApp() != null &&
                        jsViewItem.getMiniApp().getState() == MiniApp.STATE_FAIL) {
                    // A failed mini app hands Back to the Activity on key-up; both down and up are
                    // consumed so the press counts once.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        mActivity.onBackPressed();
                    }
                    return true;
                }
            }
        }

        // Debug key handling sees only keys not consumed above.
        if (mDebugMode) {
            DebugDevOption.onKeyEvent(event, mActivity);
        }
        return false;
    }

    /**
     * Last params handed to the parent; set in loadUrl(params) and used by reload and the
     * core-mismatch check.
     */
    public MiniAppParams mLastParams;

    /**
     * Registered on the parent in onCreate: handles core mismatch itself and forwards other events
     * to the app-level observer if one is set.
     */
    public final MiniAppObserver mInnerMiniAppObserver = new MiniAppObserver() {
        @Override
        public void onMiniAppLoadFail(MiniApp miniApp, int error) {
            if (error == -4) {
                // 核心版本不匹配
                if (miniApp.getParams() != mLastParams) {
                    //不是上次加载的小程序，忽略
                    return;
                }
                // If notifyJSViewCoreMismatch returns false, the page is restarted with the
                // current intent and this process ends.
                if (!JSViewAppNotifier.notifyJSViewCoreMismatch(JSViewCoreManager.getInstance().getCoreVersion(), miniApp.getParams())) {
                    Log.d(TAG, "Do reload...");
                    mActivity.finish();
                    mActivity.startActivity(mIntent);
                    System.exit(0);
                    //杀死当前进程，重新启动页面
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            } else if (JSViewApp.getInstance().getMiniAppObserver() != null) {
                JSViewApp.getInstance().getMiniAppObserver().onMiniAppLoadFail(miniApp, error);
            }
        }

        @Override
        public void onMiniAppLoadSuccess(MiniApp miniApp) {
            // Missing app info logs nulls for version, title and name.
            String version = (miniApp.getAppInfo() == null) ? null : miniApp.getAppInfo().getAppVersion();
            String appTitle = (miniApp.getAppInfo() == null) ? null : miniApp.getAppInfo().getAppTitle();
            String appName = (miniApp.getAppInfo() == null) ? null : miniApp.getAppInfo().getAppName();
            BiLog.miniAppStartUpLog(mActivity, version, "", miniApp.getParams().getUrl(), appTitle, appName);
            if (JSViewApp.getInstance().getMiniAppObserver() != null) {
                JSViewApp.getInstance().getMiniAppObserver().onMiniAppLoadSuccess(miniApp);
            }
        }

        @Override
        public void onMiniAppStartLoad(MiniApp miniApp) {
            if (JSViewApp.getInstance().getMiniAppObserver() != null) {
                JSViewApp.getInstance().getMiniAppObserver().onMiniAppStartLoad(miniApp);
            }
        }

        // Progress is not forwarded.
        @Override
        public void onMiniAppLoadProgress(MiniApp miniApp, int progress) {
        }
    };

    /**
     * Forwards lifecycle events to JSViewAppNotifier and logs usage when an app is released.
     */
    public final MiniAppLifecycleCallback mInnerMiniAppLifecycleCallback = new MiniAppLifecycleCallback() {
        @Override
        public void onAppCreate(MiniApp miniApp) {
            Log.d(TAG, "onAppCreate:" + miniApp.getParams());
            JSViewAppNotifier.notifyMiniAppOnCreate(miniApp);
        }

        @Override
        public void onAppRelease(MiniApp miniApp) {
            Log.d(TAG, "onAppRelease:" + miniApp.getParams());
            // A show time of 0 skips the quit log. Duration uses integer seconds, e.g. 125400 ms
            // shown gives 125.
            if (miniApp.getShowTime() != 0) {
                String version = (miniApp.getAppInfo() == null) ? null : miniApp.getAppInfo().getAppVersion();
                String appTitle = (miniApp.getAppInfo() == null) ? null : miniApp.getAppInfo().getAppTitle();
                String appName = (miniApp.getAppInfo() == null) ? null : miniApp.getAppInfo().getAppName();
                BiLog.miniAppQuitLog(mActivity, version, (System.currentTimeMillis() - miniApp.getShowTime()) / 1000L,
                        miniApp.getParams().getUrl(), appTitle, appName);
            }
            JSViewAppNotifier.notifyMiniAppOnRelease(miniApp);
            // Finishes the Activity when the released app had a view, no child view remains and
            // this class is not clearing or loading; otherwise the startup renderer stops and
            // hides.
            if (miniApp.getJsView() != null && mJSViewParent.getChildCount() == 0
                    && !mIsCallLoad) {
                mActivity.finish();
            } else if (mDefaultStartupRenderer != null) {
                mDefaultStartupRenderer.stopLoading();
                mDefaultStartupRenderer.hideStartup();
            }
        }

        @Override
        public void onAppStart(MiniApp miniApp) {
            Log.d(TAG, "onAppStart:" + miniApp.getParams());
            JSViewAppNotifier.notifyMiniAppOnStart(miniApp);
        }

        @Override
        public void onAppStop(MiniApp miniApp) {
            Log.d(TAG, "onAppStop:" + miniApp.getParams());
            JSViewAppNotifier.notifyMiniAppOnStop(miniApp);
        }
    };

    /**
     * Looks up the rootView id in the Activity; returns null before the layout is in place.
     */
    public ViewGroup getRootView() {
        return mActivity.findViewById(R.id.rootView);
    }
}
