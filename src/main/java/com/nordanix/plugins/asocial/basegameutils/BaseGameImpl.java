package com.nordanix.plugins.asocial.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;

/**
 * Base of the Play Games plug-in: owns the GameHelper and passes the activity's lifecycle to it.
 * Not an activity itself; the host's activity is handed to onCreate.
 */
public abstract class BaseGameImpl implements GameHelper.GameHelperListener, OnInvitationReceivedListener {
    public GameHelper mHelper = null;
    protected boolean mHasSignInFailedAlreadyCalled = false;
    private Activity mActivity;

    /**
     * The activity has already started when the game calls this, so the helper starts at once
     * (and signs in again if the player signed in before).
     */
    protected void onCreate(int clientsToUse, Activity activity, boolean debugLog) {
        mActivity = activity;
        mHelper = new GameHelper(activity, clientsToUse);
        mHelper.enableDebugLog(debugLog);
        mHelper.setup(this);
        mHelper.onStart();
    }

    protected void onStart() {
        if (mHelper != null) {
            mHelper.onStart();
        }
    }

    protected void onStop() {
        if (mHelper != null) {
            mHelper.onStop();
        }
    }

    protected void onResume() {
    }

    protected void onDestroy() {
    }

    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        if (mHelper != null) {
            mHelper.onActivityResult(requestCode, responseCode, data);
        }
    }

    protected GoogleApiClient getApiClient() {
        return mHelper.getApiClient();
    }

    protected GameHelper getGameHelper() {
        return mHelper;
    }

    protected void beginUserInitiatedSignIn() {
        mHelper.beginUserInitiatedSignIn();
    }

    public void signOut() {
        mHelper.signOut();
    }

    protected void showAlert(String title, String message) {
        new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message)
                .setNeutralButton(android.R.string.ok, null).show();
    }

    protected abstract String getInvitationId();

    /**
     * An invitation the player accepted from outside the game (a notification).
     */
    public abstract void onInvitedToRoom(String invitationId);
}
