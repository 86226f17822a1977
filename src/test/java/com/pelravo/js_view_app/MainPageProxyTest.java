/*
 * Drives MainActivity with intents and checks how it loads mini-apps: url and scheme resolution,
 * the startup screen, waiting for the network, new intents, core version mismatch, launch modes
 * and the warm-up pool. One LocalServer per class serves small scripts and an appid directory.
 * Before each test, setUp makes a Recorder the observer, lifecycle callback and handler of the
 * JSViewApp singleton, so tests assert on the ordered events list. waitFor idles the main looper
 * until a condition holds or 10 seconds pass, and top() uses it to wait for a top app with an
 * exact url.
 */
package com.pelravo.js_view_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.view.JSViewItem;
import com.pelravo.js_view_app.view.JSViewParent;
import com.solvetra.jsview.JsView;
import com.solvetra.jsview.common_tools.NetConnectionHelper;
import com.solvetra.jsview.core.JsViewCore;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import local_server.LocalServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The mini-app container, run from MainActivity with intents. */
@RunWith(RobolectricTestRunner.class)
public class MainPageProxyTest {
    static LocalServer server;
    static String U;
    final List<String> events = new ArrayList<>();

    /** Records observer and lifecycle events as "name:url". */
    class Recorder implements MiniAppObserver, MiniAppLifecycleCallback, JSViewApp.JSViewAppHandler {
        void add(String what, MiniApp app) {
            events.add(what + ":" + (app == null || app.getParams() == null ? null : app.getParams().getUrl()));
        }
        public void onMiniAppLoadFail(MiniApp m, int e) { add("fail" + e, m); }
        public void onMiniAppLoadSuccess(MiniApp m) { add("success", m); }
        public void onMiniAppStartLoad(MiniApp m) { add("startLoad", m); }
        /**
         * Progress is not recorded, so the expected lists hold only state changes.
         */
        public void onMiniAppLoadProgress(MiniApp m, int p) { }
        public void onAppCreate(MiniApp m) { add("create", m); }
        public void onAppRelease(MiniApp m) { add("release", m); }
        public void onAppStart(MiniApp m) { add("start", m); }
        public void onAppStop(MiniApp m) { add("stop", m); }
        public boolean onJSViewLoadFail(MiniApp m, int e) { return false; }
        /**
         * Records the core version and the app's range; returning true lets the mismatch test see
         * the app released while the activity keeps running.
         */
        public boolean onJSViewCoreMismatch(String core, MiniAppParams p) {
            events.add("mismatch:" + core + ":" + p.getCoreVersionRange());
            return true;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        File root = Files.createTempDirectory("dir").toFile();
        new File(root, "appid").mkdirs();
        server = new LocalServer(0, root);
        U = server.base() + "/";
        // Each name becomes name.js with "//" as content.
        for (String f : "app engine good c h d d2 e n single other warm warm8".split(" ")) {
            Files.writeString(new File(root, f + ".js").toPath(), "//");
        }
        Files.writeString(new File(root, "appid/good").toPath(),
                "{\"url\":\"" + server.base() + "/good.js\",\"appName\":\"good\"}");
        System.setProperty("jsview.appid.server", server.base() + "/appid/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Robolectric keeps statics between tests: let every test request the core again
        JsView.sRequestSdkStatus = JsView.REQUEST_SDK_STATUS_IDLE;
        Recorder r = new Recorder();
        // The singleton outlives tests, so each test points it at a Recorder that fills its own
        // events list.
        JSViewApp.getInstance().mMiniAppObserver = r;
        JSViewApp.getInstance().mMiniAppLifecycleCallback = r;
        JSViewApp.getInstance().mJSViewAppHandler = r;
    }

    static Intent url(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("URL", url);
    }

    static Intent view(String data) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(data), RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    public static boolean waitFor(BooleanSupplier cond) {
        // Returns false after 10 seconds instead of throwing, so callers assert on the result.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static JSViewParent parent(MainActivity a) {
        return a.mMainPage.mJSViewParent;
    }

    static JsViewCore core(JSViewItem item) {
        // Returns the first JsViewCore child and fails the test if there is none.
        for (int i = 0; i < item.getJsView().getChildCount(); i++) {
            if (item.getJsView().getChildAt(i) instanceof JsViewCore) return (JsViewCore) item.getJsView().getChildAt(i);
        }
        throw new AssertionError("no core view");
    }

    /** waits for a top app whose JsView loads the given url */
    static JSViewItem top(MainActivity a, String url) {
        // The url must match in full, including the sub url and the query made from PARAM.
        assertTrue("top app " + url, waitFor(() -> parent(a).getTopJSView() != null
                && url.equals(parent(a).getTopJSView().getJsView().getAppUrl())));
        return parent(a).getTopJSView();
    }

    @Test
    public void urlLoadsWithEngineSubUrlAndParamAndStartupUntilLoaded() {
        // The sub url "#home" follows the url. PARAM's engineUrl sets the engine, and its other
        // key k becomes "?k=v", so the app loads "app.js#home?k=v".
        Intent i = url(U + "app.js").putExtra("SUBURL", "#home")
                .putExtra("PARAM", "{\"engineUrl\":\"" + U + "engine.js\",\"k\":\"v\"}");
        JSViewCoreManager.CoreLoadingStateListener core = new JSViewCoreManager.CoreLoadingStateListener() {
            public void onCoreFail(String msg) { events.add("coreFail"); }
            public void onCoreStartLoad() { events.add("coreStart"); }
            public void onCoreReady(int version) { events.add("coreReady"); }
            public void onProgress(int total, int downloaded, int speed, int progress, String msg) { }
        };
        // Registered before start, so coreStart and coreReady land between create and startLoad.
        JSViewCoreManager.getInstance().registerCoreLoadingStateListener(core);
        MainActivity a = start(i);
        JSViewItem item = top(a, U + "app.js#home?k=v");
        JSViewCoreManager.getInstance().unregisterCoreLoadingStateListener(core);
        assertEquals(U + "engine.js", item.getJsView().getEngineUrl());
        assertTrue(JSViewCoreManager.getInstance().isCoreReady());
        // The startup screen stays up after loading until the page reports it has loaded.
        assertTrue(a.mMainPage.mDefaultStartupRenderer.isShowing());
        // the page reports it has loaded, as its JS does
        ((jContentShellJBridge) core(item).interfaces.get("jContentShellJBridge")).notifyPageLoadDone();
        waitFor(() -> !a.mMainPage.mDefaultStartupRenderer.isShowing());
        assertFalse(a.mMainPage.mDefaultStartupRenderer.isShowing());
        String u = U + "app.js#home?k=v";
        assertEquals(List.of("create:" + u, "coreStart", "coreReady", "startLoad:" + u, "start:" + u, "success:" + u), events);
        assertEquals(MiniApp.STATE_LOADED, item.getMiniApp().getState());
    }

    @Test
    public void schemesResolveAndUnknownAppIdShowsRetryAndQuit() {
        // jsvappid fetches its JSON from the appid directory. "jsv" plus an http url loads that
        // url, and jsvconfig carries the encoded JSON.
        top(start(view("jsvappid://good")), server.base() + "/good.js");
        top(start(view("jsv" + U + "h.js")), U + "h.js");
        top(start(view("jsvconfig://" + Uri.encode("{\"url\":\"" + U + "c.js\"}"))), U + "c.js");

        MainActivity a = start(view("jsvappid://missing"));
        assertTrue(waitFor(() -> a.mMainPage.mDialog != null && a.mMainPage.mDialog.isShowing()));
        // The left button fetches the id again, and the server then has two GETs for it; the right
        // button quits.
        a.mMainPage.mDialog.mLeftBtn.performClick(); // retry
        assertTrue(waitFor(() -> a.mMainPage.mDialog != null && a.mMainPage.mDialog.isShowing()));
        assertEquals(2, server.requests.stream().filter(r -> r.equals("GET /appid/missing")).count());
        assertNull(parent(a).getTopJSView());
        a.mMainPage.mDialog.mRightBtn.performClick(); // quit
        assertTrue(a.isFinishing());
    }

    @Test
    public void noNetworkShowsToastThenLoadsOnceConnected() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // With no active network, the page shows the disconnect toast and adds no app during 3
        // seconds of looper time.
        shadowOf(cm).setActiveNetworkInfo(null);
        NetConnectionHelper.sContext = null; // static: else it keeps the previous test's application
        NetConnectionHelper.sReceiver = null;
        MainActivity a = start(url(U + "n.js"));
        assertEquals(a.getString(R.string.jsv_net_disconnect), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, parent(a).getChildCount());
        // one destroyed while offline loads nothing once connected
        Robolectric.buildActivity(MainActivity.class, url(U + "gone.js")).setup().pause().stop().destroy();
        shadowOf(cm).setActiveNetworkInfo(net);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        top(a, U + "n.js");
        assertFalse(events.contains("create:" + U + "gone.js"));
        // The handler is gone once the page has loaded.
        assertNull(a.mMainPage.timeUpdateHandler);
    }

    @Test
    public void newIntentSendsMessageForSameUrlAndLoadsAnother() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                url(U + "d.js").putExtra("SUBURL", "#s")).setup();
        JSViewItem first = top(c.get(), U + "d.js#s");
        // The same url and sub url with a MESSAGE keep the existing item and emit a MiniAppMessage
        // event carrying {"data":"hello"}.
        c.newIntent(url(U + "d.js").putExtra("SUBURL", "#s").putExtra("MESSAGE", "hello"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, parent(c.get()).getTopJSView());
        assertTrue(core(first).calls.contains("emitEvent MiniAppMessage {\"data\":\"hello\"} java"));
        // A different url replaces the app, so one child remains.
        c.newIntent(url(U + "d2.js"));
        top(c.get(), U + "d2.js");
        assertEquals(1, parent(c.get()).getChildCount());
    }

    @Test
    public void coreOutsideAppRangeFailsWithMinus4AndMismatchHandled() {
        // The range "999999999-" needs a core at least that new, so the app is created, reported
        // as a mismatch, then released; no app remains and the activity keeps running.
        MainActivity a = start(url(U + "e.js").putExtra("PARAM", "{\"coreVersionRange\":\"999999999-\"}"));
        assertTrue(waitFor(() -> events.contains("release:" + U + "e.js")));
        String core = JSViewCoreManager.getInstance().getCoreVersion();
        assertEquals(List.of("create:" + U + "e.js", "mismatch:" + core + ":999999999-", "release:" + U + "e.js"), events);
        assertEquals(0, parent(a).getChildCount());
        assertFalse(a.isFinishing());
    }

    static MiniAppParams params(String url, String name, int launchMode) {
        MiniAppParams p = new MiniAppParams();
        p.setUrl(url);
        p.appName = name;
        p.launchMode = launchMode;
        return p;
    }

    @Test
    public void launchModeSingletonBringsAppForwardAndWarmUpLoadsAndRemoves() {
        MainActivity a = start(url(U + "h.js"));
        JSViewParent p = parent(a);
        top(a, U + "h.js");
        p.loadParams(params(U + "single.js", "single", 1));
        JSViewItem single = top(a, U + "single.js");
        p.loadParams(params(U + "other.js", null, 0));
        JSViewItem other = top(a, U + "other.js");
        // An app below the top is hidden with GONE.
        assertEquals(View.GONE, single.getVisibility());
        MiniAppParams again = params(U + "single.js?again", "single", 1);
        again.setKey("k2");
        // The same name with launch mode 1 brings the existing item forward instead of adding a
        // fourth one. Its params take the new key, and onNewIntent carries the new url, with "/"
        // escaped as "\/" in the JSON.
        p.loadParams(again);
        assertSame(single, p.getTopJSView());
        assertEquals(3, p.getChildCount());
        assertEquals(View.VISIBLE, single.getVisibility());
        assertEquals(View.GONE, other.getVisibility());
        assertEquals("k2", single.getMiniApp().getParams().getKey());
        assertTrue(core(single).calls.toString().contains("emitEvent onNewIntent {\"url\":\"" + U.replace("/", "\\/") + "single.js?again\"}"));

        p.warmUpMiniApp(7, params(U + "warm.js", null, 0));
        // A warmed item is built but not attached, so its parent is null until warmLoadMiniApp(7,
        // null) puts it on top.
        assertTrue(waitFor(() -> p.mWarmUpPool.get(7) != null && p.mWarmUpPool.get(7).getJSViewItem() != null));
        JSViewItem warmed = p.mWarmUpPool.get(7).getJSViewItem();
        assertNull(warmed.getParent());
        p.warmLoadMiniApp(7, null);
        assertSame(warmed, p.getTopJSView());
        assertEquals(U + "warm.js", warmed.getJsView().getAppUrl());

        // a warm-up whose url fails to resolve: launching it with a url loads that url normally
        p.warmUpMiniApp(9, params("jsvconfig://bad", null, 0));
        assertTrue(waitFor(() -> p.mWarmUpPool.get(9).isWarmUpFail()));
        p.warmLoadMiniApp(9, params(U + "other.js?w", null, 0));
        top(a, U + "other.js?w");

        p.warmUpMiniApp(8, params(U + "warm8.js", null, 0));
        assertTrue(waitFor(() -> p.mWarmUpPool.get(8) != null && p.mWarmUpPool.get(8).getJSViewItem() != null));
        // Removing a warmed slot empties it and releases its app.
        p.removeWarmed(8);
        assertNull(p.mWarmUpPool.get(8));
        assertTrue(events.contains("release:" + U + "warm8.js"));
    }
}
