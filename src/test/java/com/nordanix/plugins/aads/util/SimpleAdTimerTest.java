/*
 * Checks that the interstitial cooldown of SimpleAdTimer lives in the shared preferences: a stamp
 * written by one timer governs every later timer for the same network, whatever the placement.
 */
package com.nordanix.plugins.aads.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleAdTimerTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("aads", Context.MODE_PRIVATE);

    /**
     * Stores the stamp msAgo milliseconds before now, under the key the facebook timer writes; a
     * negative msAgo puts the stamp in the future.
     */
    private void lastShown(long msAgo) {
        prefs.edit().putLong("FACEBOOK_LAST_INTERSTITIAL_TIMESTAMP", System.currentTimeMillis() - msAgo).commit();
    }

    @Test
    public void cooldownIsKeptInThePreferences() {
        SimpleAdTimer timer = new SimpleAdTimer(prefs, "facebook", 60000L);
        assertTrue("never shown", timer.canShow("main_menu"));
        timer.onShown("main_menu");
        // The cooldown is per network, not per placement, so showing on main_menu blocks level_end
        // too.
        assertFalse(timer.canShow("level_end"));
        // A later timer reads the stamp back.
        assertFalse(new SimpleAdTimer(prefs, "facebook", 60000L).canShow("main_menu"));
        assertTrue(prefs.getLong("FACEBOOK_LAST_INTERSTITIAL_TIMESTAMP", 0L) > 0L);

        // With the stamp 30000 ms old, a 60000 ms cooldown still blocks while a 30000 ms one has
        // run out, so elapsed time equal to the cooldown allows showing.
        lastShown(30000L);
        assertFalse(new SimpleAdTimer(prefs, "facebook", 60000L).canShow("main_menu"));
        assertTrue(new SimpleAdTimer(prefs, "facebook", 30000L).canShow("main_menu"));
        // A stamp in the future (the clock went back) allows showing.
        lastShown(-60000L);
        assertTrue(new SimpleAdTimer(prefs, "facebook", 60000L).canShow("main_menu"));
    }

    @Test
    public void aStampOfAnotherTypeCountsAsNeverShown() {
        // A string under the stamp key counts as never shown, and the timer leaves it as it is.
        prefs.edit().putString("FACEBOOK_LAST_INTERSTITIAL_TIMESTAMP", "yesterday").commit();
        assertTrue(new SimpleAdTimer(prefs, "facebook", 60000L).canShow("main_menu"));
        assertEquals("yesterday", prefs.getString("FACEBOOK_LAST_INTERSTITIAL_TIMESTAMP", null));
    }
}
