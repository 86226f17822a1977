/*
 * Checks how a core revision is found, prepared and loaded, and how later requests run after
 * earlier ones. JsViewTestBase helpers request a revision, record events such as "ready <rev>",
 * "failed <reason>" or progress, and write fake cores. Revisions come from the embedded 811200
 * extracted under jsview_cores, cached directories, a loader service that links or copies files,
 * or a specified JS path. Each source's failure is reported through the same events, and the next
 * request still runs.
 */
package com.solvetra.jsview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;

import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.MainActivity;
import com.pelravo.js_view_app.R;
import com.pelravo.js_view_app.view.DefaultCoreLoadProgress;

import com.solvetra.jsview.common_tools.LocalCoreDirs;
import com.solvetra.jsview.common_tools.NetConnectionHelper;
import com.solvetra.jsview.common_tools.TimeOfWorld;
import com.solvetra.jsview.core.JsViewCore;
import com.solvetra.jsview.loader.service.JsViewLoaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JsViewCoreSyncTest extends JsViewTestBase {

    @Test
    public void embeddedCoreIsExtractedLoadedAndGetsEarlierCallsInOrder() {
        request(null);
        JsView view = new JsView(app);
        // Calls made on the view before its core exists are expected to reach the core afterwards,
        // in order.
        Object bridge = new Object();
        view.addJavascriptInterface(bridge, "jTest");
        view.loadUrl("http://127.0.0.1:1/app.js");
        view.evaluateJavascript("go()");
        view.emitEvent("onShow", new EventPack().put("k", 1));
        // A parameter without a leading question mark is not forwarded; only "?a=1" appears below.
        view.setUrlParameter("no-question-mark");
        view.setUrlParameter("?a=1");
        waitForEvent("ready 811200");

        assertTrue(new File(app.getFilesDir(), "jsview_cores/811200/dex/jsviewcore.dex").isFile());
        JsViewCore core = core(view);
        // jDeviceInfo and a network status update come before the queued calls.
        assertEquals(Arrays.asList("addJavascriptInterface jDeviceInfo", "updateNetStatus " + NetConnectionHelper.isConnected(),
                "addJavascriptInterface jTest", "loadUrl http://127.0.0.1:1/app.js", "evaluateJavascript go()",
                "emitEvent onShow {\"k\":1} java", "setUrlParameter ?a=1"), core.calls);
        assertEquals(bridge, core.interfaces.get("jTest"));
        assertEquals("http://127.0.0.1:1/app.js", core.urlView.getText().toString());
    }

    @Test
    public void cachedRevisionLoadsWithoutExtractingAndExpiredOnesAreRemoved() {
        // Clears cached cores first, so only the two written below exist.
        LocalCoreDirs.removeForApkChanged(app);
        for (String v : new String[]{"700001", "600001"}) {
            LocalCoreDirs dirs = new LocalCoreDirs(app, v);
            dirs.createDirs(false, true);
            writeCore(dirs.dir, v);
            dirs.createDoneFile(true);
        }
        // An ACCESS_TIME one second past the expiry window marks 600001 as expired.
        long old = TimeOfWorld.getTimeMs() - JsViewCoreSync.revisionExpireMs - 1000;
        com.solvetra.jsview.common_tools.FileUtils.writeToFile(new File(app.getFilesDir(), "jsview_cores/600001/ACCESS_TIME").getPath(), "" + old);
        JsViewLoaderService service = wireLoader();

        request("700001");
        waitForEvent("ready 700001");
        // Requesting a cached revision does not extract the embedded core.
        assertFalse(new File(app.getFilesDir(), "jsview_cores/811200").exists());
        assertTrue(JsView.isRevisionReady("700001"));
        assertFalse(JsView.isRevisionReady("811200"));
        assertEquals("811200", JsView.getDefaultRevision());
        // Three valid revisions, the two cached plus the embedded default, even though 811200 is
        // not ready.
        assertEquals(3, JsView.listValidRevisions(app).size());

        waitFor(() -> service.useTimes != null);
        // After 21 s of looper time the expired revision is gone, leaving 700001 and 811200.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(Arrays.asList("700001", "811200"), JsView.listValidRevisions(app));

        // a changed APK drops the cache, only the embedded core is left
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = 12345;
        // A new last update time makes the cache count as belonging to an older APK.
        assertEquals(Arrays.asList("811200"), JsView.listValidRevisions(app));
    }

    @Test
    public void loaderServiceProvidesLinkedOrCopiedCoreOrRefuses() {
        JsViewLoaderService service = wireLoader();
        writeCore(new File(service.getCoreFolder(), "700002"), "700002");
        writeCore(new File(service.getCoreFolder(), "700004"), "700004");

        request("700002");
        waitForEvent("ready 700002");
        // Progress counts files out of 17, with the dex third and libjsc last.
        assertTrue(events.toString(), events.containsAll(Arrays.asList("progress 3/17 jsviewcore.dex", "progress 17/17 libjsc.5.so")));
        // The dex dir points into the service's core folder, so the files are linked rather than
        // copied.
        assertEquals(new File(service.getCoreFolder(), "700002/dex").getPath(), new LocalCoreDirs(app, "700002").getDexDir());
        // The first service call carries the revision and the package name in a Bundle.
        assertTrue(service.calls.get(0).startsWith("RequestRemoteJsvCoreV3 Bundle[{0=700002, 1=" + app.getPackageName()));
        waitFor(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());
        assertTrue(service.useTimes.getString("0").contains("700002"));

        resetSdk();
        // With sCopyFiles set the files are copied, so the dex dir lies under the app's files dir.
        JsViewLoaderService.sCopyFiles = true;
        request("700004");
        waitForEvent("ready 700004");
        String dex = new LocalCoreDirs(app, "700004").getDexDir();
        assertTrue(dex.startsWith(app.getFilesDir().getPath()));
        assertTrue(new File(dex, "jsviewcore.dex").isFile());

        resetSdk();
        // A revision the service does not hold fails with SyncRemoteFail.
        request("700005");
        waitForEvent("failed SyncRemoteFail");
    }

    @Test
    public void noSourceFailsAndALaterRequestRetries() throws Exception {
        // With the app's own loader service removed, only the other app's service remains, so the
        // request fails with NoSource.
        shadowOf(app.getPackageManager()).removeService(new ComponentName(app, JsViewLoaderService.class));
        // a loader service of an app signed with another key is not used
        ComponentName other = new ComponentName("com.example.loader", "com.example.loader.LoaderService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForService(other, new IntentFilter("qcode.service.enable_jsview"));
        request("700009");
        waitForEvent("failed NoSource");

        // After that failure, the default revision still loads from the embedded core.
        request("811200");
        waitForEvent("ready 811200");
    }

    @Test
    public void failedExtractionOrServiceBindReachesTheCallbackAndTheNextRequestRuns() {
        // Replacing the singleton makes extraction fail, so the null request reports
        // ExtractEmbeddedFailed.
        PluginManager.sInstance = new PluginManager(app) {
            @Override
            public synchronized boolean extractCore(String coreRootName, String jscRootName) {
                return false; // e.g. the disk is full
            }
        };
        request(null);
        waitForEvent("failed ExtractEmbeddedFailed");

        // Making the service action unbindable turns the next request into NoSource.
        shadowOf(app).declareActionUnbindable("qcode.service.enable_jsview");
        request("700009");
        waitForEvent("failed NoSource");
    }

    @Test
    public void viewCreatedBeforeTheCoreIsSpecifiedGetsIt() {
        request(null);
        JsView view = new JsView(app);
        // Specifying the revision after the view exists still gives that view a core; the JS path
        // is writeCore's returned path plus /js.
        JsView.specificJsViewCoreInfo("700100", null, null, null, null, writeCore(new File(app.getFilesDir(), "bundled"), "700100") + "/js");
        waitForEvent("ready 700100");
        assertEquals(JsViewCore.class, core(view).getClass());
    }

    @Test
    public void specifiedCoreWithoutCachePathUsesTheAppClassLoader() {
        File js = new File(app.getFilesDir(), "bundled-js");
        com.solvetra.jsview.common_tools.FileUtils.writeToFile(new File(js, "version.js").getPath(), "700100");
        JsViewLoaderService service = wireLoader();
        // With no cache paths, the core class comes from the app's own class loader and the
        // embedded core is not extracted.
        JsView.specificJsViewCoreInfo("700100", null, null, null, null, js.getPath());
        request(null);
        JsView view = new JsView(app);
        waitForEvent("ready 700100");
        assertEquals(JsViewCore.class, core(view).getClass());
        assertFalse(new File(app.getFilesDir(), "jsview_cores/811200").exists());
        // the loader service is still bound, held and released
        waitFor(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());
        // HoldService with 2000 is expected among the service calls.
        assertNotEquals(-1, service.calls.indexOf("HoldService Bundle[{0=2000}]"));
    }

    @Test
    public void appShowsCoreDownloadProgressFromTheLoaderService() {
        JsViewLoaderService service = wireLoader();
        writeCore(new File(service.getCoreFolder(), "700002"), "700002");
        // configEngineVersion selects 700002 before the activity starts.
        JsView.configEngineVersion("700002", null);
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("URL", "http://127.0.0.1:1/a.js")).setup().get();
        waitFor(() -> JSViewCoreManager.getInstance().getIntCoreVersion() == 700002);
        shadowOf(Looper.getMainLooper()).idle();
        DefaultCoreLoadProgress progress = a.mMainPage.mDefaultCoreLoadProgress;
        // The progress text shows 100 percent and the download container is empty once the core
        // has loaded.
        assertEquals(a.getString(R.string.jsv_core_loading, 100), progress.mProgressText.getText().toString());
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.coreDownLoad)).getChildCount());
    }
}
