/*
 * Exercises the JsView facade against a recording core inside a Robolectric activity, using
 * JsViewTestBase helpers such as request, core and waitFor. Each test requests a core, attaches a
 * JsView to a frame layout set as an activity's content, and waits until the view has a child. It
 * then checks what reached that core: network status broadcasts, authority server answers, plug-in
 * creators, ack listeners, promises, callbacks, fonts and the order of URL calls.
 */
package com.solvetra.jsview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import authority_server.AuthorityServer;
import com.solvetra.enhance.JavaInterfaces.JsPromiseManager;
import com.solvetra.jsi.JSIPlugin;
import com.solvetra.jsview.core.JsViewCore;
import com.solvetra.jsview.core.JsViewStaticSetting;
import local_server.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsViewBridgeTest extends JsViewTestBase {

    /** a ready core and a JsView attached to an activity's window */
    private JsView attachedView(FrameLayout root) {
        // Adding the view to a root already set as an activity's content attaches it to a window;
        // the child appears once the core is ready.
        JsView view = new JsView(app);
        root.addView(view);
        waitFor(() -> view.getChildCount() > 0);
        return view;
    }

    private FrameLayout startCore() {
        // A core is requested before the activity and any view are built.
        request(null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        return root;
    }

    private long count(JsViewCore core, String call) {
        // Counts exact matches only, so repeated updates are told apart from other calls.
        return core.calls.stream().filter(c -> c.equals(call)).count();
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected state uses an ethernet network info; disconnected leaves no active network at
        // all.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast plus the looper idle delivers the change to registered receivers before
        // this method returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void attachedViewsFollowNetworkChangesUntilDetached() {
        setNetwork(true);
        FrameLayout root = startCore();
        JsView view = attachedView(root);
        JsViewCore core = core(view);
        // once from the constructor, once on attach
        assertEquals(2, count(core, "updateNetStatus true"));
        assertEquals("ETHERNET", core.netStatus.getString("NetType"));

        // Exactly one false update is expected, with net type NONE.
        setNetwork(false);
        assertEquals(1, count(core, "updateNetStatus false"));
        assertEquals("NONE", core.netStatus.getString("NetType"));

        ((ViewGroup) view.getParent()).removeView(view);
        // After removal the count of true updates stays at two, showing the detached view no
        // longer follows network changes.
        setNetwork(true);
        assertEquals(2, count(core, "updateNetStatus true"));
    }

    @Test
    public void authorityServerRefusalReachesEveryAttachedCore() throws Exception {
        AuthorityServer server = new AuthorityServer(0);
        // The system property points authority checks at the local server; it is cleared in
        // finally so later tests do not use it.
        System.setProperty(PackageAuthority.URL_PROPERTY, server.base() + "/auth");
        try {
            JsView.setLocalAuthorityData("local-licence");
            FrameLayout root = startCore();
            JsView first = attachedView(root);
            waitFor(() -> core(first).authority != null);
            assertEquals("failed", core(first).authority);
            // Exactly one request, carrying the local data and the package name, and a refusal
            // leaves the extra info null.
            assertEquals(1, server.requests.size());
            assertTrue(server.requests.get(0).contains("\"localData\":\"local-licence\""));
            assertTrue(server.requests.get(0).contains(app.getPackageName()));
            assertNull(JsView.getPackageAuthExtraInfo());
            // a view attached later is told at once
            JsView second = attachedView(root);
            waitFor(() -> "failed".equals(core(second).authority));
        } finally {
            System.clearProperty(PackageAuthority.URL_PROPERTY);
            server.stop();
        }
    }

    @Test
    public void pluginsAckEventsAndPromisesWorkThroughTheCore() throws Exception {
        JsView view = attachedView(startCore());
        // plug-in creators are reached through the method handed to the core
        assertTrue(JsViewPlugin.registerCreator(JsViewPlugin.Type.VIDEO, type -> "player:" + type));
        // sNewExtension is invoked reflectively with the type's int value; a type with no creator,
        // such as 99, gives null.
        assertEquals("player:VIDEO", JSIPlugin.sNewExtension.invoke(null, JsViewPluginInterface.Type.VIDEO.value));
        assertNull(JSIPlugin.sNewExtension.invoke(null, 99));
        // After registration the enabled type set is expected to contain 1.
        assertTrue(JSIPlugin.sEnabledTypes.contains(1));

        List<Bundle> acks = new ArrayList<>();
        AckEventListener listener = view.listenerToAckEvent(1, 2, "onPay", acks::add);
        JsViewCore core = core(view);
        // Each ack listener entry is an array whose index 3 holds the target and index 4 a Method
        // taking a Bundle, invoked here by reflection.
        Object[] entry = core.ackListeners.get(0);
        Bundle data = new Bundle();
        ((java.lang.reflect.Method) entry[4]).invoke(entry[3], data);
        assertEquals(Arrays.asList(data), acks);
        // recycle removes the entry from the core's listener list.
        listener.recycle();
        assertTrue(core.ackListeners.isEmpty());

        JsPromiseManager.Promise inner = new JsPromiseManager.Promise();
        // The promise class is built reflectively through its Object constructor, wrapping the
        // inner promise.
        JsPromise promise = (JsPromise) JsPromiseManager.sPromiseClass.getConstructor(Object.class).newInstance(inner);
        // Resolving with a plain Object leaves the inner promise pending; a String resolves it,
        // and the later reject with 7 is passed through as well.
        promise.resolve(new Object());
        assertEquals("pending", inner.state);
        promise.resolve("done");
        assertEquals("resolved done", inner.state + " " + inner.value);
        promise.reject(7);
        assertEquals("rejected 7", inner.state + " " + inner.value);
    }

    @Test
    public void callbacksFontsAndUrlVariantsReachTheCore() throws Exception {
        File dir = new File(app.getFilesDir(), "www");
        com.solvetra.jsview.common_tools.FileUtils.writeToFile(new File(dir, "app.json").getPath(), "{\"AppName\":\"demo\"}");
        LocalServer server = new LocalServer(0, dir);
        try {
            JsView view = attachedView(startCore());
            List<String> got = new ArrayList<>();
            // The screenshot callback checks that the pixel buffer holds exactly width times
            // height values.
            view.screenShot((w, h, pixels) -> got.add("shot " + (pixels.capacity() == w * h)));
            view.loadAppConfigFromUrl(server.base() + "/app.json", config -> got.add("config " + config.getString("AppName")));
            // Both callbacks may arrive asynchronously, so the test waits until both are recorded.
            waitFor(() -> got.size() == 2);
            assertTrue(got.containsAll(Arrays.asList("shot true", "config demo")));
            Bundle config = new Bundle();
            view.getAppConfig(config);
            assertEquals("demo", config.getString(JsView.AppConfig.APP_NAME));

            JsView.addFont("title", Typeface.DEFAULT);
            assertEquals(Typeface.DEFAULT, JsViewStaticSetting.sFonts.get("title"));

            JsViewCore core = core(view);
            // Clearing the list leaves only the URL calls below in it.
            core.calls.clear();
            view.warmUp("engine.js", "app.js");
            view.warmLoad("other.js#page2");
            view.loadUrl2("engine2.js", "app2.js");
            view.loadUrl2("", "app3.js");
            boolean[] failed = {false};
            view.fulfillUrl(server.base() + "/missing.js", () -> failed[0] = true);
            // warmUp records setAppUrl before warmUp, and warmLoad passes only the fragment.
            // loadUrl2 with an engine sets the app URL and loads the engine, while an empty engine
            // loads the app directly.
            assertEquals(Arrays.asList("setAppUrl app.js", "warmUp engine.js", "warmLoad #page2", "setAppUrl app2.js",
                    "loadUrl engine2.js", "loadUrl app3.js", "fulfillUrl " + server.base() + "/missing.js"), core.calls);
            assertEquals("engine2.js", view.getEngineUrl());
            assertEquals("app3.js", view.getAppUrl());
            // The missing file makes the fetch fail, which runs the callback.
            waitFor(() -> failed[0]);
        } finally {
            server.stop();
        }
    }
}
