/*
 * Static bridge to PlayHaven content units: init puts the credentials into PHConfig and keeps the
 * environment and callbacks in static fields, and show sends one content request per call for the
 * current activity and placement. Each request gets its own ContentDelegate, which passes rewards,
 * purchase requests and custom actions straight to the callbacks. init must come first; a show
 * before a successful init only logs an error and sends nothing.
 */
package com.nordanix.plugins.aads.playhaven;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.playhaven.src.common.PHConfig;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.playhaven.src.publishersdk.content.PHPurchase;
import com.playhaven.src.publishersdk.content.PHReward;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Static wrapper around PlayHaven content. show() checks callbacks, which stay null until init()
 * runs with both credentials set.
 */
public class PlayHavenGlu
{
	public interface Callbacks
	{
		void onCustomAction(String url);

		void onRequestPurchase(String identifier);

		void onRewardReceived(String identifier, int quantity);
	}

	private static final XLogger log = XLoggerFactory.getXLogger(PlayHavenGlu.class);

	private static AAdsPlatformEnvironment platformEnvironment = null;

	private static Callbacks callbacks = null;

	/**
	 * A later call with both credentials replaces the stored values; a call missing either one
	 * leaves whatever an earlier init stored, so it does not turn off a working setup.
	 */
	public static void init(final AAdsPlatformEnvironment platformEnvironment,
			final Callbacks callbacks,
			final String token,
			final String secret) {

		log.entry(token);

		// As with Chartboost, a missing credential leaves PlayHaven disabled.
		if (!Strings.isNullOrEmpty(token) && !Strings.isNullOrEmpty(secret)) {
			// The null checks run only on this branch, so a disabled init accepts a null
			// environment and null callbacks.
			PlayHavenGlu.platformEnvironment = Preconditions.checkNotNull(platformEnvironment, "platformEnvironment == null");
			PlayHavenGlu.callbacks = Preconditions.checkNotNull(callbacks, "callbacks == null");

			PHConfig.token = token;
			PHConfig.secret = secret;
		} else {
			log.warn("PlayHavenGlu is disabled, because no token/secret were passed in.");
		}
	}

	public static void show(final String placement) {
		log.entry(placement);

		if (callbacks == null) {
			log.error("PlayHavenGlu.show called before init()");
		} else {
			// The activity is looked up at each show; getCurrentActivity throws
			// IllegalStateException when the host has none, and that escapes show.
			PHPublisherContentRequest request = new PHPublisherContentRequest(platformEnvironment.getCurrentActivity(), placement);
			// The delegate takes the callbacks at send time, so events of this request still reach
			// them after a later init replaces the field.
			ContentDelegate delegate = new ContentDelegate(callbacks);

			request.setOnRewardListener(delegate);
			request.setOnPurchaseListener(delegate);
			request.setOnActionListener(delegate);
			request.send();
		}
	}

	/**
	 * Hands what the content unit asks for to the callbacks of the init() it was shown under.
	 */
	private static class ContentDelegate implements PHPublisherContentRequest.RewardDelegate,
			PHPublisherContentRequest.PurchaseDelegate, PHPublisherContentRequest.ActionDelegate {

		private final Callbacks _callbacks;

		ContentDelegate(final Callbacks callbacks) {
			_callbacks = callbacks;
		}

		@Override
		public void unlockedReward(final PHPublisherContentRequest request, final PHReward reward) {
			log.entry(reward.name, reward.quantity);
			_callbacks.onRewardReceived(reward.name, reward.quantity);
		}

		@Override
		public void shouldMakePurchase(final PHPublisherContentRequest request, final PHPurchase purchase) {
			log.entry(purchase.product);
			_callbacks.onRequestPurchase(purchase.product);
		}

		@Override
		public void didDispatchAction(final PHPublisherContentRequest request, final String url) {
			log.entry(url);
			_callbacks.onCustomAction(url);
		}
	}
}
