/* Stand-in for Google Play services' GoogleApiClient (no Play services here): connect() calls back onConnected on the main thread; it never fails. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    private final Runnable connectTask = new Runnable() {
        public void run() {
            connected = true;
            for (ConnectionCallbacks callback : callbacks) {
                callback.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = new ArrayList<ConnectionCallbacks>(builder.callbacks);
    }

    public Context getContext() {
        return context;
    }

    /** Connects as a phone does: the callbacks hear onConnected once the caller's turn on the main thread ends. */
    public void connect() {
        if (connected) {
            return;
        }
        handler.removeCallbacks(connectTask);
        handler.post(connectTask);
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        handler.removeCallbacks(connectTask);
        connected = false;
    }

    public static final class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        /** The stand-in never fails to connect, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
