/*
 * Drives one full run under Robolectric, in the order Unity would make the calls. It builds the
 * installer activity and registers a local receiver for its lifecycle and key broadcasts. It takes
 * the activity through setup, a Back press, pause and stop, then restarts it. It hands the live
 * activity, or for Play Games its controller, to each plug-in example in turn and ends with a
 * pause and stop. The receiver is added before setup so it sees ON_START and ON_RESUME, and
 * removed before the restart so it claims no key in the later examples.
 */
package com.nordanix.plugins.example;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.nordanix.plugins.AUnityInstaller.AUnityInstallerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Does Unity's part: starts the installer activity, then calls the plug-ins' entry points as
 * Unity's C# would, and prints what comes back. Run with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        // buildActivity only creates the activity; onCreate and the rest run at setup below, so
        // the receiver is in place before the first broadcast.
        ActivityController<AUnityInstallerActivity> unity = Robolectric.buildActivity(AUnityInstallerActivity.class);

        // A receiver as the ads plug-ins register one: it claims the Back key.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { AUnityInstallerActivity.ON_START, AUnityInstallerActivity.ON_RESUME,
                AUnityInstallerActivity.ON_KEY_DOWN, AUnityInstallerActivity.ON_KEY_UP, AUnityInstallerActivity.ON_PAUSE,
                AUnityInstallerActivity.ON_STOP }) {
            filter.addAction(action);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("receiver " + intent.getAction() + " keyCode=" + intent.getIntExtra("keyCode", 0));
                // The claim travels back in this same Intent: sendKeyBroadcast delivers it
                // synchronously and reads "handled" from it once every receiver has run. Both Back
                // down and Back up are claimed, and other keys keep the flag the activity set.
                if (intent.getIntExtra("keyCode", 0) == KeyEvent.KEYCODE_BACK) {
                    intent.putExtra("handled", true);
                }
            }
        };
        // LocalBroadcastManager.getInstance keys on the application context, so this is the same
        // manager the activity broadcasts on through getInstance(this).
        LocalBroadcastManager.getInstance(unity.get().getApplicationContext()).registerReceiver(receiver, filter);

        System.out.println("== installer: start, resume, Back, pause, stop");
        // setup runs create, start and resume, so the receiver prints ON_START and ON_RESUME here.
        unity.setup();
        AUnityInstallerActivity activity = unity.get();
        // With no manifest listeners claiming Back, the receiver's flag decides, so this prints
        // true and super.onKeyDown is never reached.
        System.out.println("Back down claimed: " + activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        System.out.println("Back up claimed: " + activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        unity.pause().stop();
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(receiver);
        // The receiver is gone by now, so the ON_START and ON_RESUME from this restart are not
        // printed.
        unity.restart().resume();

        // aads (interstitials, offer walls, video ads)
        ExampleAds.run(activity);

        // aads/gifting
        ExampleGifting.run(activity);

        // aads: SessionM
        ExampleSessionM.run();

        // ainapppurchase
        ExampleInAppPurchase.run(activity);
        ExampleInAppPurchaseStores.run(activity);

        // asocial
        ExamplePlayGames.run(unity);
        ExampleFacebook.run(activity);

        // astats
        ExampleStats.run(activity);

        unity.pause().stop();
    }
}
