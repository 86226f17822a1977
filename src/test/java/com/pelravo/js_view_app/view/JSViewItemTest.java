/*
 * Drives the mini-app container through MainActivity intents under Robolectric, serving two script
 * files from a local server started once per class. Each test starts the activity with a URL
 * extra, installs an observer that records load success and failure as strings in events, and
 * waits until the top JSView item carries the requested URL. The tests then cover stacking and
 * closing apps, back-key rules, debug keys and load timeouts. They check item visibility, whether
 * the activity is finishing and the calls recorded by each item's core.
 */
package com.pelravo.js_view_app.view;

import static org.junit.Assert.*;
import static com.pelravo.js_view_app.MainPageProxyTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import app.plugin.PluginBridge;

import com.pelravo.js_view_app.MainActivity;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.MiniAppObserver;
import com.pelravo.js_view_app.R;
import com.pelravo.js_view_app.SubPageActivity1;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.solvetra.jsview.core.JsViewCore;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import local_server.LocalServer;

import org.junit.AfterClass;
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
public class JSViewItemTest {
    /**
     * Shared by all tests; port 0 lets the server pick a free port, and base() supplies the
     * resulting address used by u.
     */
    static LocalServer server;
    /**
     * Holds strings such as "success:<url>" or "fail-1:<url>", where the number after fail is the
     * error code passed to the observer.
     */
    final List<String> events = new ArrayList<>();
    ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        File root = Files.createTempDirectory("apps").toFile();
        // Only a.js and b.js are written, so names such as tab.js or missing.js have no file
        // behind them.
        for (String f : new String[]{"a.js", "b.js"}) Files.writeString(new File(root, f).toPath(), "//" + f);
        server = new LocalServer(0, root);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static String u(String file) {
        return server.base() + "/" + file;
    }

    MainActivity start(String file, String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("URL", u(file));
        // Extras come as key/value pairs read two at a time; for example "DEBUG", "1" adds one
        // extra, and an odd count would index past the array.
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        controller = Robolectric.buildActivity(MainActivity.class, i).setup();
        MainActivity a = controller.get();
        // The observer is installed after setup, so only events raised from here on are recorded.
        a.mMainPage.setMiniAppObserver(new MiniAppObserver() {
            public void onMiniAppLoadFail(MiniApp m, int e) { events.add("fail" + e + ":" + m.getParams().getUrl()); }
            public void onMiniAppLoadSuccess(MiniApp m) { events.add("success:" + m.getParams().getUrl()); }
            public void onMiniAppStartLoad(MiniApp m) { }
            public void onMiniAppLoadProgress(MiniApp m, int p) { }
        });
        // Blocks until the first app is on top, so callers get an activity whose container already
        // holds it.
        top(a, file);
        return a;
    }

    static JSViewItem top(MainActivity a, String file) {
        JSViewParent p = a.mMainPage.mJSViewParent;
        // waitFor polls the condition, and the assertion names the file if the top item never
        // carries this URL.
        assertTrue("top app " + file, waitFor(() -> p.getTopJSView() != null
                && u(file).equals(p.getTopJSView().getJsView().getAppUrl())));
        return p.getTopJSView();
    }

    static MiniAppParams params(String file) {
        MiniAppParams p = new MiniAppParams();
        p.setUrl(u(file));
        return p;
    }

    static List<String> calls(JSViewItem item) {
        // The JsView's first child is cast to JsViewCore, whose calls list records each call it
        // received as a string.
        return ((JsViewCore) item.getJsView().getChildAt(0)).calls;
    }

    static boolean key(MainActivity a, int action, int code) {
        boolean handled = a.dispatchKeyEvent(new KeyEvent(action, code));
        // Idling the main looper runs any work the key event posted before the caller checks
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    static void idleFor(int seconds) {
        // Advances the main looper's clock, running delayed tasks due within that time, such as
        // hiding the tip or a load timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void newTabThenGoBackAndFinishPage() {
        MainActivity a = start("a.js");
        JSViewParent p = a.mMainPage.mJSViewParent;
        JSViewItem first = p.getTopJSView();
        first.mContentShellJBridge.registerStateListener("st");
        // the page's pause / resume reach the app's bridge
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertTrue(calls(first).containsAll(List.of("evaluateJavascript st('onPause')", "evaluateJavascript st('onResume')")));
        // the page's plug-in bridge answers through this app's JsView
        JsViewCore core = (JsViewCore) first.getJsView().getChildAt(0);
        PluginBridge plugins = (PluginBridge) core.interfaces.get("PluginBridge");
        // An unknown package with version -1 makes the listener cb receive a JSON string with
        // status 0 and error code -8.
        plugins.LoadPlugin("{\"packageName\":\"p.none\",\"version\":\"-1\",\"listener\":\"cb\"}");
        assertTrue(core.calls.contains("evaluateJavascript cb(\"{\\\"status\\\":0,\\\"error_code\\\":-8}\")"));
        plugins.LoadPlugin2("ev", "{\"packageName\":\"p.none\",\"version\":\"-1\"}");
        // The event variant emits to ev instead of calling a listener, and only the start of its
        // payload, type 2, is checked.
        assertTrue(core.calls.get(core.calls.size() - 1).startsWith("emitEvent ev {\"data\":\"{\\\"type\\\":2,"));
        // page JS opens an url in a new tab
        first.mContentShellJBridge.startUrlInNewTab(u("tab.js"), "{\"appName\":\"tab\"}");
        // Opening a tab starts SubPageActivity1 with URL and APPNAME extras, the latter taken from
        // appName in the JSON.
        Intent tab = shadowOf(a).getNextStartedActivity();
        assertEquals(SubPageActivity1.class.getName(), tab.getComponent().getClassName());
        assertEquals(u("tab.js"), tab.getStringExtra("URL"));
        assertEquals("tab", tab.getStringExtra("APPNAME"));

        // Loading a second app hides the first (GONE) and sends its state listener onStop.
        p.loadParams(params("b.js"));
        top(a, "b.js");
        assertEquals(View.GONE, first.getVisibility());
        assertTrue(calls(first).contains("evaluateJavascript st('onStop')"));
        // goBack closes the top app and brings the one below back
        a.mMainPage.mJSViewController.goBack();
        assertSame(first, p.getTopJSView());
        assertEquals(View.VISIBLE, first.getVisibility());
        assertTrue(calls(first).contains("evaluateJavascript st('onStart')"));
        assertFalse(a.isFinishing());
        // closing the last app finishes the page
        first.mContentShellJBridge.backToHomepage();
        shadowOf(Looper.getMainLooper()).idle();
        // Every item is removed from the container before the activity finishes.
        assertEquals(0, p.getChildCount());
        assertTrue(a.isFinishing());

        // A fresh activity checks finishPage on its own, without closing any app first.
        MainActivity b = start("a.js");
        b.mMainPage.mJSViewController.finishPage();
        assertTrue(b.isFinishing());
    }

    @Test
    public void backKeyRulesAndDebugKeys() {
        // startup screen shown: the first BACK shows the tip for 3 s, a BACK while it shows quits
        MainActivity a = start("a.js");
        View tip = a.findViewById(R.id.back);
        assertTrue(key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, tip.getVisibility());
        assertTrue(key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, tip.getVisibility());
        // The tip is expected to hide again once three seconds have passed.
        idleFor(3);
        assertEquals(View.GONE, tip.getVisibility());
        // With the tip hidden, this BACK only shows it again; the next BACK, while it shows, quits
        // and empties the container.
        key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertFalse(a.isFinishing());
        key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertEquals(0, a.mMainPage.mJSViewParent.getChildCount());
        assertTrue(a.isFinishing());

        // still loading without the startup screen: BACK is swallowed
        MainActivity b = start("a.js", "DEBUG", "1");
        JSViewItem item = b.mMainPage.mJSViewParent.getTopJSView();
        // With the startup screen hidden while the app still loads, BACK is swallowed on both DOWN
        // and UP.
        b.mMainPage.mDefaultStartupRenderer.hideStartup();
        assertTrue(key(b, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(key(b, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(b.isFinishing());
        // loaded: BACK goes to the app, JSViewParent swallows an unhandled DOWN
        item.mContentShellJBridge.notifyPageLoadDone();
        shadowOf(Looper.getMainLooper()).idle();
        // (the JsView has the focus, as on a TV, which is not in touch mode)
        item.getJsView().setFocusableInTouchMode(true);
        item.getJsView().requestFocus();
        assertTrue(key(b, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // UP returns false because the focused app view gets the key and leaves it unhandled,
        // while the DOWN was reported handled.
        assertFalse(key(b, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(b.isFinishing());

        // DEBUG=1: tips shown, MENU reloads the top app, INFO shows its url
        assertEquals(View.VISIBLE, b.findViewById(R.id.jsvTestTips).getVisibility());
        key(b, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
        assertTrue(calls(item).contains("reload"));
        key(b, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_INFO);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("url:" + u("a.js")));
        // Activity a was started without DEBUG, so its tips stay hidden.
        assertEquals(View.GONE, a.findViewById(R.id.jsvTestTips).getVisibility());
    }

    @Test
    public void appNotLoadedInItsTimeoutFails() {
        MainActivity a = start("a.js");
        JSViewParent p = a.mMainPage.mJSViewParent;
        JSViewItem item = p.getTopJSView();
        // With the default timeout, the app is still loading at 29 s with the startup screen
        // shown; one more second fails it with code -1 and hides the screen.
        idleFor(29);
        assertEquals(MiniApp.STATE_LOADING, item.getMiniApp().getState());
        assertTrue(a.mMainPage.mDefaultStartupRenderer.isShowing());
        idleFor(1);
        assertEquals(List.of("fail-1:" + u("a.js")), events);
        assertEquals(MiniApp.STATE_FAIL, item.getMiniApp().getState());
        assertFalse(a.mMainPage.mDefaultStartupRenderer.isShowing());
        // a late report does not turn the failed app into a loaded one
        item.mContentShellJBridge.notifyPageLoadDone();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MiniApp.STATE_FAIL, item.getMiniApp().getState());

        // the parent's timeout reaches new items; an app that reports in time does not fail
        events.clear();
        // The 5000 ms timeout set on the parent applies to items loaded after this call.
        p.setMiniAppTimeout(5000);
        p.loadParams(params("b.js"));
        top(a, "b.js").mContentShellJBridge.notifyPageLoadDone();
        // b.js reported load done, so even 60 s raises no failure for it.
        idleFor(60);
        p.loadParams(params("a.js"));
        // a.js never reports: after 4 s nothing is recorded, and the fifth second adds its -1
        // failure.
        idleFor(4);
        assertEquals(List.of("success:" + u("b.js")), events);
        idleFor(1);
        assertEquals(List.of("success:" + u("b.js"), "fail-1:" + u("a.js")), events);

        // a page that cannot be fetched fails with the load error
        p.loadParams(params("missing.js"));
        // A fetch failure reports code -5 rather than the timeout's -1; waitFor allows for the
        // network request.
        assertTrue(waitFor(() -> events.contains("fail-5:" + u("missing.js"))));

        // a failed app: BACK up leaves the page
        assertTrue(key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With a failed app on top, BACK UP finishes the activity.
        assertTrue(key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }
}
