/*
 * Tests url resolution through Common.getLoadUrlAndParams, core version range checks in
 * JSViewCoreManager, and MiniAppParams merging and Bundle parsing. Resolution answers through a
 * callback, possibly after I/O on another thread. For that reason resolve() clears the shared
 * result list and idles the main looper until the callback has delivered. A LocalServer serves the
 * app-id answers from a temp directory, reached through the jsview.appid.server system property.
 */
package com.pelravo.js_view_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.Common;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import local_server.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Url resolution results and errors, core version ranges, params merging. */
@RunWith(RobolectricTestRunner.class)
public class AppParamsTest {
    /**
     * Holds what the callback delivered: the MiniAppParams on success, the Integer error code on
     * failure.
     */
    final List<Object> results = new ArrayList<>();

    final Common.CommonResultCallback cb = new Common.CommonResultCallback() {
        public void onSuccess(Object data) { results.add(data); }
        public void onFail(int error) { results.add(error); }
    };

    Object resolve(String url, String subUrl) throws Exception {
        results.clear();
        // A negative return means the call gave up at once without scheduling the callback; the
        // loop is then skipped, and resolve returns a string such as "returned -1" for the empty
        // url below.
        int r = Common.getLoadUrlAndParams(url, subUrl, cb);
        // Waits at most 500 rounds of 10 ms, about 5 seconds; if nothing arrives, results.get(0)
        // throws and the test fails.
        for (int i = 0; i < 500 && results.isEmpty() && r >= 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return r < 0 ? "returned " + r : results.get(0);
    }

    @Test
    public void urlResolutionJoinsSubUrlAndFailsOnBadAnswers() throws Exception {
        File root = Files.createTempDirectory("dir").toFile();
        Files.writeString(new File(root, "full").toPath(),
                "{\"url\":\"http://h/a.js?x=1\",\"engineUrl\":\"http://h/e.js\",\"coreVersionRange\":\"5-9\",\"launchMode\":1}");
        Files.writeString(new File(root, "nourl").toPath(), "{\"appName\":\"n\"}");
        LocalServer server = new LocalServer(0, root);
        System.setProperty("jsview.appid.server", server.base() + "/");
        try {
            MiniAppParams p = (MiniAppParams) resolve("jsvappid://full", "?y=2");
            // The sub url "?y=2" joins the existing query with "&" because the resolved url
            // already has "?x=1".
            assertEquals("http://h/a.js?x=1&y=2", p.getUrl());
            // The base url keeps the jsvappid url as given, not the resolved http url.
            assertEquals("jsvappid://full", p.getBaseUrl());
            assertEquals("http://h/e.js", p.getEngineUrl());
            assertEquals("5-9", p.getCoreVersionRangeWithDefault());
            assertEquals(1, p.getLaunchMode());
            // An answer without "url" is a config error, while an id with no file on the server is
            // a request error.
            assertEquals(Common.ERROR_CONFIG, resolve("jsvappid://nourl", null));
            assertEquals(Common.ERROR_REQUEST, resolve("jsvappid://absent", null));
        } finally {
            server.stop();
        }
        assertEquals(Common.ERROR_CONFIG, resolve("jsvconfig://" + Uri.encode("{bad"), null));
        // A plain http url is used as is, with "#p" appended directly.
        assertEquals("http://h/b.js#p", ((MiniAppParams) resolve("http://h/b.js", "#p")).getUrl());
        assertEquals("returned -1", resolve("", null));
        assertEquals(MiniAppParams.DEFAULT_CORE_VERSION_RANGE, new MiniAppParams().getCoreVersionRangeWithDefault());
    }

    @Test
    public void coreVersionRangesAndParamsMerging() {
        JSViewCoreManager m = JSViewCoreManager.getInstance();
        // The manager is a singleton shared with other tests, so its version is restored in
        // finally.
        int saved = m.mCoreVersion;
        m.mCoreVersion = 150;
        try {
            // With version 150, "100-200" is an inclusive range, "100-" has no upper bound, "-150"
            // has no lower bound and "150" is exact. The false cases "-149" and "151" show both
            // bounds are inclusive.
            assertTrue(m.isCoreVersionInRange(null, "100-200") && m.isCoreVersionInRange(null, "100-") && m.isCoreVersionInRange(null, "-150")
                    && m.isCoreVersionInRange(null, "150") && m.isCoreVersionInRange(null, MiniAppParams.DEFAULT_CORE_VERSION_RANGE));
            assertFalse(m.isCoreVersionInRange(null, "151-200") || m.isCoreVersionInRange(null, "-149") || m.isCoreVersionInRange(null, "151"));
        } finally {
            m.mCoreVersion = saved;
        }

        MiniAppParams p = new MiniAppParams();
        p.setUrl("u");
        p.setEngineUrl("e");
        MiniAppParams other = new MiniAppParams();
        other.setEngineUrl("e2");
        other.setKey("k");
        // Fields set on other overwrite p: engineUrl becomes "e2" and key becomes "k". The url
        // other leaves unset stays "u", and replace(null) changes nothing.
        p.replace(other);
        p.replace(null);
        assertEquals("u", p.getUrl());
        assertEquals("e2", p.getEngineUrl());
        assertEquals("k", p.getKey());

        Bundle b = new Bundle();
        // Bundle values are strings: "1" becomes launch mode 1, and keys missing from the bundle,
        // such as the url, leave the fields unchanged.
        b.putString("LAUNCHMODE", "1");
        b.putString("APPNAME", "n");
        MiniAppParams.parseBundle(p, b);
        assertEquals(1, p.getLaunchMode());
        assertEquals("n", p.getAppName());
        assertEquals("u", p.getUrl());
    }
}
