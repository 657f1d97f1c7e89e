package com.nordanix.plugins.aads.tapjoy;

import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.aads.video.EmptyCallbacks;
import com.nordanix.plugins.aads.video.VideoAdsManager;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Static wrapper around Tapjoy, which Unity's Tapjoy plug-in connects: the offer wall,
 * interstitial placements and video placements. Video events go to the one callbacks object set
 * by setVideoAdsCallbacks.
 */
public class TapjoyGlu
{
	private static final XLogger log = XLoggerFactory.getXLogger(TapjoyGlu.class);

	private static VideoAdsManager.Callbacks sVideoAdsCallbacks = null;

	/**
	 * The video shown last; Tapjoy reports the currency it earned apart from the video.
	 */
	private static String sShownVideo = null;

	/**
	 * The latest preloaded video placement per placement name.
	 */
	private static final Map<String, TJPlacement> sVideoPlacements = new HashMap<String, TJPlacement>();

	public static void launch() {
		log.entry();
		Tapjoy.showOffers();
	}

	public static synchronized void preloadVideoAd(final String placement) {
		log.entry(placement);

		VideoListener listener = new VideoListener();
		TJPlacement video = Tapjoy.getPlacement(placement, listener);
		video.setVideoListener(listener);
		sVideoPlacements.put(placement, video);
		video.requestContent();
	}

	public static synchronized void setVideoAdsCallbacks(final VideoAdsManager.Callbacks callbacks) {
		log.entry(callbacks);
		sVideoAdsCallbacks = callbacks;

		Tapjoy.setEarnedCurrencyListener(callbacks == null ? null : new TJEarnedCurrencyListener() {
			@Override
			public void onEarnedCurrency(final String currencyName, final int amount) {
				log.entry(currencyName, amount);
				String placement = shownVideo();
				videoCallbacks().onVideoRewardReceived("tapjoy", placement, new SimpleReward("tapjoy", amount, placement));
			}
		});
	}

	private static synchronized String shownVideo() {
		return sShownVideo;
	}

	/**
	 * Shows the placement as soon as its content is ready.
	 */
	public static void show(final String placement) {
		log.entry(placement);

		Tapjoy.getPlacement(placement, new TJPlacementListener() {
			@Override
			public void onRequestFailure(final TJPlacement interstitial, final TJError error) {
				log.error("Tapjoy placement {} failed: {}", interstitial.getName(), error.message);
			}

			@Override
			public void onContentReady(final TJPlacement interstitial) {
				interstitial.showContent();
			}

			@Override
			public void onContentDismiss(final TJPlacement interstitial) {
			}
		}).requestContent();
	}

	public static synchronized void showVideoAd(final String placement) {
		log.entry(placement);

		TJPlacement video = sVideoPlacements.remove(placement);
		if (video != null && video.isContentReady()) {
			sShownVideo = placement;
			video.showContent();
		} else {
			videoCallbacks().onVideoFailed("tapjoy", placement, new IllegalStateException("No video preloaded"));
		}
	}

	/**
	 * Events that come while no callbacks are set are dropped.
	 */
	private static synchronized VideoAdsManager.Callbacks videoCallbacks() {
		return sVideoAdsCallbacks != null ? sVideoAdsCallbacks : EmptyCallbacks.INSTANCE;
	}

	private static class VideoListener implements TJPlacementListener, TJPlacementVideoListener {
		@Override
		public void onRequestFailure(final TJPlacement video, final TJError error) {
			videoCallbacks().onVideoFailed("tapjoy", video.getName(), new Exception(error.message));
		}

		@Override
		public void onContentReady(final TJPlacement video) {
			videoCallbacks().onVideoPreloaded("tapjoy", video.getName());
		}

		/**
		 * A dismiss without a completed video finishes it as not completed; after a completed
		 * one the manager has already finished and ignores it.
		 */
		@Override
		public void onContentDismiss(final TJPlacement video) {
			videoCallbacks().onVideoFinished("tapjoy", video.getName(), false);
		}

		@Override
		public void onVideoStart(final TJPlacement video) {
			videoCallbacks().onVideoStarted("tapjoy", video.getName());
		}

		@Override
		public void onVideoError(final TJPlacement video, final String message) {
			videoCallbacks().onVideoFailed("tapjoy", video.getName(), new Exception(message));
		}

		@Override
		public void onVideoComplete(final TJPlacement video) {
			videoCallbacks().onVideoFinished("tapjoy", video.getName(), true);
		}
	}
}
