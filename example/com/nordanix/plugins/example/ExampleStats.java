package com.nordanix.plugins.example;

import android.app.Activity;

import com.nordanix.plugins.astats.kontagent.Kontagent;
import com.nordanix.plugins.astats.mobileapptracking.MobileAppTrackerGlu;
import com.nordanix.plugins.astats.unity.UnityAStatsFactory;

/**
 * astats as Unity calls it: a Kontagent session with one event, a MobileAppTracker action and the
 * AdX and Nanigans inits. The stand-ins print what would be sent.
 */
public class ExampleStats {
    public static void run(Activity activity) {
        System.out.println("== astats: Kontagent event, MobileAppTracker action, AdX and Nanigans inits");
        Kontagent kontagent = UnityAStatsFactory.initKontagent(new String[] { "ASTATS_KONTAGENT_KEY", "5f2c9a0e41b7" }, false, "", false);
        kontagent.logEvent("LEVEL_UP", new String[] { "st1", "PROGRESS", "v", "7" }, new String[] { "stars", "3" });
        kontagent.stopSession();

        MobileAppTrackerGlu.init(activity.getPackageName(), "a41f03c2d9e8b7");
        MobileAppTrackerGlu.trackAction("tutorial_complete");
        MobileAppTrackerGlu.setEventHandled("tutorial_complete", true);
        System.out.println("MobileAppTrackerGlu.isEventHandled(tutorial_complete): " + MobileAppTrackerGlu.isEventHandled("tutorial_complete"));

        UnityAStatsFactory.initAdX(false, false);
        UnityAStatsFactory.initNanigans("284716", "https://tracking.example.com/", false, false);
    }
}
