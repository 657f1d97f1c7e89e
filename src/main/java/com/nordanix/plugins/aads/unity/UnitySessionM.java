/*
 * Unity-facing wrapper around SessionM. The constructor creates SessionM with callbacks that
 * forward its events to a named game object. It then registers a local broadcast receiver that
 * turns the installer's lifecycle and key broadcasts into SessionM calls. The query methods
 * flatten achievement and user info into arrays, which are empty when SessionM returns null.
 * destroy disposes the receiver and then SessionM. No other method may be called after destroy,
 * because they use _sessionm without a null check.
 */
package com.nordanix.plugins.aads.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.sessionm.AchievementInfo;
import com.nordanix.plugins.aads.sessionm.SessionM;
import com.nordanix.plugins.aads.sessionm.UserInfo;
import com.nordanix.plugins.aads.util.LocalBroadcastManagerUtil;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class UnitySessionM
{
    //
    // MEMBERS
    //

    private LocalBroadcastManagerUtil.Disposable _disposer;
    private SessionM _sessionm;

    //
    // METHODS
    //

    public UnitySessionM(final String appId, final String targetName)
    {
        SessionMCallbacksImpl callbacks = new SessionMCallbacksImpl(targetName);
        AAdsPlatformEnvironment environment = new UnityPlatformEnvironment();

        _sessionm = SessionM.create(environment, callbacks, appId);

        final LocalBroadcastManagerUtil localBroadcastManager;
        // The helper is obtained for this class, and any receivers registered on it earlier are
        // cleared before the new one is added.
        localBroadcastManager = LocalBroadcastManagerUtil.getInstance(getClass());

        localBroadcastManager.unregisterAll();

        // Lists the six actions that SessionMBroadcastReceiver.onReceive handles; a broadcast
        // whose action is missing here never reaches it.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.nordanix.plugins.aunityinstaller.ON_KEY_DOWN");
        filter.addAction("com.nordanix.plugins.aunityinstaller.ON_KEY_UP");
        filter.addAction("com.nordanix.plugins.aunityinstaller.ON_RESUME");
        filter.addAction("com.nordanix.plugins.aunityinstaller.ON_PAUSE");
        filter.addAction("com.nordanix.plugins.aunityinstaller.ON_START");
        filter.addAction("com.nordanix.plugins.aunityinstaller.ON_STOP");

        // The disposer is kept so that destroy can unregister this receiver.
        _disposer = localBroadcastManager.registerReceiver(
            environment.getCurrentActivity(),
            new SessionMBroadcastReceiver(_sessionm),
            filter);
    }

    /**
     * The encoding of the achievement info, by position, is:
     * <ol>
     * <li>Action</li>
     * <li>Message</li>
     * <li>Name</li>
     * <li>Is Custom (zero for false and non-zero for true)</li>
     * <li>M Point Value</li>
     * </ol>
     */
    private static String[] convertToArray(AchievementInfo achievementInfo)
    {
        // A null info gives an empty array rather than null. For example, a custom achievement
        // worth 50 points becomes {action, message, name, "1", "50"}.
        String[] result =
            (achievementInfo == null)?
                new String[] { } :
                new String[]
                {
                    achievementInfo.getAction(),
                    achievementInfo.getMessage(),
                    achievementInfo.getName(),
                    Integer.toString((achievementInfo.isCustom())? 1 : 0),
                    Integer.toString(achievementInfo.getMPointValue())
                };

        return result;
    }

    public void destroy()
    {
        // The null checks make destroy safe to call twice. The receiver is disposed before
        // SessionM is destroyed, so no lifecycle broadcast is forwarded to a destroyed instance.
        if (_disposer != null)
        {
            _disposer.dispose();
            _disposer = null;
        }

        if (_sessionm != null)
        {
            _sessionm.destroy();
            _sessionm = null;
        }
    }

    public String[] getLastUnclaimedAchievement()
    {
        AchievementInfo achievementInfo = _sessionm.getLastUnclaimedAchievement();

        return convertToArray(achievementInfo);
    }

    public int getSessionStatus()
    {
        return _sessionm.getSessionStatus();
    }

    /**
     * The encoding of the information, by position, is:
     * <ol>
     * <li>Point balance</li>
     * <li>Number of unclaimed achievements</li>
     * <li>Value of unclaimed achievements</li>
     * <li>Opted-out (zero for false and non-zero for true)</li>
     * </ol>
     */
    public int[] getUserInfo()
    {
        final UserInfo userInfo = _sessionm.getUserInfo();
        // For example, a balance of 120 with 3 unclaimed achievements worth 40 points and no
        // opt-out gives {120, 3, 40, 0}. A null info gives an empty array.
        final int[] result =
            (userInfo == null)?
                new int[] { } :
                new int[]
                {
                    userInfo.getPointBalance(),
                    userInfo.getUnclaimedAchievementCount(),
                    userInfo.getUnclaimedAchievementValue(),
                    (userInfo.isOptedOut())? 1 : 0
                };

        return result;
    }

    public boolean isAutoPresentModeEnabled()
    {
        return _sessionm.isAutoPresentModeEnabled();
    }

    public void launchPortal()
    {
        _sessionm.launchPortal();
    }

    public void logAction(final String actionId)
    {
        _sessionm.logAction(actionId);
    }

    public void setAutoPresentModeEnabled(boolean autoPresentModeEnabled)
    {
        _sessionm.setAutoPresentModeEnabled(autoPresentModeEnabled);
    }

    public void showAchievement()
    {
        _sessionm.showAchievement();
    }

    /**
     * Non-static inner class; each instance sends every SessionM event to the one game object it
     * was created with.
     */
    private class SessionMCallbacksImpl implements SessionM.Callbacks
    {
        private final XLogger _log;
        private final String _gameObject;

        public SessionMCallbacksImpl(final String gameObject)
        {
            _log = XLoggerFactory.getXLogger(getClass());
            _gameObject = gameObject;
        }

        /**
         * Escapes backslashes and {@code '|'} characters in a string for it to be sent to Unity.
         */
        private String escapeString(final String s)
        {
            // Backslashes are escaped first; doing "|" first would double the backslash it adds.
            // For example, a|b\c becomes a\|b\\c, and a null string throws NullPointerException.
            return s.replace("\\", "\\\\").replace("|", "\\|");
        }

        /**
         * Escapes the inputs and joins them with the {@code '|'} character.
         */
        private String packArguments(final Iterable<String> strings)
        {
            // Each piece is escaped before joining, so a "|" inside a value cannot be mistaken for
            // a separator between arguments.
            final List<String> escapedStrings = new ArrayList<>();

            for (String string : strings)
            {
                escapedStrings.add(escapeString(string));
            }

            return Joiner.on("|").join(escapedStrings);
        }

        private void unitySendMessage(final String methodName, final String... arguments)
        {
            // With no arguments the list is empty, so the message carries an empty string.
            final String s = packArguments(Arrays.asList(arguments));

            _log.debug("UnitySendMessage({}, {}, {})", _gameObject, methodName, s);
            UnityPlayer.UnitySendMessage(_gameObject, methodName, s);
        }

        @Override
        public void onActivityStatusChanged(final int status)
        {
            unitySendMessage("OnActivityStatusChanged", Integer.toString(status));
        }

        @Override
        public void onSessionFailed(final int errorCode)
        {
            unitySendMessage("OnSessionFailed", Integer.toString(errorCode));
        }

        @Override
        public void onSessionStatusChanged(final int status)
        {
            unitySendMessage("OnSessionStatusChanged", Integer.toString(status));
        }

        @Override
        public void onUnclaimedAchievementReceived(final AchievementInfo achievementInfo)
        {
            // No data is sent; the details can be read through getLastUnclaimedAchievement.
            unitySendMessage("OnUnclaimedAchievementReceived");
        }

        @Override
        public void onUserInfoChanged(final UserInfo userInfo)
        {
            // No data is sent; the details can be read through getUserInfo.
            unitySendMessage("OnUserInfoChanged");
        }
    }

    private static class SessionMBroadcastReceiver extends BroadcastReceiver
    {
        /**
         * One listener lives as long as this receiver, so its back-key flag carries over from the
         * key-down broadcast to the key-up broadcast.
         */
        private SessionMGluActivityListener _listener;

        //
        // METHODS
        //

        public SessionMBroadcastReceiver(final SessionM sessionm)
        {
            _listener = new SessionMGluActivityListener(sessionm);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Objects.equal also accepts a null action. Any action that matches none of the
            // branches is ignored.
            if (Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_START"))
            {
                _listener.onStart(context);
            }
            else if (Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_STOP"))
            {
                _listener.onStop(context);
            }
            else if (Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_RESUME"))
            {
                _listener.onResume(context);
            }
            else if (Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_PAUSE"))
            {
                _listener.onPause(context);
            }
            else if (
                Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_KEY_UP") ||
                Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_KEY_DOWN"))
            {
                // An intent that already carries handled=true is skipped. When the listener
                // consumes the key, the flag is set on this same intent object, so anything that
                // reads the intent afterwards sees it.
                if (!intent.getBooleanExtra("handled", false))
                {
                    // A missing keyCode reads as 0, which never matches the back key. The KeyEvent
                    // may be null; the listener does not read it.
                    int keyCode = intent.getIntExtra("keyCode", 0);
                    KeyEvent keyEvent = intent.getParcelableExtra("keyEvent");

                    // Key-up broadcasts go to onKeyUp and key-down broadcasts go to onKeyDown.
                    boolean handled = (Objects.equal(
                            action,
                            "com.nordanix.plugins.aunityinstaller.ON_KEY_UP"))?
                        _listener.onKeyUp(context, keyCode, keyEvent) :
                        _listener.onKeyDown(context, keyCode, keyEvent);

                    if (handled)
                    {
                        intent.putExtra("handled", true);
                    }
                }
            }
        }
    }
}
