// Stand-in for the Facebook Android SDK 3.x (sign-in service): ties the active session to an
// activity: makes it on create, hands it the login screen's results, and calls the callback on
// its changes while the activity is resumed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Activity mActivity;
    private final Session.StatusCallback mCallback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    /** Makes a new active session unless an unclosed one is there; a cached token is loaded into it. */
    public void onCreate(Bundle savedInstanceState) {
        Session session = Session.getActiveSession();
        if (session == null || session.isClosed()) {
            Session.setActiveSession(new Session(mActivity));
        }
    }

    public void onResume() {
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().addCallback(mCallback);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The session lives on in the process and its token in the token cache: nothing to add. */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().removeCallback(mCallback);
        }
    }

    public void onDestroy() {
    }
}
