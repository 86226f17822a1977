/*
 * Builds one FrameLayout overlay with three children, all starting hidden: a bottom-centred strip
 * with progress text and bar, a centred loading label, and a top-right list of failed plugins. The
 * methods only switch these views between states. Every timed action goes through uiHandler on the
 * main looper, so the dot animation and the five-second hide of the error list run on the UI
 * thread. Sizes are given in pixels multiplied by scale, so one layout fits different screen
 * densities. The caller must attach contentView to a window for any of it to show.
 */
package app.plugin.manager.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.plugin.entity.PluginEntity;

import plugin.manager.ui.PluginListAdapter;

import java.util.List;

/**
 * 插件下载进度、加载中提示和加载失败列表, 由PluginManager的handler驱动
 */
public class DownloadProgressView {

    public Context context;
    public float scale;
    public FrameLayout contentView;
    public LinearLayout progressLayout;
    public TextView progressText;
    public ProgressBar progressBar;
    public TextView loadingView;
    public ListView errorList;
    /**
     * Bound to the main looper, so the runnables posted here always touch views on the UI thread,
     * whichever thread posts them.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper());
    public boolean downloadFinished = false;
    public boolean closed = false;
    /**
     * Number of dots after the loading text, kept in the range 0 to 3.
     */
    public int loadingDots = 0;

    /** 加载中提示的省略号动画, 提示可见时循环 */
    public Runnable loadingRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once the label is hidden, because the next tick returns
            // without posting again.
            if (loadingView.getVisibility() != View.VISIBLE) {
                return;
            }
            // The count wraps at 4, so the text cycles through no dots, ".", "..", "..." and then
            // back to none, one step every 300 ms.
            loadingDots = (loadingDots + 1) % 4;
            loadingView.setText("插件加载中" + "...".substring(0, loadingDots));
            uiHandler.postDelayed(this, 300);
        }
    };

    public Runnable hideErrorsRunnable = new Runnable() {
        @Override
        public void run() {
            errorList.setVisibility(View.GONE);
        }
    };

    public DownloadProgressView(Context context, float scale) {
        this.context = context;
        this.scale = scale;
        // Text size in pixels, for example 20 * 1.5 = 30 px when scale is 1.5.
        float textSize = 20 * scale;
        contentView = new FrameLayout(context);

        progressLayout = new LinearLayout(context);
        progressLayout.setOrientation(LinearLayout.VERTICAL);
        progressLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        progressLayout.setBackgroundColor(0x99000000);
        progressText = new TextView(context);
        progressText.setTextColor(Color.WHITE);
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        progressLayout.addView(progressText);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // The bar is 400 by 10 units before scaling, so at scale 2 it measures 800 by 20 px.
        progressLayout.addView(progressBar, new LinearLayout.LayoutParams((int) (400 * scale), (int) (10 * scale)));
        progressLayout.setVisibility(View.GONE);
        contentView.addView(progressLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));

        loadingView = new TextView(context);
        loadingView.setTextColor(Color.WHITE);
        loadingView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        loadingView.setText("插件加载中");
        loadingView.setVisibility(View.GONE);
        contentView.addView(loadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        errorList = new ListView(context);
        errorList.setBackgroundColor(0x99000000);
        errorList.setVisibility(View.GONE);
        contentView.addView(errorList, new FrameLayout.LayoutParams((int) (360 * scale),
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
    }

    public void updateProgress(long downloadSize, long totalSize) {
        // Computed in long arithmetic before the cast, for example 512 of 2048 bytes gives 25. A
        // total of zero or less shows 0 rather than dividing by zero.
        int percent = totalSize > 0 ? (int) (downloadSize * 100 / totalSize) : 0;
        progressBar.setProgress(percent);
        progressText.setText("插件下载中 " + percent + "%");
    }

    /** 全部插件下载并加载结束: 收起进度和加载中提示 */
    public void updateFinish() {
        // Removing the pending tick first means the dot loop cannot post again after the label is
        // hidden.
        uiHandler.removeCallbacks(loadingRunnable);
        loadingView.setVisibility(View.GONE);
        progressBar.setProgress(0);
        progressLayout.setVisibility(View.GONE);
        downloadFinished = false;
    }

    /** 列出加载失败的插件(名称和状态码), 5秒后收起 */
    public void showErrors(List<PluginEntity> failedEntities) {
        if (failedEntities == null || failedEntities.size() == 0) {
            return;
        }
        errorList.setAdapter(new PluginListAdapter(context, failedEntities, 20 * scale));
        errorList.setVisibility(View.VISIBLE);
        // A second call restarts the five-second timer instead of letting an earlier timer hide
        // the new list too soon.
        uiHandler.removeCallbacks(hideErrorsRunnable);
        uiHandler.postDelayed(hideErrorsRunnable, 5000);
    }
}
