/*
 * Wraps one interstitial ad in a small state machine so that callers can ask for a preload or a
 * show at any time without tracking load progress themselves. preload starts a load only from
 * INITIAL, and show either starts a load, waits for one already running, or displays an ad that is
 * already loaded. The ad's loaded callback completes a pending show. Errors and dismissal return
 * the state to INITIAL so the next request loads again, and a display notifies the listener.
 * DESTROYED makes preload and show do nothing.
 */
package com.nordanix.plugins.aads.facebook;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.common.base.Objects;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

class AdInterstitialWrapper implements InterstitialAdListener {
	private enum State {
		INITIAL,
		PRELOADING,
		PRELOADED,
		SHOWING,
		DESTROYED
	}

	public interface Listener {
		public void onShown(AdInterstitialWrapper ad);
	}
	
	private final XLogger _log = XLoggerFactory.getXLogger(AdInterstitialWrapper.class);
	private final InterstitialAd _ad;
	private final Listener _listener;
	private final String _placement;
	private final String _id;

	/**
	 * Changed both by the caller-facing preload, show and destroy and by the ad's callbacks.
	 * SHOWING means a show has been requested, even if no ad has loaded yet.
	 */
	private State _state;

	public static AdInterstitialWrapper create(Context context, String placement, String id, Listener listener) {
		return new AdInterstitialWrapper(context, placement, id, listener);
	}

	private AdInterstitialWrapper(Context context, String placement, String id, Listener listener) {
		_ad = new InterstitialAd(context, id);
		_ad.setAdListener(this);

		_placement = placement;
		_id = id;
		_state = State.INITIAL;
		_listener = listener;
	}
	
	public void destroy() {
		_ad.destroy();
		_state = State.DESTROYED;
	}

	public String getPlacement() {
		return _placement;
	}
	
	public void onAdClicked(Ad ad) {
		_log.entry(ad);
	}
	
	public void onAdLoaded(Ad ad) {
		_log.entry(ad);
		
		// If show was called while the load was running, the ad is displayed as soon as it
		// arrives. Otherwise it is only held until a later show.
		if (_state == State.SHOWING) {
			_ad.show();
		} else {
			_state = State.PRELOADED;
		}
	}
	
	public void onError(Ad ad, AdError error) {
		_log.error("onError({}, {}, {})", ad, error.getErrorCode(), error.getErrorMessage());
		// Resetting to INITIAL lets the next preload or show issue a fresh loadAd instead of
		// waiting on a load that will not complete.
		_state = State.INITIAL;
	}
	
	public void onInterstitialDismissed(Ad ad) {
		_log.entry(ad);
		_state = State.INITIAL;
	}
	
	public void onInterstitialDisplayed(Ad ad) {
		_log.entry(ad);
		_listener.onShown(this);
	}
	
	public void preload() {
		switch (_state) {
		case INITIAL:
			_ad.loadAd();
			_state = State.PRELOADING;
			break;
		case PRELOADING:
			break;
		case PRELOADED:
			break;
		case SHOWING:
			break;
		case DESTROYED:
			break;
		}
	}
	
	/**
	 * From INITIAL it loads and displays on arrival via onAdLoaded. From PRELOADING it only marks
	 * the request, and from PRELOADED it displays at once. Repeated calls while SHOWING are
	 * ignored.
	 */
	public void show() {
		switch (_state) {
		case INITIAL:
			_ad.loadAd();
			_state = State.SHOWING;
			break;
		case PRELOADING:
			_state = State.SHOWING;
			break;
		case PRELOADED:
			_ad.show();
			_state = State.SHOWING;
			break;
		case SHOWING:
			break;
		case DESTROYED:
			break;
		}
	}
	
	@Override
	public String toString() {
		return Objects.toStringHelper(AdInterstitialWrapper.class)
				.add("placement", _placement)
				.add("placementId", _id)
				.add("state", _state)
				.toString();
	}
}
