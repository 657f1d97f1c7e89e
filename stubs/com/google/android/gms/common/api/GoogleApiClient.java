// Stand-in for Google Play services (sign-in and Play Games): the API client. One local player signs in. The first
// sign-in on this device (and the first after a sign-out) needs the player's consent: connect()
// then fails with the sign-in screen as resolution. The screen's answer reaches the client only
// through the caller connecting again after RESULT_OK, so once the screen was started
// (ConnectionResult.startResolutionForResult) the next connect() signs in.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final ConnectionCallbacks mCallbacks;
        private final OnConnectionFailedListener mFailedListener;
        private final List<Api> mApis = new ArrayList<>();

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            mCallbacks = callbacks;
            mFailedListener = failedListener;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            if (mApis.isEmpty()) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            return new GoogleApiClient(this);
        }
    }

    private static boolean sConsent = false;

    private final Builder mBuilder;
    private boolean mConnected = false;

    private GoogleApiClient(Builder builder) {
        mBuilder = builder;
    }

    public void connect() {
        PendingResult.deliver(() -> {
            if (mConnected) {
                return;
            }
            if (sConsent) {
                mConnected = true;
                mBuilder.mCallbacks.onConnected(null);
            } else {
                Intent signIn = new Intent("com.google.android.gms.SIGN_IN").putExtra("apis", mBuilder.mApis.toString());
                mBuilder.mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn));
            }
        });
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** True once the sign-in screen was shown; false after a sign-out, so the next sign-in asks again. */
    public static void setConsent(boolean consent) {
        sConsent = consent;
    }
}
