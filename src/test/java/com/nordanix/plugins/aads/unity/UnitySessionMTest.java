/*
 * Checks UnitySessionM as Unity uses it, with messages to the GO object caught by the
 * UnityMessages rule. Each test builds a session with an app id, calls it, and compares the
 * messages, the arrays it returns and its session status. back() presses and releases Back on the
 * installer activity made for each test instance, and the lifecycle test drives that same activity
 * through pause, stop and restart. tearDown destroys the session, so every test must assign
 * sessionM.
 */
package com.nordanix.plugins.aads.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.nordanix.plugins.AUnityInstaller.AUnityInstallerActivity;
import com.nordanix.plugins.UnityMessages;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnitySessionMTest {
    /**
     * The Unity object name; every expected message begins with it and a space.
     */
    private static final String GO = "SessionMListener";
    /** A Back release as the window delivers it after its press, so that Activity.onKeyUp acts on it. */
    private static final KeyEvent BACK_UP = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING);

    @Rule
    public UnityMessages unity = new UnityMessages();

    /**
     * Built and set up when JUnit creates the test instance, so the activity is already running
     * before any test makes its session.
     */
    private final ActivityController<AUnityInstallerActivity> controller = Robolectric.buildActivity(AUnityInstallerActivity.class).setup();
    private UnitySessionM sessionM;

    @After
    public void tearDown() {
        sessionM.destroy();
    }

    /** Presses and releases Back on the installer activity; returns whether it was claimed (the activity goes on). */
    private boolean back() {
        AUnityInstallerActivity activity = controller.get();
        // If nothing claims the press and release, Activity's default Back handling finishes the
        // activity, which is what the return value detects.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, BACK_UP);
        return !activity.isFinishing();
    }

    private List<String> activityStatuses() {
        List<String> statuses = new ArrayList<String>();
        for (String message : unity.messages()) {
            if (message.startsWith(GO + " OnActivityStatusChanged ")) {
                // Keeps only the status, the text after the last space.
                statuses.add(message.substring(message.lastIndexOf(' ') + 1));
            }
        }
        return statuses;
    }

    @Test
    public void loggedActionReachesUnityAsAchievementAndUserInfo() {
        sessionM = new UnitySessionM("app-actions", GO);
        sessionM.logAction("level_up");
        sessionM.logAction("level_up");

        // Status goes to 1 and then 2; the first level_up gives only OnUserInfoChanged, and the
        // second also gives an unclaimed achievement.
        assertEquals(List.of(GO + " OnSessionStatusChanged 1", GO + " OnSessionStatusChanged 2", GO + " OnUserInfoChanged ",
                GO + " OnUnclaimedAchievementReceived ", GO + " OnUserInfoChanged "), unity.messages());
        assertArrayEquals(new String[] { "level_up", "Logged level_up", "level_up", "0", "100" }, sessionM.getLastUnclaimedAchievement());
        assertArrayEquals(new int[] { 0, 1, 100, 0 }, sessionM.getUserInfo());
        assertEquals(2, sessionM.getSessionStatus());
    }

    @Test
    public void backIsClaimedOnlyWhileSomethingIsShown() {
        sessionM = new UnitySessionM("app-back", GO);
        sessionM.launchPortal();
        assertTrue("Back closes the portal", back());

        sessionM.setAutoPresentModeEnabled(true);
        assertTrue(sessionM.isAutoPresentModeEnabled());
        sessionM.logAction("boss_beaten");
        // Auto-present is on while boss_beaten is logged and off again before Back, so the press
        // claims the achievement shown, changing user info and leaving no unclaimed achievement.
        sessionM.setAutoPresentModeEnabled(false);
        assertTrue("Back claims the achievement shown", back());
        assertArrayEquals(new int[] { 100, 0, 0, 0 }, sessionM.getUserInfo());
        assertArrayEquals(new String[] { }, sessionM.getLastUnclaimedAchievement());

        sessionM.showAchievement();
        // The statuses so far read 1, 0, 2, 0, and with nothing on screen the next Back is not
        // claimed.
        assertEquals(List.of("1", "0", "2", "0"), activityStatuses());
        assertFalse("with nothing shown Back reaches the activity", back());
    }

    @Test
    public void lifecycleBroadcastsStopAndRestartTheSessionUntilDestroyed() {
        sessionM = new UnitySessionM("app-lifecycle", GO);
        sessionM.logAction("tutorial_done");
        controller.pause().stop();
        // Stopping the activity drops session status to 0; the restart brings it back through 1
        // and 2.
        assertEquals(0, sessionM.getSessionStatus());
        controller.restart().resume();
        sessionM.showAchievement();
        sessionM.destroy();
        controller.pause().stop();

        // After destroy, pausing and stopping again adds nothing: the total stays at 10, and
        // messages 5 to 9 cover the stop, the restart and showAchievement.
        assertEquals(List.of(GO + " OnSessionStatusChanged 0", GO + " OnSessionStatusChanged 1", GO + " OnSessionStatusChanged 2",
                GO + " OnUserInfoChanged ", GO + " OnActivityStatusChanged 2"), unity.messages().subList(5, 10));
        assertEquals(10, unity.messages().size());
    }

    @Test
    public void sessionWithoutAppIdFails() {
        sessionM = new UnitySessionM("", GO);
        // An empty app id yields a single OnSessionFailed with 1 and leaves the status at 0.
        assertEquals(List.of(GO + " OnSessionFailed 1"), unity.messages());
        assertEquals(0, sessionM.getSessionStatus());
    }
}
