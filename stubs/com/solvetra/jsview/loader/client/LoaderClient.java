/*
 * Stand-in for the client library of the JsView loader service app (another app, not part of
 * this project). Talks to the bound service's IBinder: each call is one transaction
 * (name + Bundle params -> status + Bundle data); async calls run in order on one worker thread
 * and their acks, like the service's events, are delivered on the main thread.
 * Status -3 means there is no connection.
 */
package com.solvetra.jsview.loader.client;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoaderClient {
    public static final int CALL = IBinder.FIRST_CALL_TRANSACTION;
    public static final int LISTEN = IBinder.FIRST_CALL_TRANSACTION + 1;
    public static final int EVENT = IBinder.FIRST_CALL_TRANSACTION + 2;
    public static final int STATUS_NO_CONNECTION = -3;

    public static class AckInfo {
        public int status;
        public Bundle data;

        public AckInfo(int status, Bundle data) {
            this.status = status;
            this.data = data;
        }
    }

    public interface AckCallback {
        void onAck(AckInfo ackInfo);
    }

    public interface EventListener {
        void onEvent(String name, Bundle data);
    }

    public Context context;
    public volatile IBinder binder;
    public EventListener eventListener;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** receives the service's events */
    public final Binder eventBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code != EVENT) {
                return false;
            }
            String name = data.readString();
            Bundle bundle = data.readBundle(LoaderClient.class.getClassLoader());
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onEvent(name, bundle);
                }
            });
            return true;
        }
    };

    public LoaderClient(Context context) {
        this.context = context;
    }

    public void setGlobalEventListener(EventListener listener) {
        eventListener = listener;
    }

    public void setIBinder(IBinder service) {
        binder = service;
        if (service != null) {
            Parcel data = Parcel.obtain();
            try {
                data.writeStrongBinder(eventBinder);
                service.transact(LISTEN, data, null, IBinder.FLAG_ONEWAY);
            } catch (Exception e) {
                Log.e("LoaderClient", "register listener failed", e);
            } finally {
                data.recycle();
            }
        }
    }

    public AckInfo syncCall(String name, Bundle params) {
        IBinder service = binder;
        if (service == null) {
            return new AckInfo(STATUS_NO_CONNECTION, new Bundle());
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeString(name);
            data.writeBundle(params == null ? new Bundle() : params);
            service.transact(CALL, data, reply, 0);
            int status = reply.readInt();
            Bundle result = reply.readBundle(LoaderClient.class.getClassLoader());
            return new AckInfo(status, result == null ? new Bundle() : result);
        } catch (Exception e) {
            Log.e("LoaderClient", "call " + name + " failed", e);
            return new AckInfo(STATUS_NO_CONNECTION, new Bundle());
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    public void asyncCall(String name, Bundle params, AckCallback callback) {
        worker.execute(() -> {
            AckInfo ack = syncCall(name, params);
            if (callback != null) {
                mainHandler.post(() -> callback.onAck(ack));
            }
        });
    }
}
