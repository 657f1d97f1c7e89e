/*
 * Owns one SDK session for an app id. create installs a SessionMListener on the SDK instance,
 * opens the session and returns the wrapper; the host then forwards its lifecycle, where onStart
 * reopens the session that onStop ended and pause and resume are passed on with the current
 * activity. destroy detaches the listener and ends the session. The listener and the getters turn
 * SDK objects into AchievementInfo and UserInfo snapshots and enums into ordinals, so callers see
 * no SDK types.
 */
package com.nordanix.plugins.aads.sessionm;

import android.content.Context;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.sessionm.api.AchievementData;
import com.sessionm.api.User;
import com.google.common.base.Preconditions;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Wraps the SessionM SDK: opens its session for the app id, follows the activity's lifecycle and
 * hands the SDK's events on to the callbacks. Status values are the ordinals of the SDK's session
 * state and of what it shows (0 when nothing is shown).
 */
public class SessionM
{
    public interface Callbacks
    {
        void onActivityStatusChanged(int status);

        void onSessionFailed(int errorCode);

        void onSessionStatusChanged(int status);

        void onUnclaimedAchievementReceived(AchievementInfo achievementInfo);

        void onUserInfoChanged(UserInfo userInfo);
    }

    //
    // MEMBERS
    //

    private static final XLogger _log = XLoggerFactory.getXLogger(SessionM.class);

    /**
     * Asked again at each lifecycle call, because the current activity can change between calls.
     */
    private final AAdsPlatformEnvironment _environment;
    private final String _appId;
    /**
     * The SDK's shared instance from getInstance; every method here acts on it.
     */
    private final com.sessionm.api.SessionM _sessionm;

    //
    // METHODS
    //

    private SessionM(
        final AAdsPlatformEnvironment environment,
        final String appId,
        final com.sessionm.api.SessionM sessionm)
    {
        _environment = environment;
        _appId = appId;
        _sessionm = sessionm;
    }

    public static SessionM create(
        final AAdsPlatformEnvironment environment,
        final Callbacks callbacks,
        final String appId)
    {
        _log.entry(appId);
        // Only the callbacks are checked; a null environment fails at getCurrentActivity below.
        Preconditions.checkNotNull(callbacks, "callbacks == null");

        final com.sessionm.api.SessionM sessionm = com.sessionm.api.SessionM.getInstance();

        // The listener is set before startSession, so state changes raised while the session opens
        // reach the callbacks.
        sessionm.setListener(new SessionMListener(callbacks));
        // The host's first start and resume came before this, so the session opens here.
        sessionm.startSession(environment.getCurrentActivity(), appId);

        return new SessionM(environment, appId, sessionm);
    }

    public void destroy()
    {
        _log.entry();

        // The listener goes first, so the session's end reaches no callback.
        _sessionm.setListener(null);
        _sessionm.endSession();
    }

    public AchievementInfo getLastUnclaimedAchievement()
    {
        final AchievementData achievement = _sessionm.getUnclaimedAchievement();

        // Returns null when the SDK has no unclaimed achievement; otherwise a new snapshot on
        // every call.
        return (achievement == null)? null : new AchievementInfo(achievement);
    }

    public int getSessionStatus()
    {
        return _sessionm.getSessionState().ordinal();
    }

    public UserInfo getUserInfo()
    {
        final User user = _sessionm.getUser();

        // Null while the SDK has no user.
        return (user == null)? null : new UserInfo(user);
    }

    public boolean isAutoPresentModeEnabled()
    {
        return _sessionm.getAutopresentMode();
    }

    public void launchPortal()
    {
        _log.entry();
        // PORTAL here and ACHIEVEMENT in showAchievement are the two activity types this wrapper
        // presents.
        _sessionm.presentActivity(com.sessionm.api.SessionM.ActivityType.PORTAL);
    }

    public void logAction(final String actionId)
    {
        _log.entry(actionId);
        _sessionm.logAction(actionId);
    }

    /**
     * Returns whether SessionM consumed the back key, which it does while it shows something.
     */
    public boolean onBackPressed()
    {
        return _sessionm.onBackPressed();
    }

    // The context is the application's (receivers get it), so the SDK gets the current activity.

    public void onPause(final Context context)
    {
        _sessionm.onActivityPause(_environment.getCurrentActivity());
    }

    public void onResume(final Context context)
    {
        _sessionm.onActivityResume(_environment.getCurrentActivity());
    }

    public void onStart(final Context context)
    {
        // Uses the app id stored by create.
        _sessionm.startSession(_environment.getCurrentActivity(), _appId);
    }

    public void onStop(final Context context)
    {
        // Unlike destroy, the listener stays set, so a later onStart can open the session again
        // with the same callbacks.
        _sessionm.endSession();
    }

    public void setAutoPresentModeEnabled(final boolean autoPresentModeEnabled)
    {
        _log.entry(autoPresentModeEnabled);
        _sessionm.setAutopresentMode(autoPresentModeEnabled);
    }

    public void showAchievement()
    {
        _log.entry();
        _sessionm.presentActivity(com.sessionm.api.SessionM.ActivityType.ACHIEVEMENT);
    }

    /**
     * Holds the callbacks from create and only converts and forwards; it keeps no state of its
     * own.
     */
    private static class SessionMListener implements com.sessionm.api.SessionM.Listener
    {
        private final Callbacks _callbacks;

        public SessionMListener(final Callbacks callbacks)
        {
            _callbacks = callbacks;
        }

        @Override
        public void onSessionStateChanged(
            final com.sessionm.api.SessionM sessionm,
            final com.sessionm.api.SessionM.State state)
        {
            // The state's position in its enum, so the third constant arrives as 2.
            _callbacks.onSessionStatusChanged(state.ordinal());
        }

        @Override
        public void onSessionFailed(final com.sessionm.api.SessionM sessionm, final int errorCode)
        {
            _log.warn("SessionM session failed: {}", errorCode);
            _callbacks.onSessionFailed(errorCode);
        }

        @Override
        public void onUserUpdated(final com.sessionm.api.SessionM sessionm, final User user)
        {
            // A fresh UserInfo per update, so the callbacks keep the values of that moment.
            _callbacks.onUserInfoChanged(new UserInfo(user));
        }

        @Override
        public void onUnclaimedAchievement(
            final com.sessionm.api.SessionM sessionm,
            final AchievementData achievement)
        {
            _callbacks.onUnclaimedAchievementReceived(new AchievementInfo(achievement));
        }

        @Override
        public void onActivityChanged(
            final com.sessionm.api.SessionM sessionm,
            final com.sessionm.api.SessionM.ActivityType shown)
        {
            _callbacks.onActivityStatusChanged(shown.ordinal());
        }
    }
}
