/*
 * Gives Robolectric tests a fresh SDK state, a way to start requestSdk while logging each callback
 * as a string in events, and a polling wait that drains the main looper until a condition holds.
 * It also binds the loader service stub and lays out core files on disk. A typical test prepares
 * with wireLoader and writeCore, calls request, then waits with waitForEvent on a "ready N" or
 * "failed ..." line.
 */
package com.solvetra.jsview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.solvetra.jsview.common_tools.FileUtils;
import com.solvetra.jsview.common_tools.NetConnectionHelper;
import com.solvetra.jsview.core.JsViewCore;
import com.solvetra.jsview.loader.service.JsViewLoaderService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared set-up: JsView's statics are reset around every test (Robolectric keeps them). */
public abstract class JsViewTestBase {
    Application app;
    final List<String> events = new ArrayList<>();

    @Before
    @After
    public void resetSdk() {
        app = RuntimeEnvironment.getApplication();
        JsView.sContext = null;
        JsView.sSdkLoader = new SdkLoader();
        JsView.sRequestSdkStatus = JsView.REQUEST_SDK_STATUS_IDLE;
        JsView.sRequestedCoreRevisionWithBranch = null;
        JsView.sJsEngineUrl = null;
        JsView.sGlobalConfig = new Bundle();
        NetConnectionHelper.sContext = null;
        NetConnectionHelper.sReceiver = null;
        NetConnectionHelper.sListeners.clear();
        PluginManager.sInstance = null;
        // A null sVersion makes the core stub count as not preloaded, and a false sCopyFiles puts
        // the loader stub back in link mode.
        JsViewCore.sVersion = null;
        JsViewLoaderService.sCopyFiles = false;
    }

    /** requestSdk for revision (null: the default one), recording the callbacks in events */
    void request(String revision) {
        // With null, configEngineVersion is skipped and the SDK keeps its default engine version.
        if (revision != null) {
            JsView.configEngineVersion(revision, null);
        }
        // Each callback only appends one line to events; for example, done 20 of total 40 bytes
        // for libjsc.5.so gives "progress 20/40 libjsc.5.so".
        JsView.requestSdk(app, 0, new JsView.JsViewReadyCallback() {
            @Override
            public void onDownloadProgress(int total, int done, int len, int res, String name) {
                events.add("progress " + done + "/" + total + " " + name);
            }

            @Override
            public void onVersionFailed(String info) {
                events.add("failed " + info);
            }

            @Override
            public void onVersionReady(int version) {
                events.add("ready " + version);
            }
        });
    }

    /**
     * Polls up to 1000 rounds, so about 10 s of sleeping in all. Each round idles the main looper
     * so posted callbacks run, then sleeps 10 ms so background threads can progress.
     */
    void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The condition is checked once more after the loop, so a condition met during the last
        // round still passes. On timeout the message shows every event seen so far.
        assertTrue("timed out, events=" + events, condition.getAsBoolean());
    }

    void waitForEvent(String event) {
        // Events are matched by exact string, for example "ready 3".
        waitFor(() -> events.contains(event));
    }

    static JsViewCore core(JsView view) {
        // The cast throws ClassCastException if the first child is not a JsViewCore.
        return (JsViewCore) view.getChildAt(0);
    }

    /** binds every bindService to the loader service stand-in */
    JsViewLoaderService wireLoader() {
        JsViewLoaderService service = Robolectric.setupService(JsViewLoaderService.class);
        // The stub's onBind ignores its intent, so passing null is enough.
        IBinder binder = service.onBind(null);
        // Registers the binder for this component, so a bindService for it receives the stub's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JsViewLoaderService.class), binder);
        return service;
    }

    /** puts core files of a version (with the given jsc version) into a folder, as file:name pairs */
    static File writeCore(File dir, String version) {
        // Follows the layout the loader stub expects: dex, js, libs and exactly one jsc/<number>
        // folder, whose name becomes the jsc version (5 here). version.js holds the string that
        // the core stub's preload reads back as the core version.
        FileUtils.writeToFile(new File(dir, "dex/jsviewcore.dex").getPath(), "dex");
        FileUtils.writeToFile(new File(dir, "js/version.js").getPath(), version);
        FileUtils.writeToFile(new File(dir, "libs/libforge.so").getPath(), "forge");
        FileUtils.writeToFile(new File(dir, "jsc/5/libjsc.5.so").getPath(), "jsc");
        return dir;
    }
}
