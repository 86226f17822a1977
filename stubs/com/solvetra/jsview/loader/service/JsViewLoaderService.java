/*
 * Stand-in for the JsView loader service app (another app, intent action
 * qcode.service.enable_jsview), not part of this project. Answers the calls JsViewCoreSync makes
 * from a folder of core files it holds: files/jsview_loader_cores/<version>/{dex,js,libs} and
 * .../<version>/jsc/<jscVersion>/ . A core it does not hold is refused (status 1). Before answering
 * RequestRemoteJsvCoreV3 it reports one SyncProgress event per file
 * (total bytes, bytes done, file length, file index, file name). Answers in link mode (paths)
 * or, with sCopyFiles, in copy mode (file:// URIs and file lists).
 */
package com.solvetra.jsview.loader.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.solvetra.jsview.loader.client.LoaderClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JsViewLoaderService extends Service {
    public static final String FOLDER = "jsview_loader_cores";
    /** stand-in setting: answer in copy mode */
    public static boolean sCopyFiles = false;

    /** "name params" of every call received */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public final List<IBinder> listeners = Collections.synchronizedList(new ArrayList<>());
    /** hold time left, counted down while waiting for idle */
    public volatile long holdMs = 0;
    public volatile int running = 0;
    public Bundle useTimes = null;

    public File getCoreFolder() {
        return new File(getFilesDir(), FOLDER);
    }

    public final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code == LoaderClient.LISTEN) {
                listeners.add(data.readStrongBinder());
                return true;
            }
            if (code != LoaderClient.CALL) {
                return false;
            }
            String name = data.readString();
            Bundle params = data.readBundle(getClassLoader());
            calls.add(name + (params.isEmpty() ? "" : " " + params));
            Bundle result = new Bundle();
            int status = handle(name, params, result);
            reply.writeInt(status);
            reply.writeBundle(result);
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private int handle(String name, Bundle params, Bundle result) {
        switch (name) {
            case "RequestRemoteJsvCoreV3":
                synchronized (this) {
                    running++;
                }
                try {
                    return requestCore(params.getString("0"), result);
                } finally {
                    synchronized (this) {
                        running--;
                    }
                }
            case "EnableDebugFlags":
                return 0;
            case "UpdateCoreUseTimeStamp":
                useTimes = params;
                return 0;
            case "HoldService":
                holdMs = params.getInt("0");
                return 0;
            case "WaitServiceIdle":
                while (running > 0 || holdMs > 0) {
                    try {
                        Thread.sleep(50);
                        holdMs -= 50;
                    } catch (InterruptedException e) {
                        return -1;
                    }
                }
                return 0;
            default:
                return -1;
        }
    }

    private int requestCore(String version, Bundle result) {
        File core = new File(getCoreFolder(), "" + version);
        File dex = new File(core, "dex");
        File js = new File(core, "js");
        File libs = new File(core, "libs");
        File[] jscVersions = new File(core, "jsc").listFiles();
        if (version == null || !dex.isDirectory() || jscVersions == null || jscVersions.length != 1) {
            return 1;
        }
        File jsc = jscVersions[0];
        File[] all = {dex, js, libs, jsc};
        long total = 0;
        for (File dir : all) {
            for (File f : list(dir)) {
                total += f.length();
            }
        }
        long done = 0;
        int index = 0;
        for (File dir : all) {
            for (File f : list(dir)) {
                done += f.length();
                Bundle ev = new Bundle(); // total bytes, bytes done, file length, file index, file name
                ev.putInt("0", (int) total);
                ev.putInt("1", (int) done);
                ev.putInt("2", (int) f.length());
                ev.putInt("3", index++);
                ev.putString("4", f.getName());
                sendEvent("SyncProgress", ev);
            }
        }
        result.putString("0", version);
        result.putBoolean("1", sCopyFiles);
        putDir(result, "2", "3", dex);
        putDir(result, "4", "5", js);
        putDir(result, "6", "7", libs);
        result.putInt("8", Integer.parseInt(jsc.getName()));
        putDir(result, "9", "10", jsc);
        return 0;
    }

    private void putDir(Bundle result, String dirKey, String listKey, File dir) {
        if (!sCopyFiles) {
            result.putString(dirKey, dir.getAbsolutePath());
            return;
        }
        result.putString(dirKey, Uri.fromFile(dir).toString());
        ArrayList<Bundle> files = new ArrayList<>();
        for (File f : list(dir)) {
            Bundle b = new Bundle();
            b.putString("name", f.getName());
            files.add(b);
        }
        result.putParcelableArrayList(listKey, files);
    }

    private static File[] list(File dir) {
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }

    private void sendEvent(String name, Bundle data) {
        for (IBinder l : listeners.toArray(new IBinder[0])) {
            Parcel p = Parcel.obtain();
            try {
                p.writeString(name);
                p.writeBundle(data);
                l.transact(LoaderClient.EVENT, p, null, IBinder.FLAG_ONEWAY);
            } catch (Exception e) {
                listeners.remove(l);
            } finally {
                p.recycle();
            }
        }
    }
}
