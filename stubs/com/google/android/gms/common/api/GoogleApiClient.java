// Stand-in for Play services' GoogleApiClient (play-services-base): no Play services exist, so every connect fails with SERVICE_MISSING.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleApiClient {
    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract boolean isConnecting();

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        /**
         * Builds even when no API was added, where the real builder throws
         * IllegalArgumentException.
         */
        public GoogleApiClient build() {
            return new MissingServiceClient(new ArrayList<>(mFailedListeners));
        }
    }

    private static final class MissingServiceClient extends GoogleApiClient implements Runnable {
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final List<OnConnectionFailedListener> mFailedListeners;
        private boolean mConnecting;

        MissingServiceClient(List<OnConnectionFailedListener> failedListeners) {
            mFailedListeners = failedListeners;
        }

        @Override
        public void connect() {
            if (!mConnecting) {
                mConnecting = true;
                mHandler.post(this);
            }
        }

        @Override
        public void run() {
            mConnecting = false;
            for (OnConnectionFailedListener listener : mFailedListeners) {
                // Every connect fails with SERVICE_MISSING through the main looper whatever the
                // device has, unlike the real client.
                listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
            }
        }

        @Override
        public void disconnect() {
            mConnecting = false;
            mHandler.removeCallbacks(this);
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public boolean isConnecting() {
            return mConnecting;
        }
    }
}
