/*
 * Runs the second activity of the 1 → 2 → 3 → 1 ring and forwards its lifecycle and key callbacks
 * to a MainPageProxy. onCreate sets the proxy's debug port, which differs from its siblings, names
 * SubPageActivity3 as the next subpage and turns subpage cleaning off, all before calling the
 * proxy's onCreate. Teardown calls (pause, stop, destroy) reach the proxy before super, and
 * startup calls reach it after, so the proxy always runs inside the activity's live window.
 */
package com.pelravo.js_view_app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class SubPageActivity2 extends Activity {

    public String TAG = "SubPageActivity2";
    public MainPageProxy mSubPageCommon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSubPageCommon = new MainPageProxy(this);
        mSubPageCommon.setDebugPort(9426);
        mSubPageCommon.setSubpageClass(SubPageActivity3.class);
        mSubPageCommon.setEnableCleanSubpage(false);
        mSubPageCommon.onCreate(savedInstanceState);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key the proxy reports as handled stops here and never reaches the activity's default
        // dispatch.
        if (mSubPageCommon.dispatchKeyEvent(event)) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onDestroy() {
        if (mSubPageCommon != null) {
            mSubPageCommon.onDestroy();
        }
        super.onDestroy();
        // Killing the current process ends every component in it, not just this activity, once
        // super.onDestroy has run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mSubPageCommon != null) {
            mSubPageCommon.onNewIntent(intent);
        }
    }

    @Override
    public void onPause() {
        if (mSubPageCommon != null) {
            mSubPageCommon.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSubPageCommon != null) {
            mSubPageCommon.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mSubPageCommon != null) {
            mSubPageCommon.onStart();
        }
    }

    @Override
    public void onStop() {
        if (mSubPageCommon != null) {
            mSubPageCommon.onStop();
        }
        super.onStop();
    }
}
