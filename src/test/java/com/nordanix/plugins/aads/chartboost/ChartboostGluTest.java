/*
 * Robolectric tests of ChartboostGlu hosted in an AUnityInstallerActivity. Showing a location
 * starts the Chartboost impression activity, events reach CBAnalytics, and Back is claimed while
 * an ad shows but passed to the game otherwise. A second test checks that an empty signature keeps
 * Chartboost from showing anything or claiming Back. tearDown calls destroy so that no state
 * carries over from one test to the next.
 */
package com.nordanix.plugins.aads.chartboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.chartboost.sdk.Analytics.CBAnalytics;
import com.nordanix.plugins.AUnityInstaller.AUnityInstallerActivity;
import com.nordanix.plugins.aads.unity.UnityAdsFactory;
import com.nordanix.plugins.aads.unity.UnityPlatformEnvironment;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartboostGluTest {
    /** A Back release as the window delivers it after its press, so that Activity.onKeyUp acts on it. */
    private static final KeyEvent BACK_UP = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING);
    /**
     * The press half of Back; both halves must be claimed for the activity to stay open.
     */
    private static final KeyEvent BACK_DOWN = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    private Activity activity;

    @Before
    public void setUp() {
        // setup takes the activity through create, start and resume so that key events reach its
        // listeners.
        activity = Robolectric.buildActivity(AUnityInstallerActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        ChartboostGlu.destroy();
    }

    @Test
    public void showsTracksAndClosesOnBack() {
        ChartboostGlu.init(new UnityPlatformEnvironment(), "cb-app", "cb-signature");
        ChartboostGlu.show("level_complete");
        // The impression shows up as an activity start recorded by the shadow application, with
        // the location carried as an extra.
        Intent impression = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.chartboost.sdk.CBImpressionActivity", impression.getComponent().getClassName());
        assertEquals("level_complete", impression.getStringExtra("location"));
        ChartboostGlu.sendEvent("level_complete");
        List<String> events = CBAnalytics.sharedAnalytics().trackedEvents();
        // The last tracked event must be the one just sent.
        assertEquals("level_complete", events.get(events.size() - 1));

        // Back closes the impression: both halves of the key are claimed. So it does at the default
        // location, where Advertising shows an interstitial with no placement.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK_DOWN));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, BACK_UP));
        // A null placement means the default location, so this shows an interstitial that the next
        // Back must close.
        UnityAdsFactory.createAdvertising("AAds", new String[] {}, true).showInterstitial(null);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK_DOWN));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, BACK_UP));
        // Neither Back finished the activity, since both were claimed.
        assertFalse(activity.isFinishing());
        // With nothing showing, Back reaches the game.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK_DOWN);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, BACK_UP);
        // Only this unclaimed Back lets the default key-up handling finish the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutCredentialsChartboostStaysOff() {
        // An empty signature counts as missing credentials.
        ChartboostGlu.init(new UnityPlatformEnvironment(), "cb-app", "");
        ChartboostGlu.show("level_complete");
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        // With nothing showing, onBackPressed does not claim Back.
        assertFalse(ChartboostGlu.onBackPressed());
    }
}
