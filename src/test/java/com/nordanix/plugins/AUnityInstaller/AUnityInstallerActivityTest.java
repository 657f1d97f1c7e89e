/*
 * Robolectric tests of how AUnityInstallerActivity relays lifecycle and key events, both to static
 * listener classes named in its LISTENERS meta-data and as local broadcasts. Listener calls and
 * received broadcasts are recorded into one calls list in order. Each test can then check both the
 * sequence of events and whether a claimed key stops the activity's own handling. tearDown
 * unregisters the receiver and clears the list so that no test leaks into the next.
 */
package com.nordanix.plugins.AUnityInstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AUnityInstallerActivityTest {
    /**
     * Static so that the static listener methods can record into it; it is cleared after each
     * test.
     */
    static final List<String> calls = new ArrayList<String>();

    /** A listener class of the static shape, one method with the leading Activity and some without. */
    public static class StaticListener {
        public static void onStart(Activity activity) {
            calls.add("listener onStart " + (activity != null));
        }

        public static boolean onKeyDown(int keyCode, KeyEvent event) {
            calls.add("listener onKeyDown " + keyCode);
            return keyCode == KeyEvent.KEYCODE_MENU;
        }

        public static void onPause() {
            // The expected sequence shows that the pause broadcast still follows this throw.
            throw new IllegalStateException("thrown inside a listener");
        }
    }

    /** A Back release as the window delivers it after its press, so that Activity.onKeyUp acts on it. */
    private static final KeyEvent BACK_UP = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING);

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Records the action suffix, the keyCode extra and the handled extra as they arrive.
            // For example, a Menu press already claimed by the listener reads "receiver
            // ON_KEY_DOWN 82 true".
            calls.add("receiver " + intent.getAction().replace("com.nordanix.plugins.aunityinstaller.", "") + " " + intent.getIntExtra("keyCode", 0)
                    + " " + intent.getBooleanExtra("handled", false));
            // The receiver claims Back itself. The activity's true return for Back comes from this
            // claim, since the listener returns true only for Menu.
            if (KeyEvent.KEYCODE_BACK == intent.getIntExtra("keyCode", 0)) {
                intent.putExtra("handled", true);
            }
        }
    };

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        calls.clear();
    }

    private static ActivityController<AUnityInstallerActivity> start(String listeners) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), AUnityInstallerActivity.class), PackageManager.GET_META_DATA);
        // Writes the comma-separated listener class names into the activity's meta-data before the
        // activity is built.
        info.metaData.putString(AUnityInstallerActivity.LISTENERS, listeners);
        shadowOf(pm).addOrUpdateActivity(info);
        // setup takes the activity through create, start and resume, which is why onStart is the
        // first record.
        return Robolectric.buildActivity(AUnityInstallerActivity.class).setup();
    }

    @Test
    public void lifecycleAndKeysReachListenersAndReceivers() throws Exception {
        IntentFilter filter = new IntentFilter(AUnityInstallerActivity.ON_START);
        filter.addAction(AUnityInstallerActivity.ON_KEY_DOWN);
        filter.addAction(AUnityInstallerActivity.ON_KEY_UP);
        filter.addAction(AUnityInstallerActivity.ON_PAUSE);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        // The unknown class name must not stop the known listener from being used.
        ActivityController<AUnityInstallerActivity> controller = start(StaticListener.class.getName() + ", no.such.Listener");
        Activity activity = controller.get();

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Only the receiver claims the Back release, because the listener has no onKeyUp.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, BACK_UP));
        assertFalse("a claimed Back is not passed on", activity.isFinishing());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        controller.pause();

        // Key code 4 is Back and 82 is Menu. Menu's press reaches the receiver with handled
        // already true because the listener claimed it first. The receiver sets its own Back claim
        // after writing its record, so the Back rows show false. The throwing onPause leaves no
        // record.
        assertEquals(List.of("listener onStart true", "receiver ON_START 0 false",
                "listener onKeyDown 4", "receiver ON_KEY_DOWN 4 false", "receiver ON_KEY_UP 4 false",
                "listener onKeyDown 82", "receiver ON_KEY_DOWN 82 true", "receiver ON_PAUSE 0 false"), calls);
    }

    @Test
    public void unclaimedBackReachesTheActivity() throws Exception {
        // With no listeners and no receiver, nothing claims Back, so the activity's default key-up
        // handling finishes it.
        Activity activity = start("").get();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, BACK_UP);
        assertTrue(activity.isFinishing());
    }
}
