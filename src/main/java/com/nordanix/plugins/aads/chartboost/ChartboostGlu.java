/*
 * Bridges a host app to the Chartboost SDK through static state. init sets things up only when
 * both an app ID and secret are non-empty: it creates, starts and begins a Chartboost session on
 * the UI thread, then registers a receiver for locally broadcast key and resume actions. Those
 * broadcasts go to a ChartboostGluActivityListener so the back key can be routed to Chartboost.
 * sendEvent, show and startSession each check that init has stored the Chartboost instance and
 * otherwise only log an error. destroy undoes the registration and the SDK setup.
 */
package com.nordanix.plugins.aads.chartboost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.chartboost.sdk.Analytics.CBAnalytics;
import com.chartboost.sdk.Chartboost;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.util.AndroidUtils;
import com.nordanix.plugins.aads.util.LocalBroadcastManagerUtil;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.util.concurrent.ExecutionException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ChartboostGlu
{
	private static final XLogger log = XLoggerFactory.getXLogger(ChartboostGlu.class);
	
	/**
	 * Set only inside init's UI-thread runnable and cleared by destroy; every public method checks
	 * it for null to tell whether setup has run.
	 */
	private static Chartboost cb = null;

	/**
	 * Handle from the receiver registration in init; disposing it removes that registration.
	 */
	private static LocalBroadcastManagerUtil.Disposable sDisposer = null;
	
	/**
	 * Kept from init so destroy can hand Chartboost the current activity.
	 */
	private static AAdsPlatformEnvironment platformEnvironment = null;
	
	/**
	 * Each field is nulled after use, so a second call, or a call before init, does nothing
	 * further.
	 */
	public static void destroy()
	{
		log.entry();
	
		if (sDisposer != null)
		{
			sDisposer.dispose();
			sDisposer = null;
		}

		if (cb != null)
		{
			cb.onDestroy(platformEnvironment.getCurrentActivity());
			cb = null;
		}
	}
	
	public static void init(final AAdsPlatformEnvironment platformEnvironment,
			final String AppID,
			final String AppSecret) {
		
		log.entry(AppID);
		
		// With either credential null or empty, nothing is stored or registered, cb stays null and
		// later calls only log errors.
		if (!Strings.isNullOrEmpty(AppID) && !Strings.isNullOrEmpty(AppSecret)) {
			ChartboostGlu.platformEnvironment = platformEnvironment;
			
			try {
				// Creation, start and session start run in this order inside one runnable on the
				// UI thread, so startSession sees cb already assigned and its null check passes.
				AndroidUtils.runOnUIThreadBlocking(new Runnable() {             
			        @Override 
			        public void run() {
			        	
			        	cb = Chartboost.sharedChartboost();
		        		
		        		cb.onCreate(platformEnvironment.getCurrentActivity(), AppID, AppSecret, null);
		        		
		        		cb.onStart(platformEnvironment.getCurrentActivity());
		        		startSession();
			        }
				});
			}
			catch (ExecutionException e)
			{
            	// The ExecutionException wraps whatever the runnable threw, so its cause is logged
            	// instead of the wrapper.
            	log.error("init() failed", e.getCause());
			}
			catch (InterruptedException e)
            {
            	log.error("init() was interrupted", e);
            }
			
        	LocalBroadcastManagerUtil broadcastManager = LocalBroadcastManagerUtil.getInstance(ChartboostGlu.class);
            // Run before registering so that a repeated init does not keep older receivers
            // alongside the new one.
            broadcastManager.unregisterAll();
		
            IntentFilter filter = new IntentFilter();
            
            filter.addAction("com.nordanix.plugins.aunityinstaller.ON_KEY_DOWN");
            filter.addAction("com.nordanix.plugins.aunityinstaller.ON_KEY_UP");
            filter.addAction("com.nordanix.plugins.aunityinstaller.ON_RESUME");

        	// The receiver is registered even if the UI-thread step failed; cb is then null,
        	// onBackPressed returns false and back-key broadcasts are left unhandled.
        	sDisposer = broadcastManager.registerReceiver(platformEnvironment.getCurrentActivity(), new ChartboostBroadcastReceiver(), filter);
		}
		else
		{
			log.warn("***********************************************************");
			log.warn("***********************************************************");
			log.warn("***********************************************************");
			log.warn("**********                WARNING                **********");
			log.warn("***********************************************************");
			log.warn("***********************************************************");
			log.warn("***********************************************************");
			log.warn("ChartboostGlu is disabled, because no AppID/AppSecret were passed in.");
			log.warn("***********************************************************");
			log.warn("***********************************************************");
			log.warn("***********************************************************");
		}
	}
	
	public static boolean onBackPressed() {
		// cb is null while Chartboost is not initialized
		return (cb == null ? false : cb.onBackPressed());
	}

	public static void sendEvent(final String eventName) {
		log.entry(eventName);

		if (cb == null) {
			log.error("ChartboostGlu.sendEvent called before init()");
		} else {
			CBAnalytics.sharedAnalytics().trackEvent(eventName);
		}
	}

	public static void show(final String location) {
		log.entry(location);

		if (cb == null) {
			log.error("ChartboostGlu.show called before init()");
		} else {
			cb.showInterstitial(location);
		}
	}
	
	public static void startSession() {
		log.entry();

		if (cb == null) {
			log.error("ChartboostGlu.startSession() called before init()");
		} else {
			cb.startSession();
		}
	}

    /**
     * Maps the three broadcast actions onto listener calls; it owns one listener, so back-key
     * state stays with this registration.
     */
    private static class ChartboostBroadcastReceiver extends BroadcastReceiver {
    	
    	private final ChartboostGluActivityListener _listener = new ChartboostGluActivityListener();

		@Override
		public void onReceive(final Context context, final Intent intent) {
			
			final String action = intent.getAction();

            if (Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_RESUME")) {
                _listener.onResume(context);
            } else if (Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_KEY_UP") || Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_KEY_DOWN")) {
                // A key event already marked handled elsewhere is skipped, so the listener never
                // sees it.
                final boolean handled = intent.getBooleanExtra("handled", false);

                if (!handled) {
					// A missing keyCode extra defaults to 0, which is not KEYCODE_BACK, so
					// key-down reports it as not handled.
					final int keyCode = intent.getIntExtra("keyCode", 0);
                    final KeyEvent event = intent.getParcelableExtra("keyEvent");
                    boolean wasKeyHandled;

                    if (Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_KEY_UP")) {
						wasKeyHandled = _listener.onKeyUp(context, keyCode, event);
					} else {
						wasKeyHandled = _listener.onKeyDown(context, keyCode, event);
					}

                    if (wasKeyHandled) {
                    	// Marks the received intent so code holding the same Intent object can see
                    	// the key was consumed.
                    	intent.putExtra("handled", true);
                    }
                }
            }
		}
    }
}
