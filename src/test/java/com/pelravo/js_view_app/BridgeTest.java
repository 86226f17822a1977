/*
 * Tests the jContentShellJBridge object that a page's script calls. It is taken from the
 * JsViewCore of the top mini-app once MainActivity has loaded a.js from a LocalServer. The tests
 * call bridge methods directly, then read core.calls, the record of calls on the core, through
 * js() and msgs() to see what reached the page. Wifi, system properties, network, installed
 * packages and traffic counters are set through Robolectric shadows before the bridge is queried.
 * Activity lifecycle steps are driven through the ActivityController to play the user leaving and
 * returning.
 */
package com.pelravo.js_view_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.pelravo.js_view_app.view.JSViewItem;
import com.solvetra.jsview.common_tools.NetConnectionHelper;
import com.solvetra.jsview.core.JsViewCore;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import local_server.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

/** The page's JS calls jContentShellJBridge of a mini-app started from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    LocalServer server;
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> c;
    JSViewItem item;
    JsViewCore core;
    jContentShellJBridge js;

    @Before
    public void start() throws Exception {
        File root = Files.createTempDirectory("apps").toFile();
        Files.writeString(new File(root, "a.js").toPath(), "//a");
        server = new LocalServer(0, root);
        NetConnectionHelper.sContext = null; // static: else it keeps the previous test's application
        NetConnectionHelper.sReceiver = null;
        c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("URL", server.base() + "/a.js")).setup();
        // Loading crosses background threads, so the main looper is idled between 20 ms sleeps,
        // for up to about 10 seconds.
        for (int i = 0; i < 500 && c.get().mMainPage.mJSViewParent.getTopJSView() == null; i++) {
            idle();
            Thread.sleep(20);
        }
        item = c.get().mMainPage.mJSViewParent.getTopJSView();
        // The core is taken as the JsView's first child; its interfaces map yields the object
        // registered under the name the page's script uses.
        core = (JsViewCore) item.getJsView().getChildAt(0);
        js = (jContentShellJBridge) core.interfaces.get("jContentShellJBridge");
    }

    @After
    public void stop() {
        server.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** scripts the bridge ran in the page, from position from on */
    List<String> js(int from) {
        List<String> l = core.calls.subList(from, core.calls.size());
        // Keeps only scripts run in the page and drops other recorded calls, such as emitEvent
        // entries.
        l.removeIf(s -> !s.startsWith("evaluateJavascript "));
        return l;
    }

    /** the install/uninstall messages the page's listener onMsg got, from position from on */
    List<JSONObject> msgs(int from) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (String s : js(from)) {
            // An entry reads like evaluateJavascript onMsg('{...}'); the regex strips that prefix
            // and the closing "')" and leaves the JSON. Calls to other functions are skipped.
            if (s.contains("onMsg(")) l.add(new JSONObject(s.replaceAll("^evaluateJavascript onMsg\\('|'\\)$", "")));
        }
        return l;
    }

    void setNet(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected means one ethernet network, and disconnected means no active network at all.
        // The broadcast tells registered receivers about the change, and idle() delivers it.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void deviceQueriesAnswerFromDevice() throws Exception {
        ShadowSystemProperties.override("ro.serialno", "SN42");
        ShadowSystemProperties.override("persist.test.key", "v1");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("AA:BB:CC:00:11:22");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The wifi mac comes back lower-cased.
        assertEquals("aa:bb:cc:00:11:22", js.getWifiMac());
        // The expected getMac is the wired mac when there is one, else the wifi mac.
        String mac = js.getWireMac().isEmpty() ? "aa:bb:cc:00:11:22" : js.getWireMac();
        assertEquals(mac, js.getMac());
        // The expected UUID is the MD5 of a fixed prefix, the mac and the serial, as 32 hex
        // digits; %032x keeps the leading zeros that BigInteger.toString would drop.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("ExampleLauncher" + mac + "SN42").getBytes("UTF-8"));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), js.getDeviceUUID());

        JSONObject dev = new JSONObject(js.getDeviceInfo());
        assertEquals(Build.MODEL, dev.get("MODEL"));
        assertEquals(35, dev.getInt("SDK_INT"));
        JSONObject info = new JSONObject(js.getAppInfo());
        assertEquals(app.getPackageName(), info.get("PackageName"));
        assertEquals(js.getQCastHomepageVersion(), info.getInt("VersionCode"));
        assertEquals(1, info.getInt("Vendor"));
        assertEquals("", info.get("mac"));
        assertEquals("v1", js.getSystemProperty("persist.test.key"));
        // An unset property gives "", not null.
        assertEquals("", js.getSystemProperty("persist.none"));
        // This is the default name while the package has no ProductName metadata. Once the package
        // is reinstalled with metadata below, the name and Vendor come from ProductName and
        // MarketCode, and Vendor changes from 1 to 7.
        assertEquals("应用商店", js.getAppName());
        assertEquals("", js.getAppStorePlatform());
        PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        self.applicationInfo.metaData = new Bundle();
        self.applicationInfo.metaData.putString("ProductName", "TV Store");
        self.applicationInfo.metaData.putInt("MarketCode", 7);
        shadowOf(app.getPackageManager()).installPackage(self);
        assertEquals("TV Store", js.getAppName());
        assertEquals(7, new JSONObject(js.getAppInfo()).getInt("Vendor"));
        assertEquals(0, js.isAppStoreTestMode());
        assertEquals("yes", new JSONObject(js.getAppConfigJSON()).get("seed"));

        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.versionName = "2.1";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        other.activities = new ActivityInfo[]{new ActivityInfo()};
        other.activities[0].name = "com.example.other.Main";
        other.activities[0].packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        // Each entry is compared as an exact JSON string, so key order and value types matter:
        // isSystemApp follows FLAG_SYSTEM and hasActivity follows the activities array.
        JSONArray apps = new JSONArray(js.getInstalledApps("{}"));
        String found = null;
        for (int i = 0; i < apps.length(); i++) {
            if (other.packageName.equals(apps.getJSONObject(i).get("packageName"))) found = apps.getJSONObject(i).toString();
        }
        assertEquals("{\"packageName\":\"com.example.other\",\"versionName\":\"2.1\",\"versionCode\":0,"
                + "\"isSystemApp\":true,\"hasActivity\":true}", found);

        // Robolectric starts with a connected active network, so the status is "1" until
        // setNet(false).
        assertEquals("1", new JSONObject(js.getNetworkTypeStatusImmediate()).get("net_status"));
        setNet(false);
        assertEquals("0", new JSONObject(js.getNetworkTypeStatusImmediate()).get("net_status"));

        // The first call records a baseline of 1000 bytes. Then 40 960 more bytes over 2 seconds
        // of looper time gives 20 480 bytes per second, reported as "20".
        ShadowTrafficStats.setTotalRxBytes(1000);
        js.getNetSpeedValue();
        ShadowTrafficStats.setTotalRxBytes(1000 + 2 * 20 * 1024);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("20", js.getNetSpeedValue());
    }

    @Test
    public void installUninstallAndUnfinishedInstall() throws Exception {
        File apk = new File(app.getCacheDir(), "game.apk");
        Files.writeString(apk.toPath(), "APK");
        // The apk is left readable by its owner only, and the checks after install show others
        // still get neither read nor write access.
        apk.setReadable(false, false);
        apk.setReadable(true, true);
        // The bridge is given the path without ".apk"; the apk it opens is that path plus ".apk",
        // and the missing-file case at the end starts nothing.
        String path = apk.getPath().replace(".apk", "");
        js.setAppInstallingMsgListener("onMsg");
        js.install(path, "com.example.game");
        // the installer reads it through the content uri: others may neither read nor write it
        assertFalse(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_READ));
        assertFalse(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        // The installer is started with a content uri from the file provider, a read grant and
        // NEW_TASK.
        Intent view = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals("qcode.com.pelravo.js_view_app.fileprovider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // left open: closing a provider's stream under Robolectric needs java.io opened to reflection
        assertEquals("APK", new String(app.getContentResolver().openInputStream(view.getData()).readAllBytes()));

        // the system installs it: the page hears install, the apk is deleted, the return adds nothing
        int n = core.calls.size();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        idle();
        // Pausing with focus lost, then resuming with focus back, is how the return from the
        // installer is played.
        c.pause().windowFocusChanged(false).resume().windowFocusChanged(true);
        idle();
        List<JSONObject> done = msgs(n);
        assertEquals(1, done.size());
        assertEquals("install", done.get(0).get("action"));
        assertEquals("com.example.game", done.get(0).get("packageName"));
        assertFalse(apk.exists());

        // the installer returns without a result: the page hears installfail, once
        Files.writeString(apk.toPath(), "APK");
        js.install(path, "com.example.game");
        assertEquals(Intent.ACTION_VIEW, shadowOf(c.get()).getNextStartedActivity().getAction());
        n = core.calls.size();
        c.pause().windowFocusChanged(false).resume().windowFocusChanged(true);
        idle();
        // A second return must not repeat the installfail message.
        c.pause().windowFocusChanged(false).resume().windowFocusChanged(true);
        idle();
        List<JSONObject> fail = msgs(n);
        assertEquals(1, fail.size());
        assertEquals("installfail", fail.get(0).get("action"));
        // file_path is the path as the page gave it, without ".apk".
        assertEquals(path, fail.get(0).get("file_path"));
        assertEquals("com.example.game", fail.get(0).get("packageName"));

        js.uninstall("com.example.game");
        Intent del = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, del.getAction());
        assertEquals("package:com.example.game", del.getDataString());
        n = core.calls.size();
        // The removal broadcast carries the same package uri the delete intent used.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, del.getData()));
        idle();
        JSONObject removed = msgs(n).get(0);
        assertEquals("uninstall", removed.get("action"));
        assertEquals("com.example.game", removed.get("packageName"));

        js.install(path + "-missing", "com.example.none");
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void netAndStateListeners() {
        js.registerNetStateListener("n1");
        // Registering n1 twice still yields one n1 call per change. The second setNet(false) adds
        // no calls, so listeners hear only real changes.
        js.registerNetStateListener("n1");
        js.registerNetStateListener("n2");
        int n = core.calls.size();
        setNet(false);
        setNet(false);
        assertEquals(List.of("evaluateJavascript n1(0)", "evaluateJavascript n2(0)"), js(n));
        assertEquals(app.getString(R.string.jsv_net_disconnect), ShadowToast.getTextOfLatestToast());
        js.unRegisterNetStateListener("n2");
        n = core.calls.size();
        setNet(true);
        // After n2 is unregistered, only n1 hears the reconnection.
        assertEquals(List.of("evaluateJavascript n1(1)"), js(n));

        js.registerStateListener("st");
        n = core.calls.size();
        View decor = c.get().getWindow().getDecorView();
        c.pause().windowFocusChanged(false).stop();
        decor.dispatchWindowVisibilityChanged(View.GONE); // the platform hides the window on stop, Robolectric does not
        decor.dispatchWindowVisibilityChanged(View.VISIBLE);
        c.restart().start().resume().windowFocusChanged(true);
        idle();
        // The expected sequence has no entries for the restart or the focus changes.
        assertEquals(List.of("evaluateJavascript st('onPause')", "evaluateJavascript st('onStop')",
                "evaluateJavascript st('onStart')", "evaluateJavascript st('onResume')"), js(n));
    }

    @Test
    public void pageControlsItsMiniApp() {
        js.indicateHomePageLoadDone();
        // The state change is posted to the main thread, so it is visible only after idling.
        idle();
        assertEquals(MiniApp.STATE_LOADED, item.getMiniApp().getState());

        js.startUrlInNewTab(server.base() + "/b.js", "{}");
        Intent tab = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(SubPageActivity1.class.getName(), tab.getComponent().getClassName());
        // The new tab opens SubPageActivity1 with the url as its URL extra.
        assertEquals(server.base() + "/b.js", tab.getStringExtra("URL"));

        js.startNativeApp("{\"action\":\"android.settings.SETTINGS\",\"params\":{\"from\":\"store\"}}");
        Intent nat = shadowOf(c.get()).getNextStartedActivity();
        // The JSON's action becomes the intent action, each params entry a string extra, and
        // NEW_TASK is set.
        assertEquals("android.settings.SETTINGS", nat.getAction());
        assertEquals("store", nat.getStringExtra("from"));
        assertTrue((nat.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Without an action, nothing is started.
        js.startNativeApp("{}");
        assertNull(shadowOf(c.get()).getNextStartedActivity());

        js.backToHomepage();
        idle();
        // Going back to the homepage finishes the activity.
        assertTrue(c.get().isFinishing());
    }
}
