/*
 * Hosts a stack of JSViewItem children, each running one MiniApp; the last child is the visible
 * foreground app and the earlier ones are hidden. loadParams either reuses a singleton-mode child
 * and sends it onNewIntent, or creates a MiniApp and passes it to loadParamsInternal, which adds a
 * view only once the shared JSViewCoreManager core is ready and in version range, and otherwise
 * waits on a core-loading listener. Adding and removing children drives onAppStart, onAppStop and
 * onAppRelease through onViewAdded and onViewRemoved, while load events reach MiniAppObservers
 * through one shared item listener. A warm-up pool keyed by caller id lets warmUpMiniApp preload
 * an item off-screen so warmLoadMiniApp can attach it later, and WarmUpInfo flags settle which of
 * the two finishes the job when they overlap.
 */
package com.pelravo.js_view_app.view;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.plugin.PluginManager;

import com.solvetra.jsview.EventPack;
import com.pelravo.js_view_app.JSViewController;
import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.JsviewStateNotify;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.MiniAppLifecycleCallback;
import com.pelravo.js_view_app.MiniAppObserver;
import com.pelravo.js_view_app.RuntimeBridgeCustom;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.Common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class JSViewParent extends FrameLayout {
    public static final String TAG = "JSViewParent";
    /**
     * Concrete type is picked in the constructor; every access locks the collection and dispatch
     * iterates over an array copy.
     */
    public final Collection<MiniAppObserver> mMiniAppObservers;
    public final Collection<MiniAppLifecycleCallback> mMiniAppLifecycleCallbacks;
    public JSViewController mJsViewController;
    public JsviewStateNotify mJsviewStateNotify;
    public RuntimeBridgeCustom mRuntimeBridgeCustom;
    /**
     * Entries are removed by warmLoadMiniApp, removeWarmed, clearJSView, or by
     * warmUpMiniAppInternal when a launch was requested before preloading finished.
     */
    public final SparseArray<WarmUpInfo> mWarmUpPool = new SparseArray<>();
    /**
     * -1 means unset; only values above zero are passed on to new items.
     */
    public int mMiniAppTimeout = -1;
    /**
     * Null until the first public addJavascriptInterface call; kept so each MiniApp created later
     * gets every bridge registered so far.
     */
    public Map<String, Object> mJSBridges;
    /**
     * Holds only one pending app, so a second load issued before the core is ready overwrites the
     * first and only the latest one is loaded.
     */
    public MiniApp mLoadAppWhenCoreReady;
    public PluginManager mPluginManager;
    /**
     * One instance is shared by every item created here and relays each load event to all
     * registered observers.
     */
    public final JSViewItem.JSViewItemStateListener mJsViewItemStateListener = new JSViewItem.JSViewItemStateListener() {
        @Override
        public void onLoadSuccess(JSViewItem jsViewItem) {
            // Copying to an array under the lock lets an observer unregister itself during the
            // callback without disturbing this loop.
            synchronized (mMiniAppObservers) {
                Object[] observers = mMiniAppObservers.toArray();
                for (Object observer:observers) {
                    ((MiniAppObserver) observer).onMiniAppLoadSuccess(jsViewItem.getMiniApp());
                }
            }
            // After a successful load the core listener is unregistered and dropped, so the core
            // manager no longer holds it.
            if (mCoreLoadingStateListener != null) {
                JSViewCoreManager.getInstance().unregisterCoreLoadingStateListener(mCoreLoadingStateListener);
                mCoreLoadingStateListener = null;
            }
        }

        @Override
        public void onLoadFail(JSViewItem jsViewItem, int errorCode) {
            synchronized (mMiniAppObservers) {
                Object[] observers = mMiniAppObservers.toArray();
                for (Object observer:observers) {
                    ((MiniAppObserver) observer).onMiniAppLoadFail(jsViewItem.getMiniApp(), errorCode);
                }
            }
        }

        @Override
        public void onLoadProgress(JSViewItem jsViewItem, int progress) {
            synchronized (mMiniAppObservers) {
                Object[] observers = mMiniAppObservers.toArray();
                for (Object observer:observers) {
                    ((MiniAppObserver) observer).onMiniAppLoadProgress(jsViewItem.getMiniApp(), progress);
                }
            }
        }

        @Override
        public void onStartLoad(JSViewItem jsViewItem) {
            synchronized (mMiniAppObservers) {
                Object[] observers = mMiniAppObservers.toArray();
                for (Object observer:observers) {
                    ((MiniAppObserver) observer).onMiniAppStartLoad(jsViewItem.getMiniApp());
                }
            }
        }
    };
    /**
     * Registered by loadParamsInternal while the core is still loading; it decides what happens to
     * mLoadAppWhenCoreReady once loading ends.
     */
    public JSViewCoreManager.CoreLoadingStateListener mCoreLoadingStateListener = new JSViewCoreManager.CoreLoadingStateListener() {
        @Override
        public void onCoreFail(String msg) {
            Log.e(TAG, "onCoreFail:" + msg);
            //添加重新初始化内核
            mLoadAppWhenCoreReady.setReloadAble(new MiniApp.ReloadAble() {
                @Override
                public void reload(MiniApp app) {
                    loadParamsInternal(app);
                }
            });
            synchronized (mMiniAppObservers) {
                Object[] observers = mMiniAppObservers.toArray();
                for (Object observer:observers) {
                    ((MiniAppObserver) observer).onMiniAppLoadFail(mLoadAppWhenCoreReady, -2);//初始化内核失败
                }
            }
        }

        @Override
        public void onCoreStartLoad() {

        }

        @Override
        public void onCoreReady(int version) {
            // Clearing the field first means the new item's onLoadSuccess finds it null and skips
            // unregistering again.
            mCoreLoadingStateListener = null;
            // Any exception, such as the IllegalArgumentException from checkParams, is only
            // printed, so the pending app is still cleared below.
            try {
                loadParamsInternal(mLoadAppWhenCoreReady);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mLoadAppWhenCoreReady = null;
        }

        @Override
        public void onProgress(int total, int downloaded, int speed, int progress, String msg) {

        }
    };

    /**
     * Starts true, so the first focus gain after attaching does not fire an extra onAppStart.
     */
    public boolean mWindowFocus = true;

    public JSViewParent(@NonNull Context context) {
        this(context, null);
    }

    public JSViewParent(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context,attrs, 0);
    }

    public JSViewParent(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // ArraySet exists from API 23 (M); on older devices ArrayList is used, which accepts
        // duplicates, so the same listener registered twice is called twice there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mMiniAppObservers = new ArraySet<>();
            mMiniAppLifecycleCallbacks = new ArraySet<>();
        } else {
            mMiniAppObservers = new ArrayList<>();
            mMiniAppLifecycleCallbacks = new ArrayList<>();
        }
    }

    /**
     * The finish hook removes the view, and removal runs onViewRemoved, which stops, releases and
     * notifies for this app.
     */
    private void addMiniApp(MiniApp miniApp) {
        Log.d(TAG, "addMiniApp:" + miniApp.getParams());
        JSViewItem view = new JSViewItem(getContext());
        if (mMiniAppTimeout > 0)
            view.setMiniAppTimeout(mMiniAppTimeout);
        view.setRuntimeBridgeCustom(mRuntimeBridgeCustom);
        view.setJsViewController(mJsViewController);
        view.setJsViewItemStateListener(mJsViewItemStateListener);
        view.setPluginManager(mPluginManager);
        miniApp.setFinishAble(new MiniApp.FinishAble() {
            @Override
            public void finish(MiniApp miniApp) {
                miniApp.setFinishAble(null);
                removeView(view);
            }
        });
        // The app is loaded before addView because onViewAdded reads getMiniApp() from the child
        // to send onAppStart.
        view.loadMiniApp(miniApp);
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (mJsviewStateNotify != null) {
            mJsviewStateNotify.JsviewCreate(view.getJsView());
        }
    }

    /**
     * Both checks throw, so a null params object or an empty URL never reaches the core check or
     * view creation.
     */
    private void checkParams(MiniAppParams params) {
        if (params == null) {
            throw new IllegalArgumentException("MiniAppParams is null");
        }
        if (TextUtils.isEmpty(params.getUrl())) {
            throw new IllegalArgumentException("MiniAppParams.getUrl() is null");
        }
    }

    /**
     * 加载MiniApp
     */
    private void loadParamsInternal(MiniApp miniApp) {
        // Three outcomes: core ready and version in range adds a view; core ready but version out
        // of range reports failure; core not ready parks the app until the core listener fires.
        checkParams(miniApp.getParams());
        if (JSViewCoreManager.getInstance().isCoreReady()) {
            if (JSViewCoreManager.getInstance().isCoreVersionInRange(getContext(), miniApp.getParams().getCoreVersionRangeWithDefault())) {
                addMiniApp(miniApp);
            } else {
                // Out of range: observers get error code -4, then lifecycle callbacks get
                // onAppRelease so the earlier onAppCreate is balanced; no view is added.
                synchronized (mMiniAppObservers) {
                    Object[] observers = mMiniAppObservers.toArray();
                    for (Object observer:observers) {
                        ((MiniAppObserver) observer).onMiniAppLoadFail(miniApp, -4);
                    }
                }
                synchronized (mMiniAppLifecycleCallbacks) {
                    Object[] callbacks = mMiniAppLifecycleCallbacks.toArray();
                    for (Object callback:callbacks) {
                        ((MiniAppLifecycleCallback) callback).onAppRelease(miniApp);
                    }
                }
            }
        } else {
            mLoadAppWhenCoreReady = miniApp;
            // Unregistering first keeps the listener from being registered twice when several
            // loads arrive before the core is ready.
            JSViewCoreManager.getInstance().unregisterCoreLoadingStateListener(mCoreLoadingStateListener);
            JSViewCoreManager.getInstance().registerCoreLoadingStateListener(mCoreLoadingStateListener);
            // Core loading starts only if it is not already running; either way the registered
            // listener receives the result.
            if (!JSViewCoreManager.getInstance().isCoreLoading()) {
                JSViewCoreManager.getInstance().loadCore((Application) getContext().getApplicationContext(), miniApp.getParams().getCoreVersionRangeWithDefault());
            }
        }
    }

    /**
     * Copies every stored bridge onto a fresh MiniApp before it loads; does nothing when no bridge
     * has been registered.
     */
    private void addJavascriptInterface(MiniApp miniApp) {
        if (mJSBridges != null) {
            for (Map.Entry<String, Object> entry:mJSBridges.entrySet()) {
                miniApp.addJavascriptInterface(entry.getValue(), entry.getKey());
            }
        }
    }
    /**
     * Java侧添加注入Javascript的接口
     * */
    public synchronized void addJavascriptInterface(Object object, String name) {
        // The map is created lazily, ArrayMap on KitKat and later; putting an existing name
        // replaces the earlier object.
        if (mJSBridges == null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mJSBridges = new ArrayMap<>();
            } else {
                mJSBridges = new HashMap<>();
            }
        }
        mJSBridges.put(name, object);
        // Also injects into each live child; the cast holds because addView accepts only
        // JSViewItem. Pooled warm-up items are not children, so they keep only the bridges present
        // when they were warmed.
        for (int i = 0; i < getChildCount(); i ++)
            ((JSViewItem) getChildAt(i)).getMiniApp().addJavascriptInterface(object, name);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The other ViewGroup.addView overloads route into this one, so this check covers every
        // way a child is added here.
        if (!(child instanceof JSViewItem)) {
            throw new IllegalArgumentException("Only support add JSViewItem,child=" + child);
        }
        super.addView(child, index, params);
    }

    /** release warmed js views and remove all js views */
    public void clearJSView() {
        // Each pooled item is released before the pool is cleared; removeAllViews then runs
        // onViewRemoved for every child.
        for (int i = 0; i < mWarmUpPool.size(); i ++) {
            releaseWarmed(mWarmUpPool.valueAt(i));
        }
        mWarmUpPool.clear();
        removeAllViews();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG, "dispatchKeyEvent:" + event);
        Log.d(TAG, "current focus:" + getFocusedChild() + " top:" + getTopJSView());
        // Children handle the key first; an unhandled BACK down is consumed whenever an item
        // exists, but nothing is closed here, since goBack is the call that finishes the top app.
        boolean handled = super.dispatchKeyEvent(event);
        if (!handled) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                JSViewItem viewItem = getTopJSView();
                if (viewItem != null) {
                    return true;
                }
            }
        }
        return handled;
    }

    /**获取最上层的JSViewItem*/
    @Nullable
    public JSViewItem getTopJSView() {
        // The last child is the top because addView appends and bringToFront moves a child to the
        // end.
        return getChildCount() > 0 ? ((JSViewItem) getChildAt(getChildCount() - 1)) : null;
    }

    /**获取JSViewController*/
    public JSViewController getJsViewController() {
        return mJsViewController;
    }

    /** 关闭最上层的JSView。
     * 存在最上层JSView时返回true，否则返回false
     * */
    public boolean goBack() {
        JSViewItem viewItem = getTopJSView();
        if (viewItem != null) {
            // finish() runs the FinishAble set when the item was added, which removes the view and
            // lets onViewRemoved reveal the next app.
            viewItem.getMiniApp().finish();
            return true;
        }
        return false;
    }

    /**
     * 加载MiniApp
     */
    public void loadParams(MiniAppParams params) {
        JSViewItem targetViewItem = null;
        // Reuse happens only for a non-empty app name in singleton launch mode; the first child
        // with that name wins.
        if (!TextUtils.isEmpty(params.getAppName()) && params.getLaunchMode() == MiniAppParams.LAUNCH_MODE_SINGLETON) {//singleton
            for (int index = 0; index < getChildCount(); index ++) {
                JSViewItem childView = (JSViewItem) getChildAt(index);
                if (params.getAppName().equals(childView.getMiniAppName())) {
                    targetViewItem = childView;
                    break;
                }
            }
        }

        if (targetViewItem != null) {
            //已经存在，走onNewIntent逻辑
            Log.d(TAG, "do resume!!!");
            // Only a hidden match is swapped in; a visible match is already the top, so it just
            // gets the new intent.
            if (targetViewItem.getVisibility() != VISIBLE) {//不是前台，走resume逻辑
                //把之前的应用stop掉
                JSViewItem oldView = getTopJSView();
                oldView.setVisibility(GONE);
                synchronized (mMiniAppLifecycleCallbacks) {
                    Object[] callbacks = mMiniAppLifecycleCallbacks.toArray();
                    for (Object callback:callbacks) {
                        ((MiniAppLifecycleCallback) callback).onAppStop(oldView.getMiniApp());
                    }
                }

                //再resume 当前应用
                targetViewItem.bringToFront();
                // bringToFront has already moved the target to the last index, so getTopJSView now
                // returns it; making it visible pairs with onAppStart.
                targetViewItem.setVisibility(VISIBLE);
                synchronized (mMiniAppLifecycleCallbacks) {
                    Object[] callbacks = mMiniAppLifecycleCallbacks.toArray();
                    for (Object callback:callbacks) {
                        ((MiniAppLifecycleCallback) callback).onAppStart(targetViewItem.getMiniApp());
                    }
                }
            }

            //通知走intent逻辑
            targetViewItem.getMiniApp().getParams().setKey(params.getKey());
            // Only the key is copied into the existing app's params; the new URL is delivered as
            // an onNewIntent event rather than reloading the item.
            EventPack pack = new EventPack();
            pack.put("url", params.getUrl());
            targetViewItem.emitEvent("onNewIntent", pack);
            return;
        }
        // No reusable child: a new MiniApp gets the stored bridges and an onAppCreate before
        // loading starts.
        MiniApp miniApp = new MiniApp();
        miniApp.setParams(params);

        addJavascriptInterface(miniApp);

        synchronized (mMiniAppLifecycleCallbacks) {
            Object[] callbacks = mMiniAppLifecycleCallbacks.toArray();
            for (Object callback:callbacks) {
                ((MiniAppLifecycleCallback) callback).onAppCreate(miniApp);
            }
        }
        loadParamsInternal(miniApp);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        JSViewItem viewToOnStop = null;
        // After the append the previous top sits at the second-to-last index; with a single child
        // there is nothing to stop.
        if (getChildCount() > 1) {
            viewToOnStop = (JSViewItem) getChildAt(getChildCount() - 2);
        }

        if (viewToOnStop != null) {
            viewToOnStop.setVisibility(GONE);

            synchronized (mMiniAppLifecycleCallbacks) {
                Object[] callbacks = mMiniAppLifecycleCallbacks.toArray();
                for (Object callback:callbacks) {
                    ((MiniAppLifecycleCallback) callback).onAppStop(viewToOnStop.getMiniApp());
                }
            }
        }

        // Every newly added child is started, including warmed items attached through
        // warmLoadMiniAppInternal.
        synchronized (mMiniAppLifecycleCallbacks) {
            Object[] callbacks = mMiniAppLifecycleCallbacks.toArray();
            for (Object callback:callbacks) {
                ((MiniAppLifecycleCallback) callback).onAppStart(((JSViewItem) child).getMiniApp());
            }
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        Log.e(TAG, "onViewRemoved:" + child);
        JSViewItem removedItem = (JSViewItem) child;

        // Only a visible, foreground item is stopped; hidden items were already stopped when they
        // were covered.
        if (child.getVisibility() == VISIBLE) { //onStop
            synchronized (mMiniAppLifecycleCallbacks) {
                Object[] callbacks = mMiniAppLifecycleCallbacks.toArray();
                for (Object callback:callbacks) {
                    ((MiniAppLifecycleCallback) callback).onAppStop(removedItem.getMiniApp());
                }
            }
        }

        synchronized (mMiniAppLifecycleCallbacks) {
            Object[] callbacks = mMiniAppLifecycleCallbacks.toArray();
            for (Object callback:callbacks) {
                ((MiniAppLifecycleCallback) callback).onAppRelease(removedItem.getMiniApp());
            }
        }
        if (mJsviewStateNotify != null) {
            mJsviewStateNotify.JsviewRelease(removedItem.getJsView());
        }
        // The listener is detached before release so state events from the released item stop
        // reaching observers.
        removedItem.setJsViewItemStateListener(null);
        removedItem.release();
        // Visibility is read after release; when the foreground item left, the new top is shown
        // and started. Example: stack A, B with B visible; finishing B leaves A on top and GONE,
        // so A becomes VISIBLE and gets onAppStart. Removing a hidden A leaves B untouched.
        if(child.getVisibility() == VISIBLE) { //start
            JSViewItem resumeView = getTopJSView();
            if (resumeView != null) {
                if (resumeView.getVisibility() != VISIBLE) {
                    resumeView.setVisibility(VISIBLE);

                    synchronized (mMiniAppLifecycleCallbacks) {
                        Object[] callbacks = mMiniAppLifecycleCallbacks.toArray();
                        for (Object callback:callbacks) {
                            ((MiniAppLifecycleCallback) callback).onAppStart(resumeView.getMiniApp());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        JSViewItem topView = getTopJSView();
        // Losing focus stops the top app; regaining it starts the top app only after a recorded
        // loss. Example: true, then false fires onAppStop, then true fires onAppStart.
        if (topView != null) {
            synchronized (mMiniAppLifecycleCallbacks) {
                Object[] callbacks = mMiniAppLifecycleCallbacks.toArray();
                for (Object callback:callbacks) {
                    if (hasWindowFocus) {
                        if (!mWindowFocus) {
                            ((MiniAppLifecycleCallback) callback).onAppStart(topView.getMiniApp());
                        }
                    } else {
                        ((MiniAppLifecycleCallback) callback).onAppStop(topView.getMiniApp());
                    }
                }
            }
        }
        // Updated even with no children, so the next change compares against the real last state.
        mWindowFocus = hasWindowFocus;
    }

    /**注册MiniAppLifecycleCallback*/
    public void registerMiniAppLifecycleCallback(MiniAppLifecycleCallback callback) {
        // Null is ignored; on API 23 and later a second add of the same instance has no effect.
        if (callback == null)
            return;
        synchronized (mMiniAppLifecycleCallbacks) {
            mMiniAppLifecycleCallbacks.add(callback);
        }
    }

    /**注册MiniAppObserver*/
    public void registerMiniAppObserver(MiniAppObserver observer) {
        if (observer == null)
            return;
        synchronized (mMiniAppObservers) {
            mMiniAppObservers.add(observer);
        }
    }

    /**移除预热*/
    public void removeWarmed(int warmUpId) {
        // releaseWarmed accepts null, so an unknown id simply does nothing.
        WarmUpInfo info = mWarmUpPool.get(warmUpId);
        releaseWarmed(info);
        if (info == null)
            return;
        mWarmUpPool.remove(warmUpId);
    }

    /**设置{@link JSViewController}*/
    public void setJsViewController(JSViewController jsViewController) {
        this.mJsViewController = jsViewController;
    }

    /**
     *  设置状态通知器
     * */
    @Deprecated
    public void setJsviewStateNotify(JsviewStateNotify jsviewStateNotify) {
        this.mJsviewStateNotify = jsviewStateNotify;
    }

    /**
     *  设置状态通知器
     * */
    @Deprecated
    public void setRuntimeBridgeCustom(RuntimeBridgeCustom runtimeBridgeCustom) {
        this.mRuntimeBridgeCustom = runtimeBridgeCustom;
    }

    /** 设置MiniApp加载超时
     * @param miniAppTimeout 超时时间
     * */
    public void setMiniAppTimeout(int miniAppTimeout) {
        // Zero or a negative value leaves new items at their own default timeout.
        this.mMiniAppTimeout = miniAppTimeout;
    }

    /** 设置插件管理器
     * @param pluginManager 插件管理器实例
     * */
    public void setPluginManager(PluginManager pluginManager) {
        this.mPluginManager = pluginManager;
    }

    /**注销MiniAppLifecycleCallback*/
    public void unregisterMiniAppLifecycleCallback(MiniAppLifecycleCallback callback) {
        synchronized (mMiniAppLifecycleCallbacks) {
            mMiniAppLifecycleCallbacks.remove(callback);
        }
    }

    /**注销MiniAppObserver*/
    public void unregisterMiniAppObserver(MiniAppObserver observer) {
        synchronized (mMiniAppObservers) {
            mMiniAppObservers.remove(observer);
        }
    }

    private void releaseWarmed(WarmUpInfo info) {
        if (info == null)
            return;
        // The cancel flag is read by warmUpMiniAppInternal, so a warm-up whose URL is still being
        // resolved builds no item afterwards.
        info.setWarmUpCancel(true);
        JSViewItem item = info.getJSViewItem();
        if (item != null) {
            item.release();
            synchronized (mMiniAppLifecycleCallbacks) {
                Object[] callbacks = mMiniAppLifecycleCallbacks.toArray();
                for (Object callback:callbacks) {
                    ((MiniAppLifecycleCallback)callback).onAppRelease(item.getMiniApp());
                }
            }
            if (mJsviewStateNotify != null) {
                mJsviewStateNotify.JsviewRelease(item.getJsView());
            }
            if (item.getJsView() != null) {
                //较新内核可直接关闭视图，否则借父布局挂载后移除
                if (JSViewCoreManager.getInstance().getIntCoreVersion() >= 811149) {
                    item.getJsView().closeView();
                } else {
                    // The item is attached to this view's parent, not this view, so onViewAdded
                    // and onViewRemoved here do not fire start, stop or release callbacks for it;
                    // with no parent the view is not closed.
                    ViewGroup viewParent = (ViewGroup) getParent();
                    if (viewParent != null) {
                        item.setVisibility(GONE);
                        viewParent.addView(item);
                        viewParent.removeView(item);
                    }
                }
            }
        }
    }

    /**
     * Attaches a pooled item: merges params, wires controller, listener and finish hook, then
     * addView runs onViewAdded, which hides and stops the previous top before warmLoad starts.
     */
    private void warmLoadMiniAppInternal(WarmUpInfo info, MiniAppParams params) {
        JSViewItem item = info.getJSViewItem();
        Log.d(TAG, "warmLoadMiniAppInternal:" + params);
        if (item != null) {
            // When the item was warmed without a URL, the incoming params become the item's params
            // after replace() with the old ones; otherwise the item's own params are updated from
            // the incoming ones.
            if (params != null && TextUtils.isEmpty(item.getMiniApp().getParams().getUrl())) {
                params.replace(item.getMiniApp().getParams());
                item.getMiniApp().setParams(params);
            } else {
                item.getMiniApp().getParams().replace(params);
            }
            item.setJsViewController(mJsViewController);
            item.setJsViewItemStateListener(mJsViewItemStateListener);
            item.getMiniApp().setFinishAble(new MiniApp.FinishAble() {
                @Override
                public void finish(MiniApp miniApp) {
                    miniApp.setFinishAble(null);
                    removeView(item);
                }
            });
            addView(item, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // A null params object passes a null URL to warmLoad.
            item.getJsView().warmLoad(params == null ? null : params.getUrl());
        }
    }

    /**
     * 启动小程序，复用已经预热的JSView
     * @param warmUpId 预热id
     * @param newParams 替换原有参数的参数
     */
    public void warmLoadMiniApp(int warmUpId, MiniAppParams newParams) {
        // The entry is removed before anything else, so each warm-up id launches at most once and
        // an unknown id is a no-op.
        WarmUpInfo info = mWarmUpPool.get(warmUpId);
        mWarmUpPool.remove(warmUpId);
        if (info == null) {
            return;
        }
        // URL path: if warm-up is still resolving its own URL, only warmLoaded is set, and
        // warmUpMiniAppInternal later performs a normal load instead of preloading.
        if (newParams != null && !TextUtils.isEmpty(newParams.getUrl())) {//url
            if (info.isWarmUpping()) {//warmUping, set warmLoaded
                info.setWarmLoaded(true);
            } else {
                int result = Common.getLoadUrlAndParams(newParams.getUrl(), new Common.CommonResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        MiniAppParams params = (MiniAppParams) data;
                        params.replace(newParams);
                        // post() puts the work on this view's message queue; a failed warm-up
                        // falls back to a normal loadParams with the resolved params.
                        post(() -> {
                            if (info.isWarmUpFail()) {
                                loadParams(params);
                            } else {
                                warmLoadMiniAppInternal(info, params);
                            }

                        });
                    }

                    @Override
                    public void onFail(int reason) {
                        Log.e(TAG, "Get Min App Url failed, reason:" + reason);
                    }
                });
                // A negative synchronous result is only logged; no fallback load runs.
                if (result < 0) {
                    Log.e(TAG, "Get Warmup Min App Url failed, result:" + result);
                }
            }
        } else {//params
            // Without a URL, a failed warm-up leaves nothing to attach, so the launch is dropped.
            if (info.isWarmUpFail()) {
                //prewarm failed
                return;
            }
            if (info.isWarmUpping()) {
                info.setWarmLoaded(true);
            } else {
                warmLoadMiniAppInternal(info, newParams);
            }
        }
    }

    private void warmUpMiniAppInternal(final int warmUpId, WarmUpInfo info, MiniAppParams params) {
        // A launch requested during URL resolution skips preloading. Example: warmUpMiniApp(7,
        // urlParams) starts resolving, warmLoadMiniApp(7, p) sets warmLoaded, then resolution ends
        // here and calls loadParams with the resolved params.
        if (info.isWarmLoaded()) {
            loadParams(params);
            mWarmUpPool.remove(warmUpId);
            return;
        }
        // Set by releaseWarmed when removeWarmed or clearJSView ran before resolution finished.
        if (info.isWarmUpCancel())
            return;

        MiniApp miniApp = new MiniApp();
        miniApp.setParams(params);

        JSViewItem item = new JSViewItem(getContext());
        if (mMiniAppTimeout > 0)
            item.setMiniAppTimeout(mMiniAppTimeout);
        item.setRuntimeBridgeCustom(mRuntimeBridgeCustom);
        item.setPluginManager(mPluginManager);
        // Cleared once the item exists (or the url fails to resolve), so a later warmLoadMiniApp
        // goes straight to warmLoadMiniAppInternal (or the fallback load) instead of just setting
        // warmLoaded.
        info.setJSViewItem(item);
        // Cleared once the item exists, so a later warmLoadMiniApp attaches it instead of only
        // setting warmLoaded.
        info.setWarmUpping(false);

        addJavascriptInterface(miniApp);
        synchronized (mMiniAppLifecycleCallbacks) {
            Object[] callbacks = mMiniAppLifecycleCallbacks.toArray();
            for (Object callback:callbacks) {
                ((MiniAppLifecycleCallback) callback).onAppCreate(miniApp);
            }
        }
        // The item is loaded but not added as a child; it stays off-screen until warmLoadMiniApp
        // attaches it.
        item.loadMiniApp(miniApp, true);

        if (mJsviewStateNotify != null) {
            mJsviewStateNotify.JsviewCreate(item.getJsView());
        }
    }
    /**预热*/
    public void warmUpMiniApp(final int warmUpId, final MiniAppParams newParams) {
        // A new entry is stored before any work starts, so warmUpping is already true if
        // warmLoadMiniApp arrives during URL resolution.
        WarmUpInfo warmUpInfo = new WarmUpInfo();
        warmUpInfo.setWarmUpping(true);
        mWarmUpPool.put(warmUpId, warmUpInfo);
        // An empty URL means the params are complete and preloading runs at once; otherwise the
        // URL is resolved into params first.
        if (TextUtils.isEmpty(newParams.getUrl())) {//params
            warmUpMiniAppInternal(warmUpId, warmUpInfo, newParams);
        } else {//url
            int result = Common.getLoadUrlAndParams(newParams.getUrl(), new Common.CommonResultCallback() {
                @Override
                public void onSuccess(Object data) {
                    MiniAppParams params = (MiniAppParams) data;
                    params.replace(newParams);
                    post(() -> warmUpMiniAppInternal(warmUpId, warmUpInfo, params));
                }

                @Override
                public void onFail(int reason) {
                    Log.e(TAG, "Get Min App Url failed, reason:" + reason);
                    // Failure marks the entry failed and not in progress; if a launch was already
                    // requested, the original params go to the controller to open in a new tab.
                    warmUpInfo.setWarmUpFail(true);
                    warmUpInfo.setWarmUpping(false);
                    if (warmUpInfo.isWarmLoaded()) {
                        //已请求启动，改为在新标签中打开
                        if (mJsViewController != null)
                            mJsViewController.openMiniAppInNewTab(newParams);
                    }
                }
            });
            // A negative synchronous result gets the same handling as onFail: flags set, and a
            // pending launch is redirected to a new tab when a controller is set.
            if (result < 0) {
                Log.e(TAG, "Get Warmup Min App Url failed, result:" + result);
                warmUpInfo.setWarmUpFail(true);
                warmUpInfo.setWarmUpping(false);
                if (warmUpInfo.isWarmLoaded() && mJsViewController != null) {
                    mJsViewController.openMiniAppInNewTab(newParams);
                }
            }
        }
    }
}
