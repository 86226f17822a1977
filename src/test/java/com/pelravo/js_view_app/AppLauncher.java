/*
 * Runs the app's launcher activity inside Robolectric from an intent built out of system
 * properties, then prints the resulting view hierarchy. launch() fills the intent from the data,
 * url, appid and extra.* properties. It then builds the activity class named by the intent's
 * component and alternates main-looper idling with short sleeps until the wait period ends. Last,
 * dump() walks the content view depth first. Log output goes to stdout, so the app's log lines
 * appear between the two dumps.
 */
package com.pelravo.js_view_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the launcher activity under Robolectric from an intent given on the command line,
 * lets the main looper run and prints the view tree and the log. Not a test (no *Test suffix):
 *   mvn -q test -Dtest=AppLauncher -Durl=URL | -Dappid=ID | -Ddata=jsvhttp://... [-Dextra.KEY=VALUE ...] [-Dwait=SECONDS]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (System.getProperty("data") != null) {
            // A -Ddata value turns the launch intent into an ACTION_VIEW carrying that uri.
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("data")));
        }
        if (System.getProperty("url") != null) intent.putExtra("URL", System.getProperty("url"));
        if (System.getProperty("appid") != null) intent.putExtra("APPID", System.getProperty("appid"));
        // Each property named extra.KEY becomes a string extra KEY; substring(6) drops the
        // six-character prefix, so -Dextra.SUBURL=#x adds SUBURL="#x".
        for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
            String k = String.valueOf(e.getKey());
            if (k.startsWith("extra.")) intent.putExtra(k.substring(6), String.valueOf(e.getValue()));
        }
        System.out.println("== launching " + intent + " extras=" + intent.getExtras());

        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
            (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create, resume and visible before
        // the wait loop begins.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // work runs on background threads too (core loading, http): let both settle
        long end = System.currentTimeMillis() + 1000L * Long.getLong("wait", 3);
        while (System.currentTimeMillis() < end) {
            // Idling runs what background threads have posted to the main thread so far; the sleep
            // gives them time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        System.out.println("== view tree of " + cls.getName());
        // android.R.id.content holds the activity's own views, so the window decor is not printed.
        dump(activity.findViewById(android.R.id.content), 0);
        System.out.println("== end");
    }

    private static void dump(View v, int depth) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            // Ids set in code with no resource entry throw NotFoundException and are printed in
            // hex instead.
            try {
                sb.append(" id=").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                sb.append(" id=0x").append(Integer.toHexString(v.getId()));
            }
        }
        // Visibility is printed as the raw constant, 4 for INVISIBLE and 8 for GONE.
        if (v.getVisibility() != View.VISIBLE) sb.append(" visibility=").append(v.getVisibility());
        if (v instanceof TextView) sb.append(" text=\"").append(((TextView) v).getText()).append('"');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
