// Stand-in for the SessionM SDK (rewards for actions in the app): a plain local session that
// opens for the app id and keeps in memory, per app id, the actions logged, the achievement each
// action earns when first logged, and the points the user gets by claiming an achievement (shown,
// then dismissed with Back). Listeners are called on the caller's thread.
package com.sessionm.api;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class SessionM {
    public enum State { STOPPED, STARTING, STARTED }

    /** What the SDK shows over the app; NONE when nothing is shown. */
    public enum ActivityType { NONE, PORTAL, ACHIEVEMENT }

    public interface Listener {
        void onSessionStateChanged(SessionM sessionM, State state);

        void onSessionFailed(SessionM sessionM, int errorCode);

        void onUserUpdated(SessionM sessionM, User user);

        void onUnclaimedAchievement(SessionM sessionM, AchievementData achievement);

        void onActivityChanged(SessionM sessionM, ActivityType shown);
    }

    private static final int ERROR_NO_APP_ID = 1;
    private static final int ACHIEVEMENT_VALUE = 100;
    private static final SessionM sInstance = new SessionM();

    private final Map<String, User> mUsers = new HashMap<String, User>();
    private Listener mListener;
    private State mState = State.STOPPED;
    private String mAppId;
    private User mUser;
    private Activity mActivity;
    private ActivityType mShown = ActivityType.NONE;
    private boolean mAutopresent;

    public static SessionM getInstance() {
        return sInstance;
    }

    public synchronized void setListener(Listener listener) {
        mListener = listener;
    }

    /** Opens the session for appId over the given activity, which is taken to be in front. */
    public synchronized void startSession(Activity activity, String appId) {
        if (appId == null || appId.length() == 0) {
            if (mListener != null) {
                mListener.onSessionFailed(this, ERROR_NO_APP_ID);
            }
            return;
        }
        mActivity = activity;
        if (mState == State.STARTED && appId.equals(mAppId)) {
            return;
        }
        mAppId = appId;
        if (!mUsers.containsKey(appId)) {
            mUsers.put(appId, new User());
        }
        mUser = mUsers.get(appId);
        setState(State.STARTING);
        setState(State.STARTED);
        if (mListener != null) {
            mListener.onUserUpdated(this, mUser);
        }
    }

    public synchronized void endSession() {
        show(ActivityType.NONE);
        if (mState != State.STOPPED) {
            setState(State.STOPPED);
        }
    }

    public synchronized void onActivityResume(Activity activity) {
        mActivity = activity;
    }

    public synchronized void onActivityPause(Activity activity) {
        mActivity = null;
    }

    public synchronized State getSessionState() {
        return mState;
    }

    public synchronized User getUser() {
        return mUser;
    }

    /** The achievement earned last and not claimed yet, or null. */
    public synchronized AchievementData getUnclaimedAchievement() {
        return (mUser == null || mUser.mUnclaimed.isEmpty()) ? null : mUser.mUnclaimed.get(mUser.mUnclaimed.size() - 1);
    }

    public synchronized boolean getAutopresentMode() {
        return mAutopresent;
    }

    /** When on, an achievement earned while the app is in front is shown at once. */
    public synchronized void setAutopresentMode(boolean autopresent) {
        mAutopresent = autopresent;
    }

    /** Counts the action in a started session; its first logging earns an achievement. */
    public synchronized void logAction(String action) {
        if (mState != State.STARTED) {
            return;
        }
        Integer count = mUser.mActions.get(action);
        mUser.mActions.put(action, (count == null) ? 1 : count + 1);
        if (count == null) {
            AchievementData achievement = new AchievementData(action, "Logged " + action, action, false, ACHIEVEMENT_VALUE);
            mUser.mUnclaimed.add(achievement);
            if (mListener != null) {
                mListener.onUnclaimedAchievement(this, achievement);
                mListener.onUserUpdated(this, mUser);
            }
            if (mAutopresent) {
                presentActivity(ActivityType.ACHIEVEMENT);
            }
        }
    }

    /**
     * Shows the portal or the last unclaimed achievement over the app, if the session is started,
     * the app is in front, nothing else is shown and (for an achievement) one is unclaimed.
     */
    public synchronized boolean presentActivity(ActivityType type) {
        boolean shown = mState == State.STARTED && mActivity != null && mShown == ActivityType.NONE
                && (type != ActivityType.ACHIEVEMENT || getUnclaimedAchievement() != null);
        if (shown) {
            show(type);
        }
        return shown;
    }

    /** Dismisses what is shown, claiming a shown achievement; false when nothing is shown. */
    public synchronized boolean onBackPressed() {
        ActivityType dismissed = mShown;
        if (dismissed == ActivityType.ACHIEVEMENT) {
            mUser.mPointBalance += mUser.mUnclaimed.remove(mUser.mUnclaimed.size() - 1).getMpointValue();
        }
        show(ActivityType.NONE);
        if (dismissed == ActivityType.ACHIEVEMENT && mListener != null) {
            mListener.onUserUpdated(this, mUser);
        }
        return dismissed != ActivityType.NONE;
    }

    private void setState(State state) {
        mState = state;
        if (mListener != null) {
            mListener.onSessionStateChanged(this, state);
        }
    }

    private void show(ActivityType type) {
        if (mShown != type) {
            mShown = type;
            if (mListener != null) {
                mListener.onActivityChanged(this, type);
            }
        }
    }
}
