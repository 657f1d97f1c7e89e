/*
 * Maps game placement names to ad ids and keeps one interstitial wrapper per placement. The public
 * preload and show methods check the mapping on the caller's thread, then hand the real work to
 * the UI thread. show first asks the timer whether that placement may be shown. When a wrapper
 * reports a display, onShown feeds the placement back to the timer. init registers a local
 * broadcast receiver so broadcastShow can trigger show from elsewhere, and destroy disposes it and
 * destroys every wrapper.
 */
package com.nordanix.plugins.aads.facebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.ads.AdSettings;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.util.AdTimer;
import com.nordanix.plugins.aads.util.AndroidUtils;
import com.nordanix.plugins.aads.util.LocalBroadcastManagerUtil;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class FacebookAds implements AdInterstitialWrapper.Listener {	
	private static final XLogger sLog = XLoggerFactory.getXLogger(FacebookAds.class);

	/**
	 * Keyed by placement name, not ad id, so two placements mapped to the same id still get
	 * separate wrappers. Filled lazily by getAdInterstitial and emptied by destroy.
	 */
	private final Map<String, AdInterstitialWrapper> _ads;
	
	private final AAdsPlatformEnvironment _platformEnvironment;

	private final String _testDeviceId;

	private final String _defaultAdId;
	private final Map<String, String> _placementMapping;

	private final AdTimer _timer;
	private LocalBroadcastManagerUtil.Disposable _disposer;
	
	/**
	 * sendShow puts the placement in an extra, and onReceive passes it to show. A broadcast
	 * without that extra yields null, which show rejects with a NullPointerException.
	 */
	private static class FacebookAdsBroadcastReceiver extends BroadcastReceiver {
		public static final String ACTION = "com.nordanix.plugins.aads.facebook.SHOW";
		private static final String KEY_PLACEMENT = "placement";

		public static void sendShow(Context context, String placement) {
			Intent intent = new Intent(ACTION);
			intent.putExtra(KEY_PLACEMENT, placement);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
		
		private final FacebookAds _ads;
		
		private FacebookAdsBroadcastReceiver(FacebookAds ads) {
			_ads = ads;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String placement = intent.getStringExtra(KEY_PLACEMENT);
			_ads.show(placement);
		}
	}
	
	public FacebookAds(AAdsPlatformEnvironment platformEnvironment, String testDeviceId, Map<String, String> placementMapping, AdTimer timer) {
		sLog.entry(platformEnvironment, testDeviceId, placementMapping, timer);
	
		_platformEnvironment = Preconditions.checkNotNull(platformEnvironment, "platformEnvironment == null");
		_ads = new HashMap<String, AdInterstitialWrapper>();

		_testDeviceId = testDeviceId;

		Preconditions.checkNotNull(placementMapping, "placementMapping == null");
		_placementMapping = new HashMap<String, String>(placementMapping);
		// The "*" entry is the fallback id. With {"*": "A", "menu": "B"}, "menu" maps to B and
		// "level" maps to A. Without "*", any unlisted placement throws.
		_defaultAdId = _placementMapping.get("*");
		
		_timer = Preconditions.checkNotNull(timer, "timer == null");
	}
	
	public static void broadcastShow(Context context, String placement) {
		FacebookAdsBroadcastReceiver.sendShow(context, placement);
	}
	
	private synchronized void doPreload(String placement) {
		getAdInterstitial(placement).preload();
	}
	
	private synchronized void doShow(String placement) {
		// When the timer refuses, nothing is loaded or shown for this request.
		if (!_timer.canShow(placement)) {
			sLog.debug("Placement timeout - ignore {}", placement);
			return;
		}
		
		getAdInterstitial(placement).show();
	}
	
	private AdInterstitialWrapper getAdInterstitial(String placement) {
		AdInterstitialWrapper ad = _ads.get(placement);
		
		if (ad == null) {
			String mappedPlacement = mapPlacement(placement); 
	        // The current activity is captured only when the wrapper is first created and is
	        // reused for the lifetime of that wrapper.
	        ad = AdInterstitialWrapper.create(_platformEnvironment.getCurrentActivity(), placement, mappedPlacement, this);
	        _ads.put(placement, ad);
		}
        
        return ad;
	}
	
	private String mapPlacement(String placement) {
		String adId = _placementMapping.get(placement);
		
		if (adId == null) {
			adId = _defaultAdId;
		}
		
		if (adId == null) {
			String message = String.format("No mapping for placement '%s'", placement);
			throw new IllegalArgumentException(message);			
		}
		return adId;
	}
	
	public synchronized void destroy() {
		sLog.entry();

		// Disposing the registration stops broadcastShow from reaching this instance after
		// destroy.
		if (_disposer != null) {
			_disposer.dispose();
			_disposer = null;
		}
		
		for (Map.Entry<String, AdInterstitialWrapper> entry : _ads.entrySet()) {
			entry.getValue().destroy();			
		}

		_ads.clear();
	}
	
	public synchronized void init() {
		sLog.entry();

		LocalBroadcastManagerUtil localBroadcastManager = LocalBroadcastManagerUtil.getInstance(getClass());

		localBroadcastManager.unregisterAll();
		_disposer = localBroadcastManager.registerReceiver(_platformEnvironment.getCurrentActivity(), 
				new FacebookAdsBroadcastReceiver(this),
				new IntentFilter(FacebookAdsBroadcastReceiver.ACTION));
		
		// The test device list is reset on each init, and the configured id is added only when it
		// is non-empty.
		AdSettings.clearTestDevices();
		if (!Strings.isNullOrEmpty(_testDeviceId)) {
			AdSettings.addTestDevice(_testDeviceId);
		}
	}
	
	@Override
	public void onShown(AdInterstitialWrapper ad) {
		sLog.entry(ad);
		_timer.onShown(ad.getPlacement());
	}
	
	public synchronized void preload(final String placement) {
		sLog.entry(placement);
		
		Preconditions.checkNotNull(placement, "placement == null");
		// Calling mapPlacement here makes an unmapped placement throw IllegalArgumentException to
		// the caller, instead of failing later inside the UI-thread runnable.
		mapPlacement(placement); // trigger exception
		
		AndroidUtils.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				doPreload(placement);
			}
		});
	}
	
	public synchronized void show(final String placement) {
		sLog.entry(placement);
		
		Preconditions.checkNotNull(placement, "placement == null");
		mapPlacement(placement); // trigger exception
		
		AndroidUtils.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				doShow(placement);
			}
		});
	}
}
