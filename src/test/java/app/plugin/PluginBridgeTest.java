/*
 * Robolectric tests that drive PluginBridge through LoadPlugin and LoadPlugin2 the way page script
 * would. The plug-in zips and version answers are served by LocalServer from a temporary folder.
 * setUp points the track and version server properties at that server, gives PluginConstants a
 * fresh data folder and clears the static plug-in table, so one test's loads are not seen by the
 * next. FakeJs records every callback as a "name|param" string. Downloads finish on other threads,
 * so waitFor and await poll those records, and main-looper tasks are run by hand to observe the
 * progress view.
 */
package app.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.plugin.manager.view.DownloadProgressView;

import cn.sj.pluginmanager.R;

import com.pelravo.js_view_app.MainActivity;
import com.pelravo.js_view_app.MainPageProxyTest;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.view.JSViewItem;
import com.pelravo.js_view_app.view.JSViewParent;
import com.solvetra.jsview.JsView;
import com.solvetra.jsview.core.JsViewCore;
import com.solvetra.pluginbase.PluginBaseInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import local_server.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Calls PluginBridge as page JS would, on plug-in zips served by LocalServer. */
@RunWith(RobolectricTestRunner.class)
public class PluginBridgeTest {

    /** The plug-in entry class: init calls the handed emitEvent on the handed page, as a plug-in does. */
    public static class Entry {
        /**
         * The bridge is expected to hand over jsView, emitEvent and res. The tests expect res to
         * be the version folder path, seen as "inited|<folder>".
         */
        public void init(Map<String, Object> p) throws Exception {
            ((Method) p.get("emitEvent")).invoke(p.get("jsView"), "inited", p.get("res"));
        }
    }

    /** Records what the bridge hands to the page: "event|param" or "function|param". */
    public static class FakeJs implements PluginBaseInterface {
        /**
         * Bridge threads add entries while the test thread reads and clears the list, hence a
         * copy-on-write list.
         */
        public final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Fixed answers; m1 comes back as the platform query parameter the version server
         * receives.
         */
        public String getMarketCode() { return "m1"; }
        public String getUUID() { return "u1"; }
        public String getReferrer() { return "r1"; }
        public void emitEvent(String eventName, String jsonParam) { calls.add(eventName + "|" + jsonParam); }
        public void evaluateJsFunction(String function, String jsonParam) { calls.add(function + "|" + jsonParam); }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    LocalServer server;
    File www;
    FrameLayout root;
    PluginManager manager;
    /**
     * Initialised per instance, and JUnit creates a new instance for each test method, so every
     * test starts with an empty record.
     */
    FakeJs js = new FakeJs();
    PluginBridge bridge;
    /**
     * Read by the server's handler thread; tests replace the latch before each slow download.
     */
    volatile CountDownLatch slowRelease;

    @Before
    public void setUp() throws Exception {
        www = tmp.newFolder("www");
        server = new LocalServer(0, www);
        // Both the tracking and the version lookups go to the local server, so server.requests
        // shows each call.
        System.setProperty("plugin.track.server", server.base());
        System.setProperty("plugin.version.server", server.base());
        // The trailing slash matters because versionDir appends its path straight onto dataDir.
        PluginConstants.dataDir = tmp.newFolder("data").getPath() + "/";
        // The table is static and outlives a test, so it is emptied before each one.
        PluginManager.pluginEntities.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        manager = new PluginManager(activity.getApplicationContext(), activity, root);
        bridge = new PluginBridge(activity.getApplicationContext(), activity, js, manager);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            // Arguments alternate between name and content; an odd count throws at i + 1.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zos.putNextEntry(new ZipEntry(namesAndContents[i]));
                zos.write(namesAndContents[i + 1].getBytes());
            }
        }
        return bytes.toByteArray();
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder b = new StringBuilder();
        // %02x keeps leading zeros, so each byte gives two lowercase hex digits and the digest
        // gives 32.
        for (byte x : MessageDigest.getInstance("MD5").digest(data)) b.append(String.format("%02x", x));
        return b.toString();
    }

    /** Puts data on the server under path and returns its url. */
    String serve(String path, byte[] data) throws Exception {
        File f = new File(www, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        // For example, path p/demo.zip is written to www/p/demo.zip and served at base/p/demo.zip.
        return server.base() + "/" + path;
    }

    static String json(String pkg, String version, int min, int max, String url, String md5, String listener) throws Exception {
        // The name is N plus the package's last two characters, so com.e5 becomes Ne5, which the
        // error rows show. listener2 is listener plus _2 and receives the first_load report.
        return new JSONObject().put("name", "N" + pkg.substring(pkg.length() - 2)).put("packageName", pkg)
                .put("version", version).put("versionCodeMin", min).put("versionCodeMax", max)
                .put("downloadUrl", url).put("md5", md5).put("className", Entry.class.getName())
                .put("initMethod", "init").put("listener", listener).put("listener2", listener + "_2").toString();
    }

    File versionDir(String pkg, int versionCode) {
        // The folder the tests expect for one package and version code, under the data folder.
        return new File(PluginConstants.dataDir + "com.pelravo.js_view_app/plugins_dir/" + pkg + "/" + versionCode);
    }

    /** A version folder as a finished download leaves it. */
    void seed(String pkg, int versionCode) throws Exception {
        File dir = versionDir(pkg, versionCode);
        // An odex folder and a classes.dex file are what the tests treat as an installed version,
        // so loads from a seeded folder skip the download.
        new File(dir, "odex").mkdirs();
        Files.write(new File(dir, "classes.dex").toPath(), "dex".getBytes());
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Polls every 20 ms for up to 10 s; fail throws and so ends the loop.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
        }
    }

    void await(String call) throws Exception {
        // The failure message includes the calls recorded so far.
        waitFor(call + " in " + js.calls, () -> js.calls.contains(call));
    }

    @Test
    public void downloadsChecksUnzipsLoadsAndInitsThenLoadsLocalFolder() throws Exception {
        byte[] data = zip("classes.dex", "dex", "assets/a.txt", "x");
        String url = serve("p/demo.zip", data);
        // Prefix of the type 1 event. With LoadPlugin2 both reports go through the one event name
        // ev, with type 1 carrying first_load and type 2 carrying status, each param JSON-encoded
        // a second time.
        String ev = "{\"type\":1,\"param\":\"{\\\"first_load\\\":";
        bridge.LoadPlugin2("ev", json("com.d1", "1.0", 3, 3, url, md5(data), "cb"));
        await("ev|{\"type\":2,\"param\":\"{\\\"status\\\":1}\"}");
        // substring(3) drops the leading "ev|".
        assertEquals(ev + "true}\"}", js.calls.get(0).substring(3));
        // Version code 3 because min and max are both 3; the second call is Entry.init's event.
        assertEquals("inited|" + versionDir("com.d1", 3).getPath(), js.calls.get(1));
        assertTrue(new File(versionDir("com.d1", 3), "assets/a.txt").exists());
        // The downloaded archive, saved as <package>.zip inside the version folder, is gone once
        // it has been unzipped.
        assertFalse(new File(versionDir("com.d1", 3), "com.d1.zip").exists());
        ClassLoader loader = PluginManager.pluginEntities.get("com.d1").dexClassLoader;
        // The plug-in's class loader hands back the host's own interface class, so the plug-in and
        // the page share one PluginBaseInterface type.
        assertSame(PluginBaseInterface.class, loader.loadClass(PluginBaseInterface.class.getName()));

        // The first queued main-looper task shows the progress view; idling runs the rest, which
        // hide it.
        shadowOf(Looper.getMainLooper()).runOneTask(); // download started
        DownloadProgressView view = manager.progressView;
        assertEquals(root, view.contentView.getParent());
        assertEquals(View.VISIBLE, view.progressLayout.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view.progressLayout.getVisibility());
        assertEquals(View.GONE, view.loadingView.getVisibility());
        assertEquals(View.GONE, view.errorList.getVisibility());

        // a new session finds the version folder and loads it without a download
        waitFor("request done", () -> bridge.entities.isEmpty());
        // Clearing the table once the first request has drained makes the next load behave as a
        // new session.
        PluginManager.pluginEntities.clear();
        js.calls.clear();
        // The range 2..4 accepts the folder for version 3 from the first run. The listener2
        // callback gets first_load false, and the server log still shows a single GET under /p/.
        bridge.LoadPlugin(json("com.d1", "1.0", 2, 4, url, md5(data), "cb"));
        await("cb|{\"status\":1}");
        assertEquals(List.of("cb_2|{\"first_load\":false}", "inited|" + versionDir("com.d1", 3).getPath(),
                "cb|{\"status\":1}"), js.calls);
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("GET /p/")).count());
    }

    @Test
    public void failuresReachPageErrorListAndTrackServer() throws Exception {
        byte[] good = zip("classes.dex", "dex");
        byte[] bad = "not a zip".getBytes();
        byte[] empty = zip("classes.dex", "dex", "empty.txt", "");
        byte[] noDex = zip("a.txt", "x");
        // Each request breaks one rule and expects its own code. Here the md5 is that of other
        // bytes, giving -5.
        bridge.LoadPlugin(json("com.e5", "1", 1, 1, serve("e5.zip", good), md5(bad), "cb5"));
        // Content that is not a zip gives -6.
        bridge.LoadPlugin(json("com.e6", "1", 1, 1, serve("e6.zip", bad), md5(bad), "cb6"));
        // A zip holding an empty entry gives -7.
        bridge.LoadPlugin(json("com.e7", "1", 1, 1, serve("e7.zip", empty), md5(empty), "cb7"));
        // A zip without classes.dex gives -8.
        bridge.LoadPlugin(json("com.e8", "1", 1, 1, serve("e8.zip", noDex), md5(noDex), "cb8"));
        // versionCodeMin 5 above versionCodeMax 3 gives -1.
        bridge.LoadPlugin(json("com.e1", "1", 5, 3, serve("e1.zip", good), md5(good), "cb1"));
        for (String code : new String[] {"5", "6", "7", "8", "1"}) {
            await("cb" + code + "|{\"status\":0,\"error_code\":-" + code + "}");
        }
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter adapter = manager.progressView.errorList.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, root);
            rows.add(((TextView) row.findViewById(R.id.tv_summary)).getText().toString());
        }
        Collections.sort(rows);
        // Sorted because the five loads finish in any order; each row is the plug-in name, a
        // failure text and the code.
        assertEquals(List.of("Ne1加载失败(-1)", "Ne5加载失败(-5)", "Ne6加载失败(-6)", "Ne7加载失败(-7)", "Ne8加载失败(-8)"), rows);
        assertTrue(PluginManager.pluginEntities.isEmpty());
        for (String code : new String[] {"5", "6", "7", "8", "1"}) {
            // Each failure is also reported to the track server as a request whose decoded query
            // holds event=ERROR and that errorCode.
            waitFor("track -" + code, () -> server.requests.stream().anyMatch(r ->
                    URLDecoder.decode(r).contains("event=ERROR") && URLDecoder.decode(r).contains("\"errorCode\":-" + code)));
        }
    }

    @Test
    public void versionServerGivesUrlOrFails() throws Exception {
        byte[] data = zip("classes.dex", "dex");
        String url = serve("z/" + md5(data) + ".zip", data);
        serve("plugin/version", ("{\"code\":0,\"data\":{\"url\":\"" + url + "\"}}").getBytes());
        // With an empty downloadUrl and md5, the bridge must ask the version server, which answers
        // with the URL of the zip stored under its md5 name.
        bridge.LoadPlugin(json("com.v1", "2.0", 7, 7, "", "", "cb"));
        await("cb|{\"status\":1}");
        // The query carries the package, versionName, versionCode 7 (min equals max) and the
        // platform from getMarketCode.
        assertTrue(server.requests.contains("GET /plugin/version?packageName=com.v1&versionName=2.0&versionCode=7&platform=m1"));

        serve("plugin/version", "{\"code\":1}".getBytes());
        bridge.LoadPlugin(json("com.v3", "2.0", 7, 7, "", "", "cb3"));
        // A nonzero code gives -3; an empty url (next) gives -2; a missing version file gives -3
        // again.
        await("cb3|{\"status\":0,\"error_code\":-3}");
        serve("plugin/version", "{\"code\":0,\"data\":{\"url\":\"\"}}".getBytes());
        bridge.LoadPlugin(json("com.v2", "2.0", 7, 7, "", "", "cb2"));
        await("cb2|{\"status\":0,\"error_code\":-2}");
        new File(www, "plugin/version").delete();
        bridge.LoadPlugin(json("com.v4", "2.0", 7, 7, "", "", "cb4"));
        await("cb4|{\"status\":0,\"error_code\":-3}");
    }

    @Test
    public void latestVersionDebugModeAndInitFailure() throws Exception {
        // Version -1 asks for the last loaded version. With no folder recorded yet, it fails with
        // -8 before LoadPlugin2 returns, since js.calls is checked without waiting.
        bridge.LoadPlugin2("ev", json("com.m1", "-1", 0, 0, "", "", "cb"));
        assertEquals(List.of("ev|{\"type\":2,\"param\":\"{\\\"status\\\":0,\\\"error_code\\\":-8}\"}"), js.calls);

        seed("com.m1", 4);
        // A non-numeric folder beside version 4 must be skipped when versions are listed.
        new File(versionDir("com.m1", 4).getParentFile(), "tmp").mkdirs(); // not a version: skipped
        bridge.LoadPlugin(json("com.m1", "1.0", 4, 4, "", "", "cb"));
        await("cb|{\"status\":1}");
        js.calls.clear();
        bridge.LoadPlugin(json("com.m1", "-1", 0, 0, "", "", "cb")); // loaded in this session: init directly
        // Status 4 marks a plug-in already loaded in this session, whose init runs again without
        // another load.
        await("cb|{\"status\":4}");
        PluginManager.pluginEntities.clear();
        js.calls.clear();
        // With the table cleared, -1 resolves to version 4 from the record of the earlier load.
        bridge.LoadPlugin(json("com.m1", "-1", 0, 0, "", "", "cb")); // recorded version 4 from prefs
        await("cb|{\"status\":1}");
        assertEquals("inited|" + versionDir("com.m1", 4).getPath(), js.calls.get(1));

        js.calls.clear();
        JSONObject debug = new JSONObject(json("com.m2", "1.0", 1, 1, "", "", "cb")).put("debug", true);
        // The debug flag counts only when the app is debuggable. Once it is, the load comes from
        // folder 0 synchronously with status 4, and a missing entry class gives -10.
        bridge.LoadPlugin(debug.toString()); // not a debuggable build: a plain request
        await("cb|{\"status\":0,\"error_code\":-3}");
        bridge.context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        js.calls.clear();
        bridge.LoadPlugin(debug.toString());
        assertEquals(List.of("inited|" + versionDir("com.m2", 0).getPath(), "cb|{\"status\":4}"), js.calls);
        bridge.LoadPlugin(debug.put("className", "no.Such").toString());
        assertEquals("cb|{\"status\":0,\"error_code\":-10}", js.calls.get(2));
    }

    /** Serves data at /slow/...: its first half at once, the rest when slowRelease opens. */
    void serveSlowly(byte[] data) {
        server.server.createContext("/slow/", exchange -> {
            // The header announces the full length, but only the first half is written until the
            // latch opens, keeping the client in its download for up to 10 s.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, data.length);
            OutputStream os = exchange.getResponseBody();
            os.write(data, 0, data.length / 2);
            os.flush();
            try {
                slowRelease.await(10, TimeUnit.SECONDS);
                os.write(data, data.length / 2, data.length - data.length / 2);
            } catch (Exception e) {
                // the client may have gone
            }
            exchange.close();
        });
    }

    @Test
    public void cancelDownloadTellsEveryWaitingPage() throws Exception {
        serveSlowly(new byte[20000]);
        slowRelease = new CountDownLatch(1);
        bridge.LoadPlugin(json("com.c1", "1", 1, 1, server.base() + "/slow/a.zip", md5(new byte[1]), "cb"));
        // Status 2 is the downloading state recorded in the plug-in table.
        waitFor("downloading", () -> PluginManager.pluginEntities.get("com.c1").status == 2);
        FakeJs page2 = new FakeJs(); // a second page asks for the plug-in being downloaded
        // A second bridge on the same manager joins the running download. It gets first_load true,
        // then -11 once the download is cancelled, like the first page.
        new PluginBridge(bridge.context, bridge.activity, page2, manager).LoadPlugin(
                json("com.c1", "1", 1, 1, server.base() + "/slow/a.zip", md5(new byte[1]), "cb"));
        manager.cancelDownload("com.c1");
        slowRelease.countDown();
        await("cb|{\"status\":0,\"error_code\":-11}");
        waitFor("page 2 told", () -> page2.calls.size() == 2);
        assertEquals(List.of("cb_2|{\"first_load\":true}", "cb|{\"status\":0,\"error_code\":-11}"), page2.calls);
    }

    /**
     * Waits until the top page shows url, then returns it.
     */
    static JSViewItem page(JSViewParent parent, String url) {
        assertTrue(url, MainPageProxyTest.waitFor(() -> parent.getTopJSView() != null
                && url.equals(parent.getTopJSView().getJsView().getAppUrl())));
        return parent.getTopJSView();
    }

    static JsViewCore core(JSViewItem page) {
        // The page's first child is taken to be its JsViewCore, whose interfaces hold the bridge
        // under the name PluginBridge.
        return (JsViewCore) page.getJsView().getChildAt(0);
    }

    static PluginBridge plugins(JSViewItem page) {
        return (PluginBridge) core(page).interfaces.get("PluginBridge");
    }

    @Test
    public void closingAPageDropsOnlyItsOwnWaitWhileTheProgressShows() throws Exception {
        byte[] data = zip("classes.dex", "dex", "assets/pad.txt", "0123456789".repeat(50));
        serveSlowly(data);
        slowRelease = new CountDownLatch(1);
        JsView.sRequestSdkStatus = JsView.REQUEST_SDK_STATUS_IDLE;
        String a = serve("a.js", "//".getBytes()), b = serve("b.js", "//".getBytes()), c = serve("c.js", "//".getBytes());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(bridge.context, MainActivity.class).putExtra("URL", a)).setup().get();
        JSViewParent parent = activity.mMainPage.mJSViewParent;
        JSViewItem pageA = page(parent, a);
        MiniAppParams params = new MiniAppParams();
        params.setUrl(b);
        parent.loadParams(params);
        JSViewItem pageB = page(parent, b);
        String loaded = "evaluateJavascript cb(\"{\\\"status\\\":1}\")";

        // B asks first, A asks while it downloads, B is closed: A still gets the plug-in
        plugins(pageB).LoadPlugin(json("com.c1", "1", 1, 1, server.base() + "/slow/c1.zip", md5(data), "cb"));
        // B asked first, so B's request starts the download.
        waitFor("downloading", () -> PluginManager.pluginEntities.get("com.c1").status == 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Half the bytes arrive first, and the integer maths gives the percentage; for 1001 bytes
        // it is 500 * 100 / 1001 = 49, shown as 49%.
        assertEquals("插件下载中 " + (data.length / 2 * 100 / data.length) + "%",
                parent.mPluginManager.progressView.progressText.getText().toString());
        plugins(pageA).LoadPlugin(json("com.c1", "1", 1, 1, server.base() + "/slow/c1.zip", md5(data), "cb"));
        // Closes B, the top page, while the download still waits for its second half.
        parent.goBack();
        assertSame(pageA, parent.getTopJSView());
        slowRelease.countDown();
        assertTrue(core(pageA).calls.toString(), MainPageProxyTest.waitFor(() -> core(pageA).calls.contains(loaded)));
        assertTrue(core(pageA).calls.stream().anyMatch(call -> call.startsWith("emitEvent inited")));
        // The closed page B must get neither the callback nor the inited event.
        assertFalse(core(pageB).calls.toString(), core(pageB).calls.stream().anyMatch(call -> call.contains("cb(") || call.contains("inited")));

        // C alone waits and is closed: the download is cancelled, its partial file deleted
        slowRelease = new CountDownLatch(1);
        params.setUrl(c);
        parent.loadParams(params);
        JSViewItem pageC = page(parent, c);
        plugins(pageC).LoadPlugin(json("com.c2", "1", 1, 1, server.base() + "/slow/c2.zip", md5(data), "cb"));
        File partial = new File(versionDir("com.c2", 1), "com.c2.zip");
        waitFor("downloading", () -> partial.exists() && PluginManager.pluginEntities.get("com.c2").status == 2);
        parent.goBack();
        // The entry is dropped as soon as its only waiting page closes.
        assertNull(PluginManager.pluginEntities.get("com.c2"));
        slowRelease.countDown();
        // The partial zip is deleted after the server finishes sending.
        waitFor("download dropped", () -> !partial.exists());
        // A short pause, so that a late callback to C would show up in its calls.
        Thread.sleep(100);
        assertFalse(core(pageC).calls.toString(), core(pageC).calls.stream().anyMatch(call -> call.contains("cb(") || call.contains("inited")));
        // a later request, by event, downloads and loads it again
        core(pageA).calls.clear();
        plugins(pageA).LoadPlugin2("ev", json("com.c2", "1", 1, 1, server.base() + "/slow/c2.zip", md5(data), "cb"));
        // Event params arrive escaped, so backslashes are stripped before looking for status 1.
        assertTrue(MainPageProxyTest.waitFor(() -> core(pageA).calls.stream().anyMatch(call -> call.startsWith("emitEvent ev ") && call.replace("\\", "").contains("\"status\":1"))));
        assertTrue(core(pageA).calls.toString(), core(pageA).calls.stream().anyMatch(call -> call.startsWith("emitEvent inited")));
        assertTrue(new File(versionDir("com.c2", 1), "assets/pad.txt").exists());
    }

    @Test
    public void keepsTheThreeMostRecentlyLoadedVersionFolders() throws Exception {
        // Versions 1 to 4 are seeded and loaded in turn, each as a new session with its own
        // callback name, a few milliseconds apart.
        for (int v = 1; v <= 4; v++) {
            seed("com.h1", v);
            PluginManager.pluginEntities.clear();
            bridge.LoadPlugin(json("com.h1", "1", v, v, "", "", "cb" + v));
            await("cb" + v + "|{\"status\":1}");
            Thread.sleep(5);
        }
        // Only the three most recently loaded folders remain; version 1's folder is removed off
        // the test thread, hence the wait.
        waitFor("version 1 deleted", () -> !versionDir("com.h1", 1).exists());
        for (int v = 2; v <= 4; v++) assertTrue(versionDir("com.h1", v).exists());
        // The load history lists the newest first, so entry 0 is version 4.
        assertEquals(4, manager.getLoadHistory("com.h1")[0].versionCode);
    }
}
