/*
 * Covers the container with a startup view while a mini-app loads, showing the app name and an
 * animated loading text. The MiniAppObserver callbacks drive it: onMiniAppStartLoad records the
 * app and shows the view, and success or failure of that app stops the animation and removes the
 * view. mLoading, mPaused and the view's presence together decide whether startAnim schedules the
 * animation.
 */
package com.pelravo.js_view_app.view;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.MiniAppObserver;
import com.pelravo.js_view_app.R;
import com.pelravo.js_view_app.bean.MiniAppParams;

/**
 * 启动画面：小程序开始加载时盖在 startupContain 上，加载成功或失败后移除。
 * 加载中的提示文字带一个动画，页面 pause 时停止，resume 时继续。
 */
public class DefaultStartupRenderer implements MiniAppObserver {
    public static final String TAG = "DefaultStartupRenderer";
    /**
     * Milliseconds between animation frames.
     */
    public static final int ANIM_INTERVAL = 500;
    public final ViewGroup mContainer;
    public final JSViewParent mJSViewParent;
    public MiniAppParams mParams;
    public MiniApp mLoadingApp;
    public View mStartupView;
    public TextView mLoadingText;
    public boolean mLoading;
    public boolean mPaused;
    public int mDots;
    public final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Each frame appends 0 to 3 dots to the loading string, cycling 1, 2, 3, 0, and re-arms
     * itself; it stops once hideStartup clears mLoadingText.
     */
    public final Runnable mAnimRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLoadingText == null) {
                return;
            }
            mDots = (mDots + 1) % 4;
            StringBuilder text = new StringBuilder(mContainer.getContext().getString(R.string.jsv_loading));
            for (int i = 0; i < mDots; i++) {
                text.append('.');
            }
            mLoadingText.setText(text);
            mHandler.postDelayed(this, ANIM_INTERVAL);
        }
    };

    public DefaultStartupRenderer(ViewGroup startupContain, JSViewParent jsViewParent, MiniAppParams params) {
        mContainer = startupContain;
        mJSViewParent = jsViewParent;
        mParams = params;
    }

    public boolean isShowing() {
        return mStartupView != null;
    }

    /**
     * Reuses an existing view, so a second call only refreshes the name and restarts the
     * animation.
     */
    public void showStartup() {
        if (mStartupView == null) {
            mStartupView = LayoutInflater.from(mContainer.getContext()).inflate(R.layout.jsv_startup, mContainer, false);
            mLoadingText = mStartupView.findViewById(R.id.tv_startup_loading);
            mContainer.addView(mStartupView);
        }
        TextView name = mStartupView.findViewById(R.id.tv_startup_name);
        // No params or no app name shows an empty name.
        name.setText(mParams == null || TextUtils.isEmpty(mParams.getAppName()) ? "" : mParams.getAppName());
        mLoading = true;
        startAnim();
    }

    public void hideStartup() {
        // Cancels the animation too, so a removed view is never updated.
        mHandler.removeCallbacks(mAnimRunnable);
        if (mStartupView != null) {
            mContainer.removeView(mStartupView);
            mStartupView = null;
            mLoadingText = null;
        }
    }

    /**
     * Leaves the view in place; the observer callbacks pair it with hideStartup to remove it.
     */
    public void stopLoading() {
        mLoading = false;
        mLoadingApp = null;
        mHandler.removeCallbacks(mAnimRunnable);
    }

    public void pause() {
        mPaused = true;
        mHandler.removeCallbacks(mAnimRunnable);
    }

    public void resume() {
        mPaused = false;
        startAnim();
    }

    /**
     * Clears any pending frame first, so repeated calls never run two animation chains.
     */
    private void startAnim() {
        mHandler.removeCallbacks(mAnimRunnable);
        if (mLoading && !mPaused && mStartupView != null) {
            mHandler.postDelayed(mAnimRunnable, ANIM_INTERVAL);
        }
    }

    @Override
    public void onMiniAppLoadFail(MiniApp miniApp, int error) {
        Log.d(TAG, "onMiniAppLoadFail:" + error);
        // With no recorded app any result closes the view; otherwise results from other apps are
        // ignored.
        if (mLoadingApp == null || miniApp == mLoadingApp) {
            stopLoading();
            hideStartup();
        }
    }

    @Override
    public void onMiniAppLoadSuccess(MiniApp miniApp) {
        if (mLoadingApp == null || miniApp == mLoadingApp) {
            stopLoading();
            hideStartup();
        }
    }

    @Override
    public void onMiniAppStartLoad(MiniApp miniApp) {
        // Params from the app replace the constructor's, so the name shown belongs to the app
        // being loaded.
        mLoadingApp = miniApp;
        if (miniApp.getParams() != null) {
            mParams = miniApp.getParams();
        }
        showStartup();
    }

    /**
     * Progress is not displayed.
     */
    @Override
    public void onMiniAppLoadProgress(MiniApp miniApp, int progress) {
    }
}
