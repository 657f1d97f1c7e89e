/*
 * Routes offer-wall launches and interstitial requests to ad networks. The constructor converts a
 * placement-to-network-name map into a placement-to-presenter map and maps the offer-wall name
 * onto OfferWallType. Both are then fixed. launchOfferWall either calls Tapjoy directly or sends a
 * synchronous local broadcast for SponsorPay. showInterstitial uses the presenter mapped to the
 * placement, falling back to a combined PlayHaven and Chartboost presenter. init and destroy only
 * log entry.
 */
package com.nordanix.plugins.aads;

import static com.google.common.base.Objects.equal;
import static com.google.common.base.Preconditions.checkNotNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.nordanix.plugins.aads.chartboost.ChartboostGlu;
import com.nordanix.plugins.aads.facebook.FacebookAds;
import com.nordanix.plugins.aads.playhaven.PlayHavenGlu;
import com.nordanix.plugins.aads.tapjoy.TapjoyGlu;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class Advertising implements OfferWall {
    private final XLogger _log = XLoggerFactory.getXLogger(getClass());

    private final AAdsPlatformEnvironment _platformEnvironment;
    private final OfferWallType _offerWallType;
    private final InterstitialPresenter _defaultInterstitialPresenter;
    private final Map<String, InterstitialPresenter> _interstitialPresenters;

    public static final String PLUGIN_TAPJOY = "tapjoy";
    public static final String PLUGIN_FACEBOOK = "facebook";

    private static final String PLUGIN_PLAYHAVEN = "playhaven";

    public enum OfferWallType {
        UNKNOWN,
        TAPJOY,
        SPONSORPAY,
        TRIALPAY,
    }

    public Advertising(AAdsPlatformEnvironment platformEnvironment, String offerWallAdvertizer, Map<String, String> interstitialNetworks) {
        _log.entry(platformEnvironment, offerWallAdvertizer);

        _platformEnvironment = checkNotNull(platformEnvironment, "platformEnvironment == null");
        checkNotNull(offerWallAdvertizer, "offerWallAdvertizer == null");
        checkNotNull(interstitialNetworks, "interstitials == null");

        _interstitialPresenters = new HashMap<String, Advertising.InterstitialPresenter>();

        // One presenter per network is shared by all placements mapped to that network.
        PlayHavenChartboostInterstitialPresenter defaultInterstitialPresenter = new PlayHavenChartboostInterstitialPresenter();
        TapjoyInterstitialPresenter tapjoyPresenter = new TapjoyInterstitialPresenter();
        FacebookInterstitialPresenter facebookPresenter = new FacebookInterstitialPresenter(_platformEnvironment);

        _defaultInterstitialPresenter = defaultInterstitialPresenter;

        for (Map.Entry<String, String> entry : interstitialNetworks.entrySet()) {
            String advertizer = entry.getValue();

            // equal is null-safe, so a null network name reaches the else branch and throws rather
            // than failing with NullPointerException.
            if (equal(advertizer, PLUGIN_PLAYHAVEN)) {
                _interstitialPresenters.put(entry.getKey(), _defaultInterstitialPresenter);
            } else if (equal(advertizer, PLUGIN_TAPJOY)) {
                _interstitialPresenters.put(entry.getKey(), tapjoyPresenter);
            } else if (equal(advertizer, PLUGIN_FACEBOOK)) {
                _interstitialPresenters.put(entry.getKey(), facebookPresenter);
            } else {
                // Any unrecognised name, such as "admob", rejects the whole configuration.
                String msg = String.format("Unknown network '%s'", advertizer);
                throw new IllegalArgumentException(msg);
            }
        }

        // Matching is case-sensitive, so "Tapjoy" yields UNKNOWN.
        if (equal(offerWallAdvertizer, PLUGIN_TAPJOY)) {
            _offerWallType = OfferWallType.TAPJOY;
        } else if (equal(offerWallAdvertizer, "sponsorpay")) {
            _offerWallType = OfferWallType.SPONSORPAY;
        } else if (equal(offerWallAdvertizer, "trialpay")) {
            _offerWallType = OfferWallType.TRIALPAY;
        } else {
            _offerWallType = OfferWallType.UNKNOWN;
        }
    }

    private void sendBroadcast(String action) {
        Activity activity = _platformEnvironment.getCurrentActivity();
        Intent intent = new Intent(action);
        // The broadcast goes only to receivers registered in this process with
        // LocalBroadcastManager. sendBroadcastSync runs them before returning.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(intent);
    }

    public void destroy() {
        _log.entry();
    }

    public OfferWallType getOfferWallType() {
        return _offerWallType;
    }

    public void init() {
        _log.entry();
    }

    @Override
    public void launchOfferWall() {
        _log.entry();

        switch (_offerWallType) {
            case TAPJOY: {
                TapjoyGlu.launch();
                break;
            }
            case SPONSORPAY: {
                sendBroadcast("com.nordanix.plugins.aads.sponsorpay.LAUNCH_OFFER_WALL");
                break;
            }
            // Covers UNKNOWN and also TRIALPAY, which the constructor recognises but this method
            // does not launch.
            default: {
                String msg = String.format("Unsupported offer wall type '%s'. Check properties", _offerWallType);
                throw new UnsupportedOperationException(msg);
            }
        }
    }

    public void showInterstitial(String placementId) {
        _log.entry(placementId);

        InterstitialPresenter interstitialPresenter = _interstitialPresenters.get(placementId);
        // Placements absent from the map, including null, go to the PlayHaven and Chartboost
        // presenter.
        if (interstitialPresenter == null) {
            interstitialPresenter = _defaultInterstitialPresenter;
        }
        interstitialPresenter.show(placementId);
    }

    private interface InterstitialPresenter {
        void show(String placementId);
    }

    private static class PlayHavenChartboostInterstitialPresenter implements InterstitialPresenter {
        /**
         * Forwards the same placement to both networks, PlayHaven first.
         */
        public void show(String placementId) {
            PlayHavenGlu.show(placementId);
            ChartboostGlu.show(placementId);
        }
    }

    private static class TapjoyInterstitialPresenter implements InterstitialPresenter {
        @Override
        public void show(String placementId) {
            TapjoyGlu.show(placementId);
        }
    }

    private static class FacebookInterstitialPresenter implements InterstitialPresenter {
        private final AAdsPlatformEnvironment _platformEnvironment;

        public FacebookInterstitialPresenter(AAdsPlatformEnvironment platformEnvironment) {
            _platformEnvironment = platformEnvironment;
        }

        @Override
        public void show(String placementId) {
            // The current activity is fetched at show time rather than at construction, so it
            // tracks activity changes.
            FacebookAds.broadcastShow(_platformEnvironment.getCurrentActivity(), placementId);
        }
    }

}
