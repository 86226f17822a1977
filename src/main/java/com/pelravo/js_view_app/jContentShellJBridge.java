/*
 * Exposes native device, package and network functions to a page in a JsView under the JavaScript
 * name jContentShellJBridge, and pushes native events back by evaluating calls to callback names
 * the page registered. enableBridge builds the bridge and registers it, and the constructor also
 * registers a package add/remove receiver that onDestroy must unregister. An install is tracked by
 * two pending fields that install sets. They are cleared either when a result is reported through
 * evaluateInstallUninstall or when onResume finds them still set and reports a failure. The host
 * must forward its lifecycle and network changes, which are relayed to the registered listeners.
 */
package com.pelravo.js_view_app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.qcast.process_utils.DiskIOUtils;

import com.solvetra.data_collector_common.SystemInfo;
import com.solvetra.jsview.JsView;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.Common;
import com.pelravo.js_view_app.util.MD5Util;
import com.pelravo.js_view_app.util.Mac;
import com.pelravo.js_view_app.util.NetSpeed;
import com.pelravo.js_view_app.util.NetworkHelper;
import com.pelravo.js_view_app.util.PageStatusListener;
import com.pelravo.js_view_app.util.SystemInfoManager;
import com.pelravo.js_view_app.view.JSViewItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class jContentShellJBridge {
    public static String TAG = "jContentShellJBridge";
    public Context mContext;
    /**
     * Name of the JS function that receives install and uninstall results as a JSON string
     * argument; while null, no result is reported and the pending install fields are not cleared
     * by evaluateInstallUninstall.
     */
    public String installUninstallCallback = null;
    /**
     * JS callback names called with 'onStart', 'onStop', 'onPause' or 'onResume'; the register
     * methods keep each name at most once.
     */
    public List<String> mStateCallback = new ArrayList<>();
    public List<String> mNetStateCallback = new ArrayList<>();
    /**
     * Last known connectivity as 1 (connected) or 0, seeded in the constructor; netStateChange
     * notifies listeners only when this value changes.
     */
    public int mNetworkStatus;
    public JsView mJsView = null;
    public JSViewItem mJsViewItem = null;
    /**
     * Package name and path without the .apk suffix of the install in progress; both non-null
     * means an install started and has no reported result yet.
     */
    public String mCurrentInstallPackageName = null;
    public String mCurrentInstallPath = null;
    public PageStatusListener mPageStatusListener = null;

    /** 系统安装/卸载应用的广播: 将结果通知 JS */
    public final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HashMap<String, Object> res = new HashMap<>();
            // Any action other than ACTION_PACKAGE_ADDED is reported as "uninstall", since the
            // filter only admits added and removed packages.
            res.put("action", Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) ? "install" : "uninstall");
            // The data URI has the form package:<name>, so the scheme-specific part is the bare
            // package name, e.g. package:com.a.b → com.a.b.
            res.put("packageName", intent.getData().getSchemeSpecificPart());
            evaluateInstallUninstall(res);
        }
    };

    public jContentShellJBridge(Context ctx, JSViewItem jsViewItem, PageStatusListener pageStatusListener) {
        mContext = ctx;
        mJsViewItem = jsViewItem;
        mJsView = mJsViewItem.getJsView();
        mCurrentInstallPackageName = null;
        mCurrentInstallPath = null;
        mPageStatusListener = pageStatusListener;
        // Seeding the status here means a first netStateChange that matches the current
        // connectivity notifies nobody.
        if (NetworkHelper.isConnected(ctx))
            mNetworkStatus = 1;
        else
            mNetworkStatus = 0;
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        packageFilter.addDataScheme("package");
        mContext.registerReceiver(mPackageReceiver, packageFilter);
    }

    public static jContentShellJBridge enableBridge(Context ctx, JSViewItem jsViewItem, PageStatusListener pageStatusListener) {
        if (jsViewItem != null) {
            jContentShellJBridge bridge = new jContentShellJBridge(ctx, jsViewItem, pageStatusListener);
            // The page reaches this object as the global jContentShellJBridge; a null item logs an
            // error and returns null without registering anything.
            jsViewItem.getJsView().addJavascriptInterface(bridge, "jContentShellJBridge");
            return bridge;
        }
        Log.e(TAG, "Error: invalid jsview");
        return null;
    }

    @JavascriptInterface
    public void addJsCatchedKeyCode(int keyCode) {
    }

    @JavascriptInterface
    public void backToHomepage() {
        // Posting to the main looper makes finish() run on the UI thread, whatever thread the JS
        // call arrives on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mJsViewItem.getMiniApp().finish();
            }
        });
    }

    /**
     * 将安装/卸载结果通知 JS，并删除安装包
     */
    public void evaluateInstallUninstall(Map<String, Object> res) {
        if (installUninstallCallback != null) {
            // Only a failure report needs the pending path and package added, because the
            // receiver's own results already carry the package name.
            if (res.get("action").equals("installfail")) { //安装失败时补充文件路径和包名
                res.put("file_path", mCurrentInstallPath);
                res.put("packageName", mCurrentInstallPackageName);
            }

            // The JSON is wrapped in single quotes as a string argument, e.g.
            // cb('{"action":"install"}').
            String cmd = installUninstallCallback + "('" + Common.toJSON(res) + "')";
            Log.d(TAG, cmd);

            if (mJsView != null) {
                mJsView.evaluateJavascript(cmd);
            }

            //添加删除apk的逻辑
            if (mCurrentInstallPath != null) {
                // install stores the path without the extension, so the APK actually installed is
                // path + ".apk", e.g. dl/app → dl/app.apk; it is deleted once any result is
                // reported.
                File apkFile = new File(mCurrentInstallPath + ".apk");
                if (apkFile.exists() && apkFile.isFile()) {
                    apkFile.delete();
                }
            }

            mCurrentInstallPackageName = null;
            mCurrentInstallPath = null;
        }
    }

    @JavascriptInterface
    public String getAppConfigJSON() {
        HashMap<String, Object> resMap = new HashMap<String, Object>();
        // Returns a fixed map with seed set to "yes"; nothing in it depends on device or app
        // state.
        resMap.put("seed", "yes");
        return Common.toJSON(resMap);
    }

    /**
     * 获取app信息(version等)
     */
    @JavascriptInterface
    public String getAppInfo() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            JSONObject appInfo = new JSONObject();
            appInfo.put("PackageName", packageInfo.packageName);
            appInfo.put("VersionName", packageInfo.versionName);
            appInfo.put("VersionCode", packageInfo.versionCode);
            // Reads the MarketCode metadata value, falling back to 1 when it is absent.
            appInfo.put("Vendor", SystemInfoManager.getMetaData(mContext.getApplicationContext(), "MarketCode", 1));
            File checkFile = new File("data/local/tmp/appstorepreupgrade.txt");
            // The MAC is included only when this flag file exists, with colons stripped (AA:BB:CC
            // → AABBCC); otherwise it is an empty string.
            if (checkFile.exists()) {
                appInfo.put("mac", SystemInfo.getMacAddress(mContext).replace(":", ""));
            } else {
                appInfo.put("mac", "");
            }
            return appInfo.toString();
        } catch (JSONException e) {
            Log.e(TAG, "getDeviceInfo JSON error");
            return "{}";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getDeviceInfo JSON error");
            return "{}";
        }
    }

    /**
     * 获取应用商店名称
     */
    @JavascriptInterface
    public String getAppName() {
            // Falls back to the built-in name "应用商店" when the ProductName metadata is missing.
            return SystemInfoManager.getMetaData(mContext.getApplicationContext(), "ProductName", "应用商店");
    }

    /**
     * 获取商店平台
     */
    @JavascriptInterface
    public String getAppStorePlatform() {
        return SystemInfoManager.getMetaData(mContext.getApplicationContext(), "Platform", "");
    }

    /**
     * 获取设备相关参数
     */
    @JavascriptInterface
    public String getDeviceInfo() {
        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("MODEL", Build.MODEL);
            deviceInfo.put("SDK_INT", Build.VERSION.SDK_INT);
            deviceInfo.put("VERSION", Build.VERSION.RELEASE);
            deviceInfo.put("BOARD", Build.BOARD);
            deviceInfo.put("BRAND", Build.BRAND);
            deviceInfo.put("DEVICE", Build.DEVICE);
            deviceInfo.put("DISPLAY", Build.DISPLAY);
            deviceInfo.put("MANUFACTURER", Build.MANUFACTURER);
            deviceInfo.put("PRODUCT", Build.PRODUCT);
            return deviceInfo.toString();
        } catch (JSONException e) {
            Log.e(TAG, "getDeviceInfo JSON error");
            return "{}";
        }
    }

    /**
     * 获取设备唯一标识 id
     */
    @JavascriptInterface
    public String getDeviceUUID() {
        // Hashes a fixed prefix plus the wired-first MAC from getMac and the serial number, so the
        // id changes if either the MAC or the serial changes.
        return MD5Util.getStringMd5("ExampleLauncher" + getMac() + SystemInfoManager.getSerialNumber());
    }

    /**
     * 获取安装包列表
     */
    @JavascriptInterface
    public String getInstalledApps(String json) {
        // GET_ACTIVITIES fills packageInfo.activities, which the hasActivity field below depends
        // on; the json argument is not used.
        List<PackageInfo> pinfoList = mContext.getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
        JSONArray apps = new JSONArray();
        Iterator<PackageInfo> iterator = pinfoList.iterator();
        while(iterator.hasNext()) {
            PackageInfo packageInfo = iterator.next();
            JSONObject app = new JSONObject();
            try {
                app.put("packageName", packageInfo.packageName);
                app.put("versionName", packageInfo.versionName);
                app.put("versionCode", packageInfo.versionCode);
                // isSystemApp is true when the FLAG_SYSTEM bit is set in the application flags.
                app.put("isSystemApp", ((packageInfo.applicationInfo.flags &
                                ApplicationInfo.FLAG_SYSTEM) != 0));
                boolean hasActivity = packageInfo.activities != null && packageInfo.activities.length > 0;
                app.put("hasActivity", hasActivity);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            apps.put(app);
        }
        return apps.toString();
    }

    /**
     * 获取 mac 地址（有线优先）
     */
    @JavascriptInterface
    public String getMac() {
        String value = Mac.getWireMac(mContext);
        // Falls back to the Wi-Fi MAC only when the wired MAC is null or empty.
        if (null == value || value.isEmpty()) {
            value = Mac.getWifiMac(mContext);
        }

        return value;
    }

    /**
     * 获取网速
     */
    @JavascriptInterface
    public String getNetSpeedValue() {
        return "" + NetSpeed.getInstance().getNetSpeedValue();
    }

    /**
     * 显示当前的网络状态
     */
    @JavascriptInterface
    public String getNetworkTypeStatusImmediate() {
        HashMap<String, Object> resMap = new HashMap<>();

        ConnectivityManager connMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        // Reports "1" only when an active network exists and is available; the value is a string,
        // unlike the int sent to net-state listeners.
        if (info != null && info.isAvailable()) {
            resMap.put("net_status", "1");
        } else {
            resMap.put("net_status", "0");
        }
        return Common.toJSON(resMap);
    }

    /**
     * 获取主页 App 版本号
     */
    @JavascriptInterface
    public int getQCastHomepageVersion() {
        int versionCode;
        PackageInfo packageInfo;
        PackageManager packageManager = mContext.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Since API 28 the version code is a long, and the cast keeps only its low 32
                // bits; a missing package gives -1.
                versionCode = (int) packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionCode = -1;
        }

        return versionCode;
    }



    /**
     * 通过 key 获取系统属性
     */
    @JavascriptInterface
    public String getSystemProperty(String key) {
        return SystemInfo.getSystemProperty(key);
    }

    /**
     * 获取无线 mac 地址
     */
    @JavascriptInterface
    public String getWifiMac() {
        return Mac.getWifiMac(mContext);
    }

    /**
     * 获取有线 mac 地址
     */
    @JavascriptInterface
    public String getWireMac() {
        return Mac.getWireMac(mContext);
    }

    @JavascriptInterface
    public void indicateHomePageLoadDone() {
        Log.d(TAG, "indicateHomePageLoadDone");
        // Same effect as notifyPageLoadDone, which only tells the page status listener when one
        // was supplied.
        notifyPageLoadDone();
    }

    /**
     * 安装应用
     */
    @JavascriptInterface
    public void install(String filePath, String packageName) {
        Log.e(TAG, "开始执行安装:" + filePath);


        // The pending fields are set before the existence check, so if the APK is missing they
        // stay set and the next onResume reports installfail.
        mCurrentInstallPackageName = packageName;
        mCurrentInstallPath = filePath;

        File apkFile = new File(filePath + ".apk");
        if (!apkFile.exists()) { //先判断文件是否存在
            return;
        }

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { //N 起经 fileProvider 授权读取，只有 file:// 安装才需其他应用可读
                DiskIOUtils.chmod(apkFile, 0644);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets startActivity work even when mContext is not an Activity.
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.w(TAG, "版本大于 N ，开始使用 fileProvider 进行安装");
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // From API 24 the APK is shared as a content URI through a FileProvider whose
            // authority is "qcode." + package name + ".fileprovider", and read access is granted
            // by the flag added above.
            Uri contentUri = FileProvider.getUriForFile(
                    mContext, "qcode." + mContext.getPackageName() + ".fileprovider", apkFile);
            installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            Log.w(TAG, "正常进行安装");
            installIntent.setDataAndType(Uri.fromFile(apkFile),
                    "application/vnd.android.package-archive");
        }

        mContext.startActivity(installIntent);
    }

    // 是否为独立应用商店
    @JavascriptInterface
    public boolean isStandaloneAppStore() {
        return true;
    }

    /**
     * 检查是否是应用商店测试模式
     * @return 1：测试模式，0：非测试模式
     */
    @JavascriptInterface
    public int isAppStoreTestMode() {
        File checkFile = new File("data/local/tmp/qcastappstoretest.txt");
        // Returns 1 when the flag file exists and 0 otherwise.
        return checkFile.exists() ? 1 : 0;
    }

    @JavascriptInterface
    public int isInTouchMode() {
        // A missing JsView counts as not in touch mode and returns 0.
        if (mJsView != null && mJsView.isInTouchMode()) {
            return 1;
        }

        return 0;
    }

    public void netStateChange(boolean isNetConnected) {
        if (isNetConnected) {
            Log.i("net", "有网络");
            // Listeners are called only on a change of state, each as name(1) or name(0).
            if (mNetworkStatus != 1) {
                mNetworkStatus = 1;
                //通知js
                if (mNetStateCallback != null) {
                    for (int i = 0; i < mNetStateCallback.size(); i++) {
                        String cmd = mNetStateCallback.get(i) + "(" + mNetworkStatus + ")";
                        mJsView.evaluateJavascript(cmd);
                    }
                }
            }
        } else {
            Log.i("net", "无网络");
            if (mNetworkStatus != 0) {
                mNetworkStatus = 0;
                // A toast is shown only on the transition to disconnected, not on repeated
                // disconnected reports.
                Toast.makeText(mContext, R.string.jsv_net_disconnect, Toast.LENGTH_LONG).show();
                //通知js
                if (mNetStateCallback != null) {
                    for (int i = 0; i < mNetStateCallback.size(); i++) {
                        String cmd = mNetStateCallback.get(i) + "(" + mNetworkStatus + ")";
                        mJsView.evaluateJavascript(cmd);
                    }
                }
            }
        }
    }

    @JavascriptInterface
    public void notifyPageLoadDone() {
        Log.d(TAG, "notifyPageLoadDone");
        if (mPageStatusListener != null) {
            mPageStatusListener.notifyPageLoaded();
        }
    }

    @JavascriptInterface
    public void registerNetStateListener(String callback) {
        // A callback that is already registered is ignored, so each name is called at most once
        // per event.
        for (int i = 0; i < mNetStateCallback.size(); i++) {
            if (mNetStateCallback.get(i).equals(callback)) {
                return;
            }
        }
        mNetStateCallback.add(callback);
    }

    @JavascriptInterface
    public void registerStateListener(String callback) {
        for (int i = 0; i < mStateCallback.size(); i++) {
            if (mStateCallback.get(i).equals(callback)) {
                return;
            }
        }
        mStateCallback.add(callback);
    }

    @JavascriptInterface
    public void reportJSUserLog2(String s) {
        Log.i(TAG, "Log:" + s);
    }

    /**
     * 设置通知 JS 安装和卸载结果的回调
     */
    @JavascriptInterface
    public void setAppInstallingMsgListener(String callback) {
        installUninstallCallback = callback;
    }

    @JavascriptInterface
    public void startNativeApp(String json) {
        // A null intent means the JSON could not be turned into a launch intent, and the call does
        // nothing.
        Intent intent = Common.makeQCASTIntent(mContext, json);
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void startUrlInNewTab(String url, String jsvConfigJson) {
        MiniAppParams jsvConfig = new MiniAppParams();
        JSONObject config = Common.parseObject(jsvConfigJson);
        if (config != null) {
            // Missing or unparsable config JSON leaves the default MiniAppParams in place.
            MiniAppParams.parseJsvConfig(jsvConfig, config);
        }
        // The given url overrides both base and page URL, even if the config supplied its own.
        jsvConfig.setBaseUrl(url);
        jsvConfig.setUrl(url);
        boolean result = false;
        if (mJsViewItem.getJsViewController() != null) {
            result = mJsViewItem.getJsViewController().openMiniAppInNewTab(jsvConfig);
        }
        // A missing controller counts as failure; failure is only logged and is not returned to
        // the page.
        if (!result) {
            Log.d(TAG, "startUrlInNewTab:" + result);
        }
    }

    @JavascriptInterface
    public void unRegisterNetStateListener(String callback) {
        for (int i=0; i<mNetStateCallback.size(); i++){
            if (mNetStateCallback.get(i).equals(callback)) {
                // Breaking after the first match is enough, because registration never adds a
                // duplicate name.
                mNetStateCallback.remove(i);
                break;
            }
        }
    }

    @JavascriptInterface
    public void unRegisterStateListener(String callback) {
        for (int i=0; i<mStateCallback.size(); i++) {
            if (mStateCallback.get(i).equals(callback)) {
                mStateCallback.remove(i);
                break;
            }
        }
    }

    /**
     * 卸载应用
     */
    @JavascriptInterface
    public void uninstall(String packageName) {
        // Builds package:<name>, the URI form ACTION_DELETE expects for the package to uninstall.
        Uri packageUri = Uri.fromParts("package", packageName, null);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(uninstallIntent);
    }

    @JavascriptInterface
    public void passthroughCatchedKeyCode(int catchedKeyCode, int jsviewStatus) {

    }

    @JavascriptInterface
    public void parseVideoQcast(String media_url, boolean can_skip, String request_id, String impressions) {

    }

    public void onStart() {
        Log.d(TAG, "start");
        if (mJsView != null && mStateCallback != null) {
            for (int i = 0; i < mStateCallback.size(); i++) {
                // Each state listener is called with the event name as a quoted string, e.g.
                // cb('onStart').
                String cmd = mStateCallback.get(i) + "('onStart')";
                mJsView.evaluateJavascript(cmd);
            }
        }
    }

    public void onStop() {
        Log.d(TAG, "stop");
        if (mJsView != null && mStateCallback != null) {
            for (int i = 0; i < mStateCallback.size(); i++) {
                String cmd = mStateCallback.get(i) + "('onStop')";
                mJsView.evaluateJavascript(cmd);
            }
        }
    }

    public void onPause() {
        Log.d(TAG, "pause");
        if (mJsView != null && mStateCallback != null) {
            for (int i = 0; i < mStateCallback.size(); i++) {
                String cmd = mStateCallback.get(i) + "('onPause')";
                mJsView.evaluateJavascript(cmd);
            }
        }
    }

    public void onResume() {
        Log.d(TAG, "resume");
        if(mJsView == null){
            return;
        }

        // 安装流程未返回结果即回到前台，视为取消安装
        if (mCurrentInstallPackageName != null && mCurrentInstallPath != null) {
            Log.d(TAG,"取消安装");
            HashMap<String, Object> nativeMsg = new HashMap<>();
            nativeMsg.put("error_msg", "failed");
            nativeMsg.put("action", "installfail");
            nativeMsg.put("file_path", mCurrentInstallPath);
            nativeMsg.put("packageName", mCurrentInstallPackageName);
            if (installUninstallCallback != null) {
                String cmd = installUninstallCallback + "('" + Common.toJSON(nativeMsg) + "')";
                Log.d(TAG, cmd);
                mJsView.evaluateJavascript(cmd);
            }
            // The pending fields are cleared even with no callback set, so the same cancelled
            // install is not reported again on a later resume.
            mCurrentInstallPackageName = null;
            mCurrentInstallPath = null;
        }

        if (mStateCallback != null) {
            for (int i = 0; i < mStateCallback.size(); i++) {
                String cmd = mStateCallback.get(i) + "('onResume')";
                mJsView.evaluateJavascript(cmd);
            }
        }
    }

    public void onDestroy() {
        // Pairs with the registration in the constructor; this must be called once, because
        // unregistering a receiver that is not registered throws.
        mContext.unregisterReceiver(mPackageReceiver);
    }
}
