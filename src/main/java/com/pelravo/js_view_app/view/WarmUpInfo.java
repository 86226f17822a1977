package com.pelravo.js_view_app.view;

/**
 * State of one warm-up in JSViewParent's pool: the item once made, and the warm-up flags.
 */
public class WarmUpInfo {
    public JSViewItem mJSViewItem;
    /** the url is still being resolved, no item yet */
    public boolean mWarmUpping;
    /** a launch was asked for while warming up */
    public boolean mWarmLoaded;
    /** the url could not be resolved */
    public boolean mWarmUpFail;
    /** removed before it was used */
    public boolean mWarmUpCancel;

    public JSViewItem getJSViewItem() {
        return mJSViewItem;
    }

    public void setJSViewItem(JSViewItem item) {
        mJSViewItem = item;
    }

    public boolean isWarmUpping() {
        return mWarmUpping;
    }

    public void setWarmUpping(boolean warmUpping) {
        mWarmUpping = warmUpping;
    }

    public boolean isWarmLoaded() {
        return mWarmLoaded;
    }

    public void setWarmLoaded(boolean warmLoaded) {
        mWarmLoaded = warmLoaded;
    }

    public boolean isWarmUpFail() {
        return mWarmUpFail;
    }

    public void setWarmUpFail(boolean warmUpFail) {
        mWarmUpFail = warmUpFail;
    }

    public boolean isWarmUpCancel() {
        return mWarmUpCancel;
    }

    public void setWarmUpCancel(boolean warmUpCancel) {
        mWarmUpCancel = warmUpCancel;
    }
}
