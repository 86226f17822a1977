package com.pelravo.js_view_app.util;

import android.os.FileObserver;
import android.text.TextUtils;
import android.util.Log;

import com.solvetra.jsview.JsPromise;

import common.log.text.format.LogHelper;

import okio.Buffer;
import okio.Okio;
import okio.Source;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SubWindowObserver extends FileObserver {

    public static final String TAG = "SubWindowObserver";

    public String mPath;
    public JsPromise mJsPromise;
    /**
     * Set false by startWatching and true by stopWatching; onEvent ignores events while it is
     * true.
     */
    public boolean mStop;

    public SubWindowObserver(String path, JsPromise promise) {
        super(path);
        LogHelper.log("path:", path, TAG);
        mPath = path;
        mJsPromise = promise;
    }

    @Override
    public void onEvent(int event, String path) {
        Log.d(TAG, "onEvent！" + event + " " + path);
        // Only MODIFY events count; every other event type is logged and ignored.
        if (event == FileObserver.MODIFY && !mStop) {
            Source source = null;
            File file = new File(mPath);
            try {
                source = Okio.source(new FileInputStream(file));

                // Read the whole file content as text
                Buffer buffer = new Buffer();
                buffer.writeAll(source);
                String link = buffer.readUtf8();
                // Empty content returns without resolving or stopping, so watching continues and a
                // later write can still deliver the link.
                if (TextUtils.isEmpty(link)) return;
                link = link.replaceFirst("JSViewSDK://", "");
                mJsPromise.resolve(link);
                // Stopping sets mStop, so further modify events never reach resolve again.
                this.stopWatching();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (source != null) {
                    try {
                        source.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Deletes the file only; it does not stop watching.
     */
    public void release(){
        File mapFile = new File(mPath);
        mapFile.delete();
    }

    @Override
    public void startWatching() {
        super.startWatching();
        mStop = false;
        Log.d(TAG, "startWatching！");
    }

    @Override
    public void stopWatching() {
        super.stopWatching();
        mStop = true;
        Log.d(TAG, "stopWatching！");
    }
}
