/*
 * Checks the ad entry points that UnityAdsFactory gives Unity, running under Robolectric with the
 * ad SDK classes on the test class path: interstitial routing across Tapjoy, Facebook, PlayHaven
 * and Chartboost, offer walls, Facebook cooldowns, PlayHaven actions, SponsorPay and TrialPay
 * rewards, video ads and the video-ads screen. setUp builds the installer activity as host,
 * connects Tapjoy and clears the factory's two process-wide fields. The facebook and sponsorPay
 * helpers queue destroy calls for their objects, and tearDown runs those before destroying
 * Chartboost and VideoAds. Started screens are read through started(), and messages to Unity, each
 * beginning with "AAds", through the UnityMessages rule.
 */
package com.nordanix.plugins.aads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.nordanix.plugins.AUnityInstaller.AUnityInstallerActivity;
import com.nordanix.plugins.UnityMessages;
import com.nordanix.plugins.aads.AdsFactory;
import com.nordanix.plugins.aads.Advertising;
import com.nordanix.plugins.aads.chartboost.ChartboostGlu;
import com.nordanix.plugins.aads.facebook.FacebookAds;
import com.nordanix.plugins.aads.playhaven.PlayHavenGlu;
import com.nordanix.plugins.aads.sponsorpay.SponsorPay;
import com.nordanix.plugins.aads.video.VideoAds;
import com.nordanix.plugins.aads.video.VideoAdsActivity;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.sponsorpay.sdk.android.advertiser.SponsorPayAdvertiser;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;
import com.tapjoy.Tapjoy;
import com.trialpay.android.base.TrialpayManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Interstitials, offer walls and video ads as Unity calls them, through the stand-ins, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class UnityAdsFactoryTest {
    @Rule
    public UnityMessages unity = new UnityMessages();

    private Activity activity;
    private final List<Runnable> destroy = new ArrayList<Runnable>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AUnityInstallerActivity.class).setup().get();
        // The level_end interstitial, the default offer wall and Tapjoy videos in the tests all
        // run after this connect.
        Tapjoy.connect(activity, "tapjoy-key");
        // The factory keeps Advertising and TrialPay for the process; each test starts without them.
        for (String name : new String[] { "sAdvertising", "sTrialPay" }) {
            // getDeclaredField and setAccessible reach each field whatever its visibility, and a
            // null target makes Field.set write the static value.
            Field field = UnityAdsFactory.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void tearDown() {
        for (Runnable runnable : destroy) {
            runnable.run();
        }
        ChartboostGlu.destroy();
        VideoAds.destroy();
    }

    /** The screens the services started since the last call, in order, as "Activity extras". */
    private List<String> started() {
        // Idling first lets starts that were posted to the main looper happen before the intents
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<String>();
        Intent intent;
        // Robolectric hands back the newest intent first, so inserting each one at the front
        // restores start order; each entry is the simple class name plus the extras, which print
        // as "null" when there are none.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            String name = intent.getComponent().getClassName();
            started.add(0, name.substring(name.lastIndexOf('.') + 1) + " " + intent.getExtras());
        }
        return started;
    }

    private FacebookAds facebook(String... properties) {
        // "AAds" is the object name the messages start with, and "device-hash" is what the
        // cooldown test expects AdSettings to list as a test device.
        final FacebookAds facebook = UnityAdsFactory.createFacebookAds("AAds", properties, "device-hash");
        destroy.add(new Runnable() {
            @Override
            public void run() {
                facebook.destroy();
            }
        });
        return facebook;
    }

    private SponsorPay sponsorPay(String userId) {
        // The SDK sees the credentials as "sp-app/" followed by this user id, as the expected
        // extras and action reports show.
        final SponsorPay sponsorPay = UnityAdsFactory.createSponsorPay("AAds", "sp-app", userId, "sp-token", "coins");
        destroy.add(new Runnable() {
            @Override
            public void run() {
                sponsorPay.destroy();
            }
        });
        return sponsorPay;
    }

    @Test
    public void interstitialsGoToTheNetworkOfTheirPlacement() {
        // Chartboost and PlayHaven are set up so that a placement claimed by neither list has
        // somewhere to go.
        ChartboostGlu.init(new UnityPlatformEnvironment(), "cb-app", "cb-signature");
        UnityAdsFactory.createPlayHaven("AAds", new String[] { "PLAYHAVEN_TOKEN", "ph-token", "PLAYHAVEN_SECRET", "ph-secret" }, true);
        // Facebook takes every placement through "*", and with a timeout of 0 seconds it shows
        // twice in a row, for game_over and for both.
        facebook("AADS_FACEBOOK_INTERSTITIAL_PLACEMENT_MAPPING", "*;fb-id", "AADS_FACEBOOK_INTERSTITIAL_TIMEOUT_SECONDS", "0");
        // Each list pairs a property name with placements separated by "|"; level_end is only on
        // Tapjoy's list and game_over only on Facebook's.
        Advertising advertising = UnityAdsFactory.createAdvertising("AAds", new String[] { "TAPJOY_SUPPORTED_PLACEMENTS", "level_end|both",
                "AADS_ADVERTISING_FACEBOOK_SUPPORTED_PLACEMENTS", "game_over|both" }, true);

        advertising.showInterstitial("level_end");
        assertEquals(List.of("TJAdUnitActivity Bundle[{placement=level_end}]"), started());
        advertising.showInterstitial("game_over");
        assertEquals(List.of("InterstitialAdActivity Bundle[{placementId=fb-id}]"), started());
        advertising.showInterstitial("pause");
        // pause is on neither list, so PlayHaven and Chartboost each start a screen, PlayHaven
        // first.
        assertEquals(List.of("PHContentView Bundle[{placement=pause}]", "CBImpressionActivity Bundle[{location=pause}]"), started());
        // A placement in both lists goes to Facebook.
        advertising.showInterstitial("both");
        assertEquals(List.of("InterstitialAdActivity Bundle[{placementId=fb-id}]"), started());
    }

    @Test
    public void offerWallOfTheNamedNetworkOpens() {
        // With no OFFER_WALL_ADVERTIZER property the type is Tapjoy, whose wall starts with no
        // extras.
        Advertising tapjoy = UnityAdsFactory.createAdvertising("AAds", new String[] {}, true);
        assertEquals(Advertising.OfferWallType.TAPJOY, tapjoy.getOfferWallType());
        tapjoy.launchOfferWall();
        assertEquals(List.of("TJCOffersWebView null"), started());

        AdsFactory factory = new AdsFactory(new UnityPlatformEnvironment());
        // The SponsorPay session is started first, and the wall then opens with its credentials
        // and shouldStayOpen set.
        sponsorPay("player-wall").startSession();
        factory.createAdvertising(Map.of("OFFER_WALL_ADVERTIZER", "sponsorpay"), true).launchOfferWall();
        assertEquals(List.of("OfferWallActivity Bundle[{shouldStayOpen=true, credentials=sp-app/player-wall}]"), started());
        // Neither "trialpay" nor an empty name gives a wall; no TrialPay is made here after setUp
        // cleared it. The try covers both create and launch, so either call may throw.
        for (String type : new String[] { "trialpay", "" }) {
            try {
                factory.createAdvertising(Map.of("OFFER_WALL_ADVERTIZER", type), true).launchOfferWall();
                fail(type);
            } catch (UnsupportedOperationException expected) {
            }
        }
    }

    @Test
    public void facebookShowsTheMappedInterstitialOncePerCooldown() {
        // Mapping entries are split by "~~", and each pairs a placement with an interstitial id
        // after ";"; "*" covers every other placement, so level_end maps to fb-other.
        FacebookAds facebook = facebook("AADS_FACEBOOK_INTERSTITIAL_PLACEMENT_MAPPING", "main_menu;fb-main~~*;fb-other");
        assertEquals(List.of("device-hash"), AdSettings.getTestDevices());

        facebook.preload("main_menu");
        facebook.show("main_menu");
        assertEquals(List.of("InterstitialAdActivity Bundle[{placementId=fb-main}]"), started());
        assertTrue(activity.getSharedPreferences("aads", 0).contains("FACEBOOK_LAST_INTERSTITIAL_TIMESTAMP"));
        // level_end has an id, yet nothing starts, because no timeout is given and the cooldown
        // from the first show is still running.
        facebook.show("level_end");
        assertEquals(List.of(), started());
    }

    @Test
    public void closedFacebookInterstitialShowsAgainAfterTheCooldown() throws InterruptedException {
        // With a one-second timeout, the shown ad is closed and 1100 ms pass, just over that
        // second, before the next show is let through.
        FacebookAds facebook = facebook("AADS_FACEBOOK_INTERSTITIAL_PLACEMENT_MAPPING", "*;fb-id", "AADS_FACEBOOK_INTERSTITIAL_TIMEOUT_SECONDS", "1");
        facebook.show("main_menu");
        assertEquals(List.of("InterstitialAdActivity Bundle[{placementId=fb-id}]"), started());
        InterstitialAd.shown().close();
        Thread.sleep(1100);
        facebook.show("main_menu");
        assertEquals(List.of("InterstitialAdActivity Bundle[{placementId=fb-id}]"), started());
    }

    @Test
    public void playHavenContentReachesUnity() {
        UnityAdsFactory.createPlayHaven("AAds", new String[] { "PLAYHAVEN_TOKEN", "ph-token", "PLAYHAVEN_SECRET", "ph-secret" }, true);
        PlayHavenGlu.show("store");
        assertEquals(List.of("PHContentView Bundle[{placement=store}]"), started());

        PHPublisherContentRequest content = PHPublisherContentRequest.shown();
        // An action naming the tapjoy package becomes a custom-scheme offer-wall URL and a plain
        // http URL reaches Unity unchanged. A purchase becomes a custom-scheme product URL ending
        // in the product id, and a reward arrives as "type|amount".
        content.dispatchAction("com.nordanix.tapjoy");
        content.dispatchAction("http://localhost/store");
        content.makePurchase("coins_100");
        content.unlockReward("gems", 5);
        assertEquals(List.of("AAds OnPlayHavenCustomActionRequested glu://localhost/Glu/Plugins/AAds/Advertising/OfferWall",
                "AAds OnPlayHavenCustomActionRequested http://localhost/store",
                "AAds OnPlayHavenCustomActionRequested glu://localhost/Glu/Plugins/AInAppPurchase/Product/coins_100",
                "AAds OnPlayHavenRewardReceived gems|5"), unity.messages());
    }

    @Test
    public void sponsorPayPaysNewCoinsAfterTheBaseline() {
        SponsorPay sponsorPay = sponsorPay("player-coins");
        sponsorPay.startSession();
        SponsorPayPublisher.completeOffer(30);
        // This first query sends nothing for the 30, which only becomes the baseline. The 50.5
        // completed next arrives as 50, with its fraction dropped, and the third query, with
        // nothing new, sends no message.
        sponsorPay.queryRewards();
        SponsorPayPublisher.completeOffer(50.5);
        sponsorPay.queryRewards();
        sponsorPay.queryRewards();
        assertEquals(List.of("AAds OnSponsorPayRewardsReceived 50"), unity.messages());

        sponsorPay.launchOfferWall();
        assertEquals(List.of("OfferWallActivity Bundle[{shouldStayOpen=true, credentials=sp-app/player-coins}]"), started());
    }

    @Test
    public void sponsorPayActionReportsArriveWithTheirIds() {
        SponsorPay sponsorPay = sponsorPay("player-actions");
        sponsorPay.startSession();
        // Cleared after startSession so only the two action reports are compared, each recorded as
        // the credentials and the action id.
        SponsorPayAdvertiser.calls.clear();
        sponsorPay.reportActionCompletion("tutorial_done");
        sponsorPay.reportActionCompletion("level_10");
        assertEquals(List.of(List.of("sp-app/player-actions", "tutorial_done"), List.of("sp-app/player-actions", "level_10")),
                SponsorPayAdvertiser.calls);
    }

    @Test
    public void trialPayBalanceReachesUnity() {
        // TOUCHPOINT and VIC both become extras of the wall, and an offer completed on touchpoint
        // store reports its 25 to Unity.
        UnityTrialPay trialPay = UnityAdsFactory.createTrialPay("AAds", new String[] { "AADS_TRIALPAY_TOUCHPOINT", "store",
                "AADS_TRIALPAY_VIC", "vic-1" }, true);
        trialPay.getImplementation().launchOfferWall();
        assertEquals(List.of("OfferwallActivity Bundle[{touchpoint=store, vic=vic-1}]"), started());

        TrialpayManager.getInstance(activity).completeOffer("store", 25);
        assertEquals(List.of("AAds OnTrialPayRewardReceived 25"), unity.messages());
    }

    @Test
    public void badPropertiesAreRejected() {
        try {
            // With VIC missing, creation throws IllegalStateException.
            UnityAdsFactory.createTrialPay("AAds", new String[] { "AADS_TRIALPAY_TOUCHPOINT", "store" }, true);
            fail();
        } catch (IllegalStateException expected) {
        }
        // The failed create leaves no half-built TrialPay behind.
        assertNotNull(UnityAdsFactory.createTrialPay("AAds", new String[] { "AADS_TRIALPAY_TOUCHPOINT", "store",
                "AADS_TRIALPAY_VIC", "vic-1" }, true).getImplementation());

        // A timeout that is not a number, and a mapping entry with no ";" and id, are refused when
        // the object is created.
        for (String[] properties : new String[][] { { "AADS_FACEBOOK_INTERSTITIAL_TIMEOUT_SECONDS", "soon" },
                { "AADS_FACEBOOK_INTERSTITIAL_PLACEMENT_MAPPING", "main_menu" } }) {
            try {
                UnityAdsFactory.createFacebookAds("AAds", properties, null);
                fail(properties[0]);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // Without "*", a placement missing from the mapping is refused only when it is shown.
            facebook("AADS_FACEBOOK_INTERSTITIAL_PLACEMENT_MAPPING", "main_menu;fb-main").show("level_end");
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // Offer walls are required, also while video ads are already set up.
        UnityAdsFactory.createVideoAds("AAds", new String[] { "FLURRY_CLIPS_ADSPACE", "clips" }, false, null);
        try {
            // An empty map and null arguments must throw NullPointerException; finally destroys
            // the VideoAds made just above whether or not it throws.
            new AdsFactory(new UnityPlatformEnvironment()).createVideoAds(new UnityVideoAdsCallbacks(new UnityPlatformEnvironment(), "AAds"),
                    new HashMap<String, String>(), false, null, null);
            fail();
        } catch (NullPointerException expected) {
        } finally {
            VideoAds.destroy();
        }
    }
    @Test
    public void videoNetworksAreTriedInTurnUntilOneHasAVideo() {
        // AdColony gets zone vz-unpaid and Flurry a reward of 10; only Flurry's messages appear,
        // and the first is its OnVideoPreloaded after the idle, with no preload call.
        UnityAdsFactory.createVideoAds("AAds", new String[] { "ADCOLONY_APPID", "app-adcolony", "ADCOLONY_VIDEO_ZONE_IDS", "vz-unpaid",
                "FLURRY_CLIPS_ADSPACE", "clips", "FLURRY_CLIPS_REWARD_AMOUNT", "10" }, false, "player-42");
        shadowOf(Looper.getMainLooper()).idle();
        VideoAds.show();
        // Destroyed, VideoAds takes a new set-up: here Tapjoy's videos.
        VideoAds.destroy();
        // Tapjoy's reward for placement hc is set to 5 gold, which appears as the amount in
        // Tapjoy's reward message.
        Tapjoy.setPlacementReward("hc", "gold", 5);
        UnityAdsFactory.createVideoAds("AAds", new String[] { "AADS_TAPJOY_VIDEO_ADS_ENABLED", "True" }, false, null);
        VideoAds.preload();
        VideoAds.show();
        // For each network the messages run preloaded, started, reward received, then finished
        // with true as the last field.
        assertEquals(List.of("AAds OnVideoPreloaded flurry|hc", "AAds OnVideoStarted flurry|hc", "AAds OnVideoRewardReceived flurry|hc|10",
                "AAds OnVideoFinished flurry|hc|true", "AAds OnVideoPreloaded tapjoy|hc", "AAds OnVideoStarted tapjoy|hc",
                "AAds OnVideoRewardReceived tapjoy|hc|5", "AAds OnVideoFinished tapjoy|hc|true"), unity.messages());
    }

    private static Button button(Activity screen, String name) {
        // Finds a view by its resource name in the screen's own package.
        return screen.findViewById(screen.getResources().getIdentifier(name, "id", screen.getPackageName()));
    }

    @Test
    public void screenOffersTheWallsAndTheVideo() {
        // Tapjoy's offer wall through Advertising, plus TrialPay and a Flurry video, give the
        // screen two walls and a video, and all three buttons are checked as visible.
        UnityAdsFactory.createAdvertising("AAds", new String[] {}, true);
        UnityAdsFactory.createTrialPay("AAds", new String[] { "AADS_TRIALPAY_TOUCHPOINT", "store", "AADS_TRIALPAY_VIC", "vic-1" }, true);
        UnityAdsFactory.createVideoAds("AAds", new String[] { "FLURRY_CLIPS_ADSPACE", "clips", "FLURRY_CLIPS_REWARD_AMOUNT", "10" }, false, null);
        VideoAds.launchScreen();
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        // launchScreen starts VideoAdsActivity through the application, and the screen is built
        // here from that started intent.
        ActivityController<VideoAdsActivity> controller = Robolectric.buildActivity(VideoAdsActivity.class, intent).setup();
        VideoAdsActivity screen = controller.get();
        for (String name : new String[] { "video_ads_button_offerwall_0", "video_ads_button_offerwall_1", "video_ads_button_watch_video" }) {
            assertEquals(name, View.VISIBLE, button(screen, name).getVisibility());
        }
        assertTrue(button(screen, "video_ads_button_watch_video").getText().toString().startsWith("WATCH A VIDEO FOR FREE"));

        button(screen, "video_ads_button_watch_video").performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("You received 10"));
        // A second press right after the first is ignored.
        button(screen, "video_ads_button_offerwall_1").performClick();
        button(screen, "video_ads_button_offerwall_0").performClick();
        // Only TrialPay's wall starts, and Unity is told index 1 was launched, so offerwall_1 is
        // TrialPay's button here.
        assertEquals(List.of("OfferwallActivity Bundle[{touchpoint=store, vic=vic-1}]"), started());
        screen.onBackPressed();
        controller.pause().stop().destroy();

        // Sorting makes the check cover which messages arrive and how often, not their order;
        // OnVideoPreloaded comes twice, and shows from this screen use placement videoads.
        List<String> messages = new ArrayList<String>(unity.messages());
        Collections.sort(messages);
        assertEquals(List.of("AAds OnVideoAdsClosed ", "AAds OnVideoAdsLaunchingOfferWall 1", "AAds OnVideoFinished flurry|videoads|true",
                "AAds OnVideoPreloaded flurry|videoads", "AAds OnVideoPreloaded flurry|videoads", "AAds OnVideoRewardReceived flurry|videoads|10",
                "AAds OnVideoStarted flurry|videoads"), messages);
    }

    @Test
    public void anOfferWallIconWithoutADrawableHidesItsButton() {
        UnityAdsFactory.createVideoAds("AAds", new String[] { "FLURRY_CLIPS_ADSPACE", "clips" }, false, null);
        // The first icon name has a drawable and the second does not, so only the second button is
        // hidden.
        Intent intent = new Intent(activity, VideoAdsActivity.class).putStringArrayListExtra(VideoAdsActivity.ARGUMENT_OFFERWALL_ICONS,
                new ArrayList<String>(List.of("video_ads_tapjoy", "video_ads_no_such_icon")));
        VideoAdsActivity screen = Robolectric.buildActivity(VideoAdsActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, button(screen, "video_ads_button_offerwall_0").getVisibility());
        assertEquals(View.GONE, button(screen, "video_ads_button_offerwall_1").getVisibility());
    }

    @Test
    public void withOneOptionOnlyTheScreenIsSkipped() {
        // With nothing set up, launchScreen reports OnVideoFailed with an empty network name.
        UnityAdsFactory.createVideoAds("AAds", new String[] {}, false, null);
        VideoAds.launchScreen();
        VideoAds.destroy();
        // With only Flurry, the video plays straight away and pays 1, since
        // FLURRY_CLIPS_REWARD_AMOUNT is not given.
        UnityAdsFactory.createVideoAds("AAds", new String[] { "FLURRY_CLIPS_ADSPACE", "clips" }, false, null);
        VideoAds.launchScreen();
        VideoAds.destroy();
        // With only TrialPay, because setUp cleared Advertising and none is made, wall 0,
        // TrialPay's, opens straight away.
        UnityAdsFactory.createTrialPay("AAds", new String[] { "AADS_TRIALPAY_TOUCHPOINT", "store", "AADS_TRIALPAY_VIC", "vic-1" }, true);
        UnityAdsFactory.createVideoAds("AAds", new String[] {}, false, null);
        VideoAds.launchScreen();

        assertEquals(List.of("AAds OnVideoFailed |hc", "AAds OnVideoPreloaded flurry|hc", "AAds OnVideoStarted flurry|hc",
                "AAds OnVideoRewardReceived flurry|hc|1", "AAds OnVideoFinished flurry|hc|true", "AAds OnVideoAdsLaunchingOfferWall 0"),
                unity.messages());
        // started() drains every start since setUp, and VideoAdsActivity is not among them, so
        // none of the three calls showed the screen.
        assertEquals(List.of("OfferwallActivity Bundle[{touchpoint=store, vic=vic-1}]"), started());
    }
}
