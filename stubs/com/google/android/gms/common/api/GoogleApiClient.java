// Stand-in for Play services' GoogleApiClient (Play services cannot run here): connecting posts the connection,
// which then calls onConnected(null) on its callbacks on the main looper; disconnect() cancels it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle b);

        /**
         * Never called here; Play services calls it when the service connection drops.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult r);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        // Connecting never fails here, and the location API is the only one.
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        /**
         * Accepts a client with no API added; Play services' Builder rejects that with an
         * exception.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private boolean connecting;
    // Bumped on every connect/disconnect so a callback posted before a disconnect() is dropped.
    private int generation;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = new ArrayList<>(callbacks);
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        final int posted = ++generation;
        handler.post(() -> {
            if (generation != posted) {
                return;
            }
            connecting = false;
            connected = true;
            for (ConnectionCallbacks c : callbacks) {
                c.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connected = false;
        connecting = false;
        generation++;
    }

    public boolean isConnected() {
        return connected;
    }

    // Public because the location stand-in (another package) needs it.
    public Context getContext() {
        return context;
    }
}
