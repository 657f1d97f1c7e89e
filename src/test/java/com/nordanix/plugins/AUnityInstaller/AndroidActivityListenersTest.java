/*
 * Tests AndroidActivityListeners.createStaticListener, which adapts a class of static methods into
 * an AndroidActivityListener. The methods may take the activity as their first parameter or leave
 * it out. The tests also check missing methods, throwing methods and unknown class names.
 */
package com.nordanix.plugins.AUnityInstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidActivityListenersTest {
    /**
     * Typed as Object so that it can hold both the activity itself and formatted strings.
     */
    static final List<Object> calls = new ArrayList<Object>();

    public static class WithActivity {
        public static void onResume(Activity activity) {
            calls.add(activity);
        }

        public static boolean onKeyUp(Activity activity, int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_BACK;
        }
    }

    public static class WithoutActivity {
        public static void onActivityResult(int requestCode, int resultCode, Intent data) {
            calls.add(requestCode + " " + resultCode);
        }

        public static void onSaveInstanceState(Bundle outState) {
            throw new IllegalStateException("thrown inside a listener");
        }

        public static boolean onKeyDown(int keyCode, KeyEvent event) {
            throw new IllegalStateException("thrown inside a listener");
        }
    }

    @Test
    public void staticMethodsAreCalledWithOrWithoutTheActivity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        calls.clear();
        AndroidActivityListener with = AndroidActivityListeners.createStaticListener(WithActivity.class.getName());
        with.onResume(activity);
        // The listener's boolean return passes back through the adapter: true for Back and false
        // for Menu.
        assertTrue(with.onKeyUp(activity, KeyEvent.KEYCODE_BACK, null));
        assertFalse(with.onKeyUp(activity, KeyEvent.KEYCODE_MENU, null));
        // Without an activity parameter, the adapter drops the activity and passes the rest, so
        // request 7 and result -1 are recorded as "7 -1".
        AndroidActivityListeners.createStaticListener(WithoutActivity.class.getName()).onActivityResult(activity, 7, -1, null);
        assertEquals(List.of(activity, "7 -1"), calls);
    }

    @Test
    public void missingMethodsDoNothingAndExceptionsAreSwallowed() throws Exception {
        AndroidActivityListener without = AndroidActivityListeners.createStaticListener(WithoutActivity.class.getName());
        // WithoutActivity has no onStart, so this call does nothing.
        without.onStart(null);
        without.onSaveInstanceState(null, new Bundle());
        // A throwing key method counts as not handled, and a missing key method also returns
        // false.
        assertFalse(without.onKeyDown(null, KeyEvent.KEYCODE_BACK, null));
        assertFalse(without.onKeyUp(null, KeyEvent.KEYCODE_BACK, null));
    }

    @Test(expected = ClassNotFoundException.class)
    public void unknownClassIsReported() throws Exception {
        AndroidActivityListeners.createStaticListener("no.such.Listener");
    }
}
