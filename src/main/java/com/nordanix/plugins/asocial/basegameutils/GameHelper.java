/*
 * Drives Google Play services sign-in for one activity through a GoogleApiClient. setup must run
 * before the other methods, since onStart, onStop, sign-in, sign-out and the connection callbacks
 * all use the client and listener it sets. onStart connects silently only when the stored
 * preference allows it. beginUserInitiatedSignIn marks the attempt so that onConnectionFailed may
 * open the resolution screen, whose answer returns through onActivityResult. Outcomes reach the
 * listener as onSignInSucceeded or onSignInFailed, and a successful connection stores the
 * invitation, requests and quest from its hint for the getters.
 */
package com.nordanix.plugins.asocial.basegameutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.nordanix.plugins.asocial.ASocial;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.quest.QuestEntity;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Runs the sign-in of one activity: builds the API client for the clients asked for, connects on
 * start when the player signed in before (the "GGS_AutoLogin" preference), shows the sign-in
 * screen (RC_RESOLVE) for a sign-in the player started, and keeps what the connection hint
 * carries (invitation, requests, quest).
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    /**
     * Bit flags combined with OR; for example CLIENT_GAMES | CLIENT_APPSTATE is 0x05, which setup
     * turns into the Games and AppStateManager APIs.
     */
    public static final int CLIENT_GAMES = 0x01;
    public static final int CLIENT_PLUS = 0x02;
    public static final int CLIENT_APPSTATE = 0x04;
    public static final int CLIENT_SNAPSHOT = 0x08;
    public static final int CLIENT_ALL = CLIENT_GAMES | CLIENT_PLUS | CLIENT_APPSTATE | CLIENT_SNAPSHOT;

    public static final int RC_RESOLVE = ASocial.RC_RESOLVE;

    private static final String SHAREDPREF_KEY_PGS_LOGIN = "GGS_AutoLogin";

    private final XLogger mLog = XLoggerFactory.getXLogger(GameHelper.class);
    private final Activity mActivity;
    private final int mRequestedClients;
    private GoogleApiClient mGoogleApiClient = null;
    private GameHelperListener mListener = null;
    /**
     * True only between a player-started sign-in and its outcome; it decides whether a failed
     * connection may show the resolution screen instead of failing quietly.
     */
    private boolean mUserInitiatedSignIn = false;
    private String mInvitationId = null;
    private ArrayList<GameRequest> mRequests = null;
    private QuestEntity mQuestEntity = null;

    public GameHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
        mRequestedClients = clientsToUse;
    }

    public void enableDebugLog(boolean enabled) {
        mLog.debug("Debug log {}", enabled ? "enabled" : "disabled");
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
        // Either flag adds Games.API, and adds it once, so CLIENT_SNAPSHOT (0x08) alone still adds
        // Games.API.
        if ((mRequestedClients & (CLIENT_GAMES | CLIENT_SNAPSHOT)) != 0) {
            builder.addApi(Games.API);
        }
        if ((mRequestedClients & CLIENT_PLUS) != 0) {
            builder.addApi(Plus.API);
        }
        if ((mRequestedClients & CLIENT_APPSTATE) != 0) {
            builder.addApi(AppStateManager.API);
        }
        mGoogleApiClient = builder.build();
    }

    public GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Connects if the player signed in before and did not sign out.
     */
    public void onStart() {
        boolean autoSignIn = mActivity.getSharedPreferences(ASocial.SHAREDPREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(SHAREDPREF_KEY_PGS_LOGIN, false);
        mLog.debug("GameHelper.onStart() autoSignIn={}", autoSignIn);
        // Skips connect when already connected, so repeated onStart calls do not reconnect. The
        // preference defaults to false, so a player with no stored value is never connected here.
        if (autoSignIn && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    public void onStop() {
        mLog.debug("GameHelper.onStop()");
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    public void beginUserInitiatedSignIn() {
        mLog.debug("GameHelper.beginUserInitiatedSignIn()");
        // Already connected: success is reported at once rather than connecting again, and the
        // flag is left unchanged.
        if (mGoogleApiClient.isConnected()) {
            mListener.onSignInSucceeded();
            return;
        }
        mUserInitiatedSignIn = true;
        mGoogleApiClient.connect();
    }

    public void signOut() {
        mLog.debug("GameHelper.signOut()");
        if (mGoogleApiClient.isConnected()) {
            // Only signs out while connected; when disconnected this does nothing and no listener
            // call follows.
            Games.signOut(mGoogleApiClient);
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * The sign-in screen's answer: OK connects again, anything else fails the sign-in.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        if (requestCode != RC_RESOLVE) {
            return;
        }
        mLog.debug("GameHelper.onActivityResult(RC_RESOLVE, {})", responseCode);
        if (responseCode == Activity.RESULT_OK) {
            mGoogleApiClient.connect();
        } else {
            // Clearing the flag first keeps a later automatic connection failure from opening the
            // sign-in screen.
            mUserInitiatedSignIn = false;
            mGoogleApiClient.disconnect();
            mListener.onSignInFailed();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        mLog.debug("GameHelper.onConnected({})", connectionHint);
        mUserInitiatedSignIn = false;
        // A connection's hint is that connection's alone: a connection without one keeps nothing of an earlier one.
        mInvitationId = null;
        mRequests = null;
        mQuestEntity = null;
        if (connectionHint != null) {
            Invitation invitation = connectionHint.getParcelable(Multiplayer.EXTRA_INVITATION);
            mInvitationId = invitation != null ? invitation.getInvitationId() : null;
            mRequests = Games.Requests.getGameRequestsFromBundle(connectionHint);
            mQuestEntity = connectionHint.getParcelable(Quests.EXTRA_QUEST);
        }
        mListener.onSignInSucceeded();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        mLog.debug("GameHelper.onConnectionSuspended({})", cause);
        // Reconnects at once, whatever the cause; the listener is not told of the suspension.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        mLog.debug("GameHelper.onConnectionFailed({})", result.getErrorCode());
        // Only a player-started sign-in with a resolvable error shows the screen, and its answer
        // comes back through onActivityResult with RC_RESOLVE. If the screen cannot start, control
        // falls through to the failure path.
        if (mUserInitiatedSignIn && result.hasResolution()) {
            try {
                result.startResolutionForResult(mActivity, RC_RESOLVE);
                return;
            } catch (IntentSender.SendIntentException e) {
                mLog.warn("Sign-in screen failed to start", e);
            }
        }
        mUserInitiatedSignIn = false;
        mListener.onSignInFailed();
    }

    public String getInvitationId() {
        return mInvitationId;
    }

    public ArrayList<GameRequest> getRequests() {
        return mRequests;
    }

    /**
     * Drops requests the caller has handled, so getRequests returns null until the next
     * connection's hint brings new ones.
     */
    public void clearRequests() {
        mRequests = null;
    }

    public QuestEntity getQuestEntity() {
        return mQuestEntity;
    }
}
