/*
 * Builds and initialises ad components from a map of string properties plus the platform
 * environment fixed at construction. Each create method reads its own property keys, fills in
 * defaults, and validates required values. It then constructs the component and calls its init,
 * either on an instance it returns or through a static init for PlayHaven and video ads. Parse and
 * validation problems surface as IllegalArgumentException or IllegalStateException naming the
 * offending property. In the code shown, isUnsubscribed is forwarded only by createVideoAds.
 */
package com.nordanix.plugins.aads;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Strings.isNullOrEmpty;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.nordanix.plugins.aads.facebook.FacebookAds;
import com.nordanix.plugins.aads.playhaven.PlayHavenGlu;
import com.nordanix.plugins.aads.sponsorpay.SponsorPay;
import com.nordanix.plugins.aads.trialpay.TrialPay;
import com.nordanix.plugins.aads.util.SimpleAdTimer;
import com.nordanix.plugins.aads.util.StringUtils;
import com.nordanix.plugins.aads.video.VideoAds;
import com.nordanix.plugins.aads.video.VideoAdsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AdsFactory {

    private final AAdsPlatformEnvironment mPlatformEnvironment;

    public AdsFactory(AAdsPlatformEnvironment platformEnvironment) {
        mPlatformEnvironment = checkNotNull(platformEnvironment, "platformEnvironment == null");
    }

    public Advertising createAdvertising(Map<String, String> properties, boolean isUnsubscribed) {
        // Only a missing key falls back to tapjoy. An empty string is passed on and becomes the
        // UNKNOWN offer wall type in Advertising.
        String offerWall = properties.get("OFFER_WALL_ADVERTIZER");

        if (offerWall == null) {
            offerWall = Advertising.PLUGIN_TAPJOY;
        }

        Map<String, String> interstitials = new HashMap<String, String>();

        for (String placement : StringUtils.parseList(properties.get("TAPJOY_SUPPORTED_PLACEMENTS"))) {
            interstitials.put(placement, Advertising.PLUGIN_TAPJOY);
        }

        // Facebook placements are added after Tapjoy ones, so a placement listed in both ends up
        // mapped to Facebook.
        for (String placement : StringUtils.parseList(properties.get("AADS_ADVERTISING_FACEBOOK_SUPPORTED_PLACEMENTS"))) {
            interstitials.put(placement, Advertising.PLUGIN_FACEBOOK);
        }

        Advertising advertising = new Advertising(mPlatformEnvironment, offerWall, interstitials);
        advertising.init();
        return advertising;
    }

    public FacebookAds createFacebookAds(Map<String, String> properties) {
        return createFacebookAds(properties, null);
    }

    public FacebookAds createFacebookAds(Map<String, String> properties, String testDeviceId) {
        String timeoutSeconds = properties.get("AADS_FACEBOOK_INTERSTITIAL_TIMEOUT_SECONDS");
        long timeoutMs;
        try {
            // The timeout property is in seconds, with 20 * 60 as the fallback passed to
            // parseLong. That fallback gives 1,200 s, or 1,200,000 ms. A value of "300" gives
            // 300,000 ms.
            timeoutMs = StringUtils.parseLong(timeoutSeconds, 20 * 60L) * 1000L;
        } catch (NumberFormatException e) {
            // Rethrown with the property name and raw value, so a bad configuration can be traced.
            String msg = String.format("Failed to parse long in property '%s', value '%s", "AADS_FACEBOOK_INTERSTITIAL_TIMEOUT_SECONDS", timeoutSeconds);
            throw new IllegalArgumentException(msg, e);
        }

        Activity activity = mPlatformEnvironment.getCurrentActivity();
        // Ad timing state lives in the private "aads" preferences file, under a timer keyed
        // "facebook". The environment must already have a current activity.
        SharedPreferences preferences = activity.getSharedPreferences("aads", Context.MODE_PRIVATE);
        SimpleAdTimer timer = new SimpleAdTimer(preferences, "facebook", timeoutMs);

        String placementMappingString = properties.get("AADS_FACEBOOK_INTERSTITIAL_PLACEMENT_MAPPING");
        Map<String, String> placementMapping;
        try {
            placementMapping = StringUtils.parseMap(placementMappingString);
        } catch (RuntimeException e) {
            String msg = String.format("Failed to parse map in property '%s', value '%s", "AADS_FACEBOOK_INTERSTITIAL_PLACEMENT_MAPPING", placementMappingString);
            throw new IllegalArgumentException(msg, e);
        }
        FacebookAds ads = new FacebookAds(mPlatformEnvironment, testDeviceId, placementMapping, timer);
        ads.init();
        return ads;
    }

    public void createPlayHaven(PlayHavenGlu.Callbacks callback, Map<String, String> properties, boolean isUnsubscribed) {
        String playHavenToken = properties.get("PLAYHAVEN_TOKEN");
        String playHavenSecret = properties.get("PLAYHAVEN_SECRET");
        // Token and secret are passed as read, and may be null if the keys are absent.
        PlayHavenGlu.init(mPlatformEnvironment, callback, playHavenToken, playHavenSecret);
    }

    public SponsorPay createSponsorPay(SponsorPay.Callbacks callbacks, String appId, String userId, String securityToken, String currencyName) {
        SponsorPay sponsorPay = new SponsorPay(mPlatformEnvironment, callbacks, appId, userId, securityToken, currencyName);
        sponsorPay.init();
        return sponsorPay;
    }

    public TrialPay createTrialPay(TrialPay.Callbacks callbacks, Map<String, String> properties, boolean isUnsubscribed) {
        String touchpoint = properties.get("AADS_TRIALPAY_TOUCHPOINT");
        String vic = properties.get("AADS_TRIALPAY_VIC");
        // Both values must be non-null and non-empty, otherwise IllegalStateException is thrown
        // before anything is constructed.
        checkState(!isNullOrEmpty(touchpoint), "AADS_TRIALPAY_TOUCHPOINT is not set");
        checkState(!isNullOrEmpty(vic), "AADS_TRIALPAY_VIC is not set");
        TrialPay trialPay = new TrialPay(mPlatformEnvironment, callbacks, touchpoint, vic);
        trialPay.init();
        return trialPay;
    }

    public void createVideoAds(VideoAds.Callbacks callbacks, Map<String, String> properties, boolean isUnsubscribed, String adColonyUserId, List<OfferWallData> offerWalls) {
        // offerWalls is required even when no video network ends up enabled.
        checkNotNull(offerWalls, "offerWalls == null");

        String adColonyAppId = properties.get("ADCOLONY_APPID");
        String adColonyZoneId = properties.get("ADCOLONY_VIDEO_ZONE_IDS");

        String flurryZoneId = properties.get("FLURRY_CLIPS_ADSPACE");
        int flurryRewardAmount = 1;
        // The reward amount is only read when a Flurry zone is configured. It defaults to 1, and a
        // non-numeric value throws NumberFormatException.
        if (!isNullOrEmpty(flurryZoneId)) {
            String amount = properties.get("FLURRY_CLIPS_REWARD_AMOUNT");
            if (!isNullOrEmpty(amount)) {
                flurryRewardAmount = Integer.parseInt(amount);
            }
        }

        String tapjoyEnabled = properties.get("AADS_TAPJOY_VIDEO_ADS_ENABLED");
        String offerWallMediumIcon = properties.get("AADS_VIDEO_ADS_CURRENCY_ICON_MEDIUM");
        String offerWallSmallIcon = properties.get("AADS_VIDEO_ADS_CURRENCY_ICON_SMALL");

        // Empty or missing icon properties fall back to built-in resource names.
        if (isNullOrEmpty(offerWallMediumIcon)) {
            offerWallMediumIcon = "video_ads_glucredit_medium";
        }

        if (isNullOrEmpty(offerWallSmallIcon)) {
            offerWallSmallIcon = "video_ads_glucredit_small";
        }

        boolean enabled = false;

        VideoAdsManager.Builder builder = new VideoAdsManager.Builder(mPlatformEnvironment);
        // AdColony needs both an app id and a zone id, and either one alone leaves it off.
        if (!isNullOrEmpty(adColonyAppId) && !isNullOrEmpty(adColonyZoneId)) {
            enabled = true;
            builder.initAdColony(adColonyAppId, adColonyZoneId, adColonyUserId);
        }

        if (!isNullOrEmpty(flurryZoneId)) {
            enabled = true;
            builder.initFlurry(flurryZoneId, flurryRewardAmount);
        }

        // Only the text "true", in any letter case, enables Tapjoy. Locale.ENGLISH keeps
        // lower-casing independent of the device locale.
        if (tapjoyEnabled != null && tapjoyEnabled.toLowerCase(Locale.ENGLISH).equals("true")) {
            enabled = true;
            builder.initTapjoy();
        }

        // Without any enabled network the manager is null, yet VideoAds.init is still called with
        // it.
        VideoAdsManager manager = enabled ? builder.build() : null;
        VideoAds.init(mPlatformEnvironment, callbacks, isUnsubscribed, manager, offerWalls, offerWallMediumIcon, offerWallSmallIcon);
    }
}
