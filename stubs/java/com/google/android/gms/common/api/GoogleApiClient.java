// Stand-in for Google Play services' GoogleApiClient: a client that connects at once, with no
// account or network, and tells its ConnectionCallbacks.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A connection to Play services. connect() succeeds immediately; the services it is built with
 * (such as Fitness.HistoryApi) check isConnected() before doing anything.
 */
public class GoogleApiClient {

    /**
     * Told when the client has connected or lost its connection.
     */
    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /**
     * Told when connecting fails. The stand-in never fails to connect, so it is never called.
     */
    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private volatile boolean mConnected = false;

    private GoogleApiClient(List<ConnectionCallbacks> connectionCallbacks) {
        mConnectionCallbacks = connectionCallbacks;
    }

    /**
     * Connects at once, then calls onConnected(null) on each registered ConnectionCallbacks on the
     * calling thread. Does nothing if already connected.
     */
    public void connect() {
        if (mConnected) {
            return;
        }
        mConnected = true;
        for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
            callbacks.onConnected(null);
        }
    }

    /**
     * Always false: connecting never takes time here.
     */
    public boolean isConnecting() {
        return false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Collects the APIs, scopes and listeners for a client. APIs and scopes are accepted and not
     * checked.
     */
    public static final class Builder {

        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * Accepted for the callers' sake; connecting never fails, so the listener is not kept.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(new ArrayList<>(mConnectionCallbacks));
        }
    }
}
