/*
 * Plays Unity's calls into the ad plug-ins against one activity. It sets up Chartboost, Facebook
 * and PlayHaven, routes interstitials through Advertising by placement, and drives PlayHaven
 * content and Chartboost's Back handling. It then covers the Tapjoy, SponsorPay and TrialPay offer
 * walls and the video ads with their screen, and destroys what it made. Each call that can open a
 * screen is followed by started, which drains the main looper and prints the activities that call
 * launched, so the output shows step by step what each call did. The same GO name is passed to
 * every UnityAdsFactory call.
 */
package com.nordanix.plugins.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.chartboost.sdk.Analytics.CBAnalytics;
import com.jirbo.adcolony.AdColony;
import com.nordanix.plugins.aads.Advertising;
import com.nordanix.plugins.aads.chartboost.ChartboostGlu;
import com.nordanix.plugins.aads.facebook.FacebookAds;
import com.nordanix.plugins.aads.sponsorpay.SponsorPay;
import com.nordanix.plugins.aads.unity.UnityAdsFactory;
import com.nordanix.plugins.aads.unity.UnityPlatformEnvironment;
import com.nordanix.plugins.aads.unity.UnityTrialPay;
import com.nordanix.plugins.aads.video.VideoAds;
import com.nordanix.plugins.aads.video.VideoAdsActivity;
import com.facebook.ads.InterstitialAd;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;
import com.tapjoy.Tapjoy;
import com.trialpay.android.base.TrialpayManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Unity's calls into aads: interstitials, offer walls, video ads. */
public class ExampleAds {
    private static final String GO = "AAds";

    public static void run(Activity activity) {
        System.out.println("== aads: interstitials, offer walls, video ads");
        Tapjoy.connect(activity, "tapjoy-sdk-key"); // as Unity's Tapjoy plug-in does

        System.out.println("-- Chartboost, Facebook ads (preloaded), PlayHaven; Advertising routes interstitials by placement");
        ChartboostGlu.init(new UnityPlatformEnvironment(), "cb-app-id", "cb-app-signature");
        // Settings go in as flat key, value pairs, here and in the other factory calls. The 600 s
        // timeout is what keeps the later main_menu show from starting anything.
        FacebookAds facebook = UnityAdsFactory.createFacebookAds(GO, new String[] { "AADS_FACEBOOK_INTERSTITIAL_PLACEMENT_MAPPING",
                "main_menu;1234567890_111~~*;1234567890_999", "AADS_FACEBOOK_INTERSTITIAL_TIMEOUT_SECONDS", "600" }, "test-device-hash");
        facebook.preload("game_over");
        UnityAdsFactory.createPlayHaven(GO, new String[] { "PLAYHAVEN_TOKEN", "ph-token", "PLAYHAVEN_SECRET", "ph-secret" }, true);
        // The lists name level_end and store for Tapjoy and game_over for Facebook. pause is in
        // neither list, so the loop also shows what an unlisted placement does.
        Advertising advertising = UnityAdsFactory.createAdvertising(GO, new String[] { "OFFER_WALL_ADVERTIZER", "tapjoy",
                "TAPJOY_SUPPORTED_PLACEMENTS", "level_end|store", "AADS_ADVERTISING_FACEBOOK_SUPPORTED_PLACEMENTS", "game_over" }, true);
        for (String placement : new String[] { "level_end", "game_over", "pause" }) {
            System.out.println("showInterstitial " + placement);
            advertising.showInterstitial(placement);
            started(activity);
        }
        System.out.println("Facebook show main_menu within the 600 s cooldown: nothing starts");
        facebook.show("main_menu");
        started(activity);
        System.out.println("the player closes the Facebook ad shown at game_over");
        // InterstitialAd.shown() returns the ad now on screen; closing it acts out the player's
        // side.
        InterstitialAd.shown().close();

        System.out.println("-- PlayHaven content: the player's action, purchase and reward in it");
        PHPublisherContentRequest content = PHPublisherContentRequest.shown();
        content.dispatchAction("com.nordanix.tapjoy");
        content.makePurchase("coins_100");
        content.unlockReward("gems", 5);

        System.out.println("-- Chartboost: event, Back closes the impression");
        ChartboostGlu.sendEvent("level_complete");
        System.out.println("tracked events " + CBAnalytics.sharedAnalytics().trackedEvents());
        // The matching key-up follows each key-down so the activity sees a whole press, as it
        // would from a device.
        System.out.println("Back claimed " + activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        System.out.println("showInterstitial null (the default location)");
        advertising.showInterstitial(null);
        started(activity);
        System.out.println("Back claimed " + activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        System.out.println("-- Advertising: Tapjoy offer wall");
        advertising.launchOfferWall();
        started(activity);

        System.out.println("-- SponsorPay: session, rewards (the first query sets the baseline), offer wall, an action report");
        SponsorPay sponsorPay = UnityAdsFactory.createSponsorPay(GO, "sp-app-1234", "player-42", "sp-security-token", "coins");
        sponsorPay.startSession();
        SponsorPayPublisher.completeOffer(30); // before the baseline: not paid again
        sponsorPay.queryRewards();
        SponsorPayPublisher.completeOffer(50);
        // Only the 50 completed after the first query lies past the baseline, so this second query
        // is the one that can report a reward.
        sponsorPay.queryRewards();
        sponsorPay.launchOfferWall();
        started(activity);
        sponsorPay.reportActionCompletion("tutorial_done");

        System.out.println("-- TrialPay: offer wall, balance update");
        UnityTrialPay trialPay = UnityAdsFactory.createTrialPay(GO, new String[] { "AADS_TRIALPAY_TOUCHPOINT", "store_offers",
                "AADS_TRIALPAY_VIC", "vic-0123456789" }, true);
        // TrialPay's offer wall is reached through getImplementation, not through the Unity
        // wrapper itself.
        trialPay.getImplementation().launchOfferWall();
        started(activity);
        TrialpayManager.getInstance(activity).completeOffer("store_offers", 25);

        System.out.println("-- Video ads: AdColony zone paying 20, Flurry clips, Tapjoy; preload and show");
        AdColony.setZoneReward("vz-rewarded", 20); // on AdColony's dashboard
        UnityAdsFactory.createVideoAds(GO, new String[] { "ADCOLONY_APPID", "app-adcolony", "ADCOLONY_VIDEO_ZONE_IDS", "vz-rewarded",
                "FLURRY_CLIPS_ADSPACE", "clips", "FLURRY_CLIPS_REWARD_AMOUNT", "10", "AADS_TAPJOY_VIDEO_ADS_ENABLED", "true" }, false, "player-42");
        // Runs the work createVideoAds posted to the main looper before preload and show are
        // called.
        idle();
        VideoAds.preload();
        VideoAds.show();

        System.out.println("-- Video ads screen: open, press the first offer wall, Back");
        VideoAds.launchScreen();
        // Robolectric only records started activities, so the video ads screen is built from the
        // recorded intent, extras included.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        ActivityController<VideoAdsActivity> screen = Robolectric.buildActivity(VideoAdsActivity.class, intent).setup();
        for (String name : new String[] { "video_ads_button_offerwall_0", "video_ads_button_offerwall_1", "video_ads_button_watch_video" }) {
            Button button = screen.get().findViewById(screen.get().getResources().getIdentifier(name, "id", activity.getPackageName()));
            System.out.println(name + (button.getVisibility() == View.VISIBLE ? " visible: " + button.getText().toString().replace('\uFFFC', '$') : " gone"));
        }
        // Clicks the first offer-wall button; started then prints whatever that click launched.
        screen.get().findViewById(screen.get().getResources().getIdentifier("video_ads_button_offerwall_0", "id", activity.getPackageName())).performClick();
        started(activity);
        screen.get().onBackPressed();
        // Pause, stop and destroy take the screen down fully so it does not outlive this example.
        screen.pause().stop().destroy();

        VideoAds.destroy();
        sponsorPay.destroy();
        facebook.destroy();
        ChartboostGlu.destroy();
    }

    private static void idle() {
        // Runs every task now queued on the main looper, on this thread, before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the activities the ad services started (their screens). */
    private static void started(Activity activity) {
        idle();
        List<String> started = new ArrayList<String>();
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            // getNextStartedActivity hands out the most recent start first, so inserting each line
            // at the front prints them in the order they were started.
            started.add(0, "started " + intent.getComponent().getClassName() + " " + intent.getExtras());
        }
        for (String line : started) {
            System.out.println(line);
        }
    }
}
