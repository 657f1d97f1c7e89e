// Stand-in for Google Play services (sign-in and Play Games): the API client. One local player
// signs in. The first sign-in on this device (and the first after a sign-out) needs the player's
// consent: connect() then fails with the sign-in screen as resolution. The screen's answer reaches
// the client only through its caller: connecting again after RESULT_OK signs in, while a
// disconnect() before that drops the pending sign-in. A game opened from a Play Games notification
// (openFromNotification, called by the host in its place) gets the notification's connection hint
// on its next connection.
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

    private static final int CONSENT_NONE = 0;
    private static final int CONSENT_PENDING = 1;
    private static final int CONSENT_GIVEN = 2;
    private static int sConsent = CONSENT_NONE;
    private static Bundle sConnectionHint;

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
            if (sConsent != CONSENT_NONE) {
                sConsent = CONSENT_GIVEN;
                mConnected = true;
                Bundle connectionHint = sConnectionHint;
                sConnectionHint = null;
                mBuilder.mCallbacks.onConnected(connectionHint);
            } else {
                Intent signIn = new Intent("com.google.android.gms.SIGN_IN");
                mBuilder.mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn));
            }
        });
    }

    public void disconnect() {
        mConnected = false;
        if (sConsent == CONSENT_PENDING) {
            sConsent = CONSENT_NONE;
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** The sign-in screen was started (true), or the player signed out (false), so the next sign-in asks again. */
    public static void setConsent(boolean screenStarted) {
        sConsent = screenStarted ? CONSENT_PENDING : CONSENT_NONE;
    }

    /**
     * The player opens the game from a notification: an invitation (Multiplayer.EXTRA_INVITATION), gift or wish
     * request ids (Requests.EXTRA_REQUESTS) or a quest (Quests.EXTRA_QUEST).
     */
    public static void openFromNotification(Bundle connectionHint) {
        sConnectionHint = connectionHint;
    }
}
