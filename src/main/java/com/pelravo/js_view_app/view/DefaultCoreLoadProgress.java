/*
 * Listens for core download events and shows a progress view inside the given container. Every
 * callback posts to a main-looper Handler, so view work runs on the main thread whichever thread
 * reports. The view is inflated on the first progress report with a positive total and removed
 * when the core is ready or fails, after which a new report inflates it again.
 */
package com.pelravo.js_view_app.view;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.R;

/**
 * 内核下载进度：在 coreDownLoad 中显示内核下载的百分比，内核就绪或失败后隐藏。
 */
public class DefaultCoreLoadProgress implements JSViewCoreManager.CoreLoadingStateListener {
    public static final String TAG = "DefaultCoreLoadProgress";
    public final FrameLayout mContainer;
    public View mProgressView;
    public TextView mProgressText;
    public ProgressBar mProgressBar;
    public final Handler mHandler = new Handler(Looper.getMainLooper());

    public DefaultCoreLoadProgress(FrameLayout coreDownLoad) {
        mContainer = coreDownLoad;
    }

    @Override
    public void onCoreFail(String msg) {
        Log.e(TAG, "onCoreFail:" + msg);
        // hide runs on the main thread and does nothing when no progress view is showing.
        mHandler.post(this::hide);
    }

    /**
     * Nothing is shown until the first progress report.
     */
    @Override
    public void onCoreStartLoad() {
    }

    @Override
    public void onCoreReady(int version) {
        mHandler.post(this::hide);
    }

    /**
     * @param total 总字节数
     * @param downloaded 已下载字节数
     */
    @Override
    public void onProgress(int total, int downloaded, int speed, int progress, String msg) {
        mHandler.post(() -> {
            // A non-positive total is skipped, which also keeps the division below from dividing
            // by zero.
            if (mContainer == null || total <= 0) {
                return;
            }
            if (mProgressView == null) {
                mProgressView = LayoutInflater.from(mContainer.getContext()).inflate(R.layout.jsv_core_load_progress, mContainer, false);
                mProgressText = mProgressView.findViewById(R.id.tv_core_progress);
                mProgressBar = mProgressView.findViewById(R.id.pb_core_progress);
                mContainer.addView(mProgressView);
            }
            // The long multiply keeps large byte counts from overflowing int, since 30,000,000 ×
            // 100 exceeds its range; 512 of 2048 bytes gives 25.
            int percent = (int) (downloaded * 100L / total);
            mProgressBar.setProgress(percent);
            mProgressText.setText(mContainer.getContext().getString(R.string.jsv_core_loading, percent));
        });
    }

    private void hide() {
        if (mProgressView != null) {
            mContainer.removeView(mProgressView);
            mProgressView = null;
        }
    }
}
