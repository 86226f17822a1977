/*
 * Checks that a file observer on a cache file settles its promise from what is written to the
 * file. An empty write leaves the promise pending. The first link carrying the scheme prefix
 * resolves it with the prefix stripped, and a later link leaves the value unchanged.
 */
package com.pelravo.js_view_app;

import static org.junit.Assert.assertEquals;

import com.pelravo.js_view_app.util.SubWindowObserver;
import com.solvetra.enhance.JavaInterfaces.JsPromiseManager;
import com.solvetra.jsview.JsPromise;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubWindowObserverTest {
    static void write(File f, String s) throws Exception {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void linkWrittenToWatchedFileResolvesOnceEmptyWriteDoesNot() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "subwindow.map");
        write(f, "old");
        JsPromiseManager.Promise p = new JsPromiseManager.Promise();
        SubWindowObserver observer = new SubWindowObserver(f.getPath(), new JsPromise(p));
        observer.startWatching();
        try {
            write(f, "");
            // The half-second pause gives the observer time to react, so a pending state here
            // shows the empty write was ignored rather than not yet seen.
            Thread.sleep(500);
            assertEquals("pending", p.state);
            write(f, "JSViewSDK://http://127.0.0.1/app/index.html?a=中文");
            // Polls at most 100 times at 50 ms, about five seconds, and stops as soon as a value
            // arrives.
            for (int i = 0; i < 100 && p.value == null; i++) Thread.sleep(50);
            write(f, "JSViewSDK://http://127.0.0.1/other");
            Thread.sleep(500);
            assertEquals("resolved", p.state);
            assertEquals("http://127.0.0.1/app/index.html?a=中文", p.value);
        } finally {
            // Stopping and releasing in finally keeps the watcher from outliving a failed
            // assertion.
            observer.stopWatching();
            observer.release();
        }
    }
}
