/*
 * Thin Activity that forwards every lifecycle call and key event to a MainPageProxy built in
 * onCreate. Teardown calls (pause, stop, destroy) reach the proxy before super, while startup
 * calls (start, resume, new intent) reach it after super, so the proxy always works with a live
 * Activity.
 */
package com.pelravo.js_view_app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class MainActivity extends Activity {

    public MainPageProxy mMainPage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainPage = new MainPageProxy(this);
        mMainPage.onCreate(savedInstanceState);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The proxy sees key events first. The default dispatch runs only when it does not consume
        // them.
        return mMainPage.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onDestroy() {
        mMainPage.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mMainPage.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        mMainPage.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMainPage.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        mMainPage.onStart();
    }

    @Override
    public void onStop() {
        mMainPage.onStop();
        super.onStop();
    }
}
