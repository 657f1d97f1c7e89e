/*
 * Static entry points that Unity calls to create ad components, all through one AdsFactory built
 * in the static initializer. Argument arrays from Unity hold flat key/value pairs and are turned
 * into maps. Advertising and TrialPay are cached: the first call builds each one, and later calls
 * return the same instance and ignore their new arguments. createVideoAds reads those cached
 * instances, so it only includes the offer walls that were created before it was called.
 */
package com.nordanix.plugins.aads.unity;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.AdsFactory;
import com.nordanix.plugins.aads.Advertising;
import com.nordanix.plugins.aads.OfferWallData;
import com.nordanix.plugins.aads.facebook.FacebookAds;
import com.nordanix.plugins.aads.sponsorpay.SponsorPay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnityAdsFactory
{
    //
    // MEMBERS
    //

    private static Advertising sAdvertising;
    private static final AdsFactory sFactory;
    private static final AAdsPlatformEnvironment sPlatformEnvironment;
    /**
     * Set once by createTrialPay and read by createVideoAds.
     */
    private static UnityTrialPay sTrialPay;

    //
    // METHODS
    //

    static
    {
        // Runs once when the class loads. The same environment is also passed to the video
        // callbacks.
        sPlatformEnvironment = new UnityPlatformEnvironment();
        sFactory = new AdsFactory(sPlatformEnvironment);
    }

    public static Advertising createAdvertising(
        final String gameObject,
        final String[] arguments,
        boolean enableVideoAds)
    {
        // Only the first call's arguments and enableVideoAds take effect; later calls get the
        // cached instance.
        if (sAdvertising == null)
        {
            sAdvertising = sFactory.createAdvertising(toMap(arguments), enableVideoAds);
        }

        return sAdvertising;
    }

    public static FacebookAds createFacebookAds(
        final String gameObject,
        final String[] arguments,
        final String testDeviceId)
    {
        // Not cached: each call asks the factory for a new object.
        return sFactory.createFacebookAds(toMap(arguments), testDeviceId);
    }

    public static void createPlayHaven(
        final String gameObject,
        final String[] arguments,
        boolean enableVideoAds)
    {
        sFactory.createPlayHaven(
            new UnityPlayHavenCallbacks(gameObject),
            toMap(arguments),
            enableVideoAds);
    }

    public static SponsorPay createSponsorPay(
        final String gameObject,
        final String appId,
        final String userId,
        final String securityToken,
        final String currencyId)
    {
        return sFactory.createSponsorPay(
            new UnitySponsorPayCallbacks(gameObject),
            appId,
            userId,
            securityToken,
            currencyId);
    }

    public static UnityTrialPay createTrialPay(
        final String gameObject,
        final String[] arguments,
        boolean enableVideoAds)
    {
        if (sTrialPay == null)
        {
            // The wrapper is built first because it is also the callbacks object the factory
            // needs. It is cached only after setImplementation, so later callers never get a
            // wrapper without an implementation.
            final UnityTrialPay trialPay = new UnityTrialPay(gameObject);
            trialPay.setImplementation(
                sFactory.createTrialPay(trialPay, toMap(arguments), enableVideoAds));
            sTrialPay = trialPay;
        }

        return sTrialPay;
    }

    public static void createVideoAds(
        final String gameObject,
        final String[] arguments,
        boolean enableMGluAds,
        final String mGluAdsAppId)
    {
        String prefix = null;
        List<OfferWallData> offerWalls = new ArrayList<>();

        if (sAdvertising != null)
        {
            // TAPJOY maps to the tapjoy prefix and SPONSORPAY to the sponsorpay prefix; any other
            // type falls back to the glucredit prefix.
            switch (sAdvertising.getOfferWallType())
            {
                case TAPJOY:
                    prefix = "video_ads_tapjoy";
                    break;

                case SPONSORPAY:
                    prefix = "video_ads_sponsorpay";
                    break;

                default:
                    prefix = "video_ads_glucredit";
                    break;
            }

            offerWalls.add(new OfferWallData(sAdvertising, prefix));
        }

        if (sTrialPay != null)
        {
            // The wall is built on the inner implementation, not on the Unity wrapper.
            offerWalls.add(new OfferWallData(sTrialPay.getImplementation(), "video_ads_trialpay"));
        }

        // If neither Advertising nor TrialPay has been created, offerWalls is an empty list.
        sFactory.createVideoAds(
            new UnityVideoAdsCallbacks(sPlatformEnvironment, gameObject),
            toMap(arguments),
            enableMGluAds,
            mGluAdsAppId,
            offerWalls);
    }

    private static Map<String, String> toMap(final String[] strings)
    {
        final Map<String, String> map = new HashMap<>();
        // Drops a trailing unpaired element. For example, length 5 gives maxIndex 4, so the pairs
        // are (0,1) and (2,3) and element 4 is ignored. A repeated key keeps its last value, and a
        // null array throws NullPointerException.
        final int maxIndex = strings.length - (strings.length % 2);

        for (int i = 0; i < maxIndex; i += 2)
        {
            map.put(strings[i], strings[i + 1]);
        }

        return map;
    }
}
