// Stand-in for the Facebook Android SDK 3.x (sign-in service): the session of the one local
// user. Opening it without a cached token shows the login screen (started for a result with
// request code 0xFACE); the result that comes back through onActivityResult logs the user in
// with the permissions asked for, or fails the login. The token and its permissions are cached
// in the app's preferences, so a later session starts as CREATED_TOKEN_LOADED. Each change of
// state is posted to the status callbacks on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Session {
    static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";
    static final int LOGIN_REQUEST_CODE = 0xFACE;
    static final String LOGIN_ACTION = "com.facebook.LOGIN";

    private static Session sActiveSession;

    final Context mContext;
    private final String mApplicationId;
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SessionState mState;
    private String mAccessToken;
    private List<String> mPermissions = new ArrayList<String>();
    private List<String> mAskedPermissions;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        final Activity mActivity;
        StatusCallback mCallback;

        public OpenRequest(Activity activity) {
            mActivity = activity;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }

        /**
         * The behavior is ignored here, while the SDK's OpenRequest keeps it to choose between
         * single sign-on and a web login dialog; this stub always starts its one login screen.
         */
        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }
    }

    public static class NewPermissionsRequest {
        final Activity mActivity;
        final List<String> mPermissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            mActivity = activity;
            mPermissions = permissions;
        }
    }

    /** A session of the app named by the manifest meta-data com.facebook.sdk.ApplicationId. */
    public Session(Context context) {
        mContext = context.getApplicationContext();
        try {
            Bundle metaData = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            mApplicationId = metaData == null || metaData.get(APPLICATION_ID_PROPERTY) == null ? null : metaData.get(APPLICATION_ID_PROPERTY).toString();
        } catch (PackageManager.NameNotFoundException e) {
            throw new FacebookException(e.toString());
        }
        if (mApplicationId == null) {
            throw new FacebookException("No " + APPLICATION_ID_PROPERTY + " meta-data in the manifest");
        }
        // A cached token is loaded with no expiry check, since no dates are cached; the SDK clears
        // a cached token whose expiry has passed and starts in CREATED instead.
        mAccessToken = tokenCache().getString("token", null);
        if (mAccessToken != null) {
            mPermissions.addAll(Arrays.asList(TextUtils.split(tokenCache().getString("permissions", ""), ",")));
        }
        mState = mAccessToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /** Makes a new session active and opens it, with the login screen when no token is cached. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        // Unlike the SDK, which returns null and leaves the active session unchanged when
        // allowLoginUI is false and no token is cached, this stub always makes the new session
        // active and returns it, then left in CREATED.
        Session session = new Session(activity);
        setActiveSession(session);
        if (allowLoginUI || session.getState() == SessionState.CREATED_TOKEN_LOADED) {
            session.openForRead(new OpenRequest(activity).setCallback(callback));
        }
        return session;
    }

    public final SessionState getState() {
        return mState;
    }

    public final boolean isOpened() {
        return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
    }

    public final boolean isClosed() {
        return mState == SessionState.CLOSED || mState == SessionState.CLOSED_LOGIN_FAILED;
    }

    public final String getApplicationId() {
        return mApplicationId;
    }

    public final String getAccessToken() {
        return mAccessToken;
    }

    public final List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(mPermissions));
    }

    public final void openForRead(OpenRequest openRequest) {
        checkState(mState == SessionState.CREATED || mState == SessionState.CREATED_TOKEN_LOADED, "open a session that was opened before");
        addCallback(openRequest.mCallback);
        if (mState == SessionState.CREATED_TOKEN_LOADED) {
            logIn(mAccessToken, mPermissions);
            setState(SessionState.OPENED, null);
        } else {
            setState(SessionState.OPENING, null);
            showLogin(openRequest.mActivity, new ArrayList<String>());
        }
    }

    /** Opens the session with a token the app already holds, without the login screen. */
    public final void open(AccessToken accessToken, StatusCallback callback) {
        checkState(mState == SessionState.CREATED || mState == SessionState.CREATED_TOKEN_LOADED, "open a session that was opened before");
        addCallback(callback);
        logIn(accessToken.mToken, accessToken.mPermissions);
        setState(SessionState.OPENED, null);
    }

    public final void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
        checkState(isOpened(), "request new permissions for a session that is not open");
        showLogin(newPermissionsRequest.mActivity, newPermissionsRequest.mPermissions);
    }

    public final void closeAndClearTokenInformation() {
        tokenCache().edit().clear().commit();
        mAccessToken = null;
        mPermissions.clear();
        setState(SessionState.CLOSED, null);
    }

    /** The login screen's result: RESULT_OK logs the user in with the permissions asked for. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || mAskedPermissions == null) {
            return false;
        }
        List<String> asked = mAskedPermissions;
        mAskedPermissions = null;
        if (resultCode == Activity.RESULT_OK) {
            List<String> granted = new ArrayList<String>(mPermissions);
            granted.removeAll(asked);
            granted.addAll(asked);
            logIn(mAccessToken == null ? UUID.randomUUID().toString() : mAccessToken, granted);
            setState(mState == SessionState.OPENING ? SessionState.OPENED : SessionState.OPENED_TOKEN_UPDATED, null);
        } else {
            FacebookOperationCanceledException cancelled = new FacebookOperationCanceledException("User canceled log in.");
            setState(mState == SessionState.OPENING ? SessionState.CLOSED_LOGIN_FAILED : mState, cancelled);
        }
        return true;
    }

    void addCallback(StatusCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    private void showLogin(Activity activity, List<String> permissions) {
        mAskedPermissions = new ArrayList<String>(permissions);
        Intent login = new Intent(LOGIN_ACTION).putExtra(APPLICATION_ID_PROPERTY, mApplicationId)
                .putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(login, LOGIN_REQUEST_CODE);
    }

    private void logIn(String accessToken, List<String> permissions) {
        mAccessToken = accessToken;
        mPermissions = new ArrayList<String>(permissions);
        tokenCache().edit().putString("token", accessToken).putString("permissions", TextUtils.join(",", mPermissions)).commit();
        LocalGraph.addUser(mContext);
    }

    private void setState(final SessionState state, final Exception exception) {
        mState = state;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
            mHandler.post(new Runnable() {
                public void run() {
                    callback.call(Session.this, state, exception);
                }
            });
        }
    }

    private SharedPreferences tokenCache() {
        return mContext.getSharedPreferences("com.facebook.TokenCache", Context.MODE_PRIVATE);
    }

    private static void checkState(boolean condition, String what) {
        if (!condition) {
            throw new UnsupportedOperationException("Session: an attempt was made to " + what + ".");
        }
    }
}
