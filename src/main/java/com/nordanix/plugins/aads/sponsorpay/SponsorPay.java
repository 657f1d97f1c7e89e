/*
 * Wraps the SponsorPay SDK in a Guava service: starting it registers a local broadcast receiver
 * that opens the offer wall, and stopping it removes that receiver. init must be called once on a
 * new instance, and the other public methods require the service to be running. queryRewards asks
 * the currency server for a coin delta and saves the latest transaction id in shared preferences.
 * Positive deltas reach Callbacks only when an id was already stored before the call. A
 * single-permit semaphore lets only one query be outstanding at a time.
 */
package com.nordanix.plugins.aads.sponsorpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.util.LocalBroadcastManagerUtil;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AbstractService;
import com.sponsorpay.sdk.android.advertiser.SponsorPayAdvertiser;
import com.sponsorpay.sdk.android.credentials.SPCredentials;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerAbstractResponse;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerDeltaOfCoinsResponse;
import com.sponsorpay.sdk.android.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.sdk.android.publisher.currency.VirtualCurrencyConnector;

import java.util.concurrent.Semaphore;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class SponsorPay extends AbstractService {
	// Intent Action Constants
	public static final String ACTION_LAUNCH_OFFER_WALL = "com.nordanix.plugins.aads.sponsorpay.LAUNCH_OFFER_WALL";

	/**
	 * Key in the "aads" shared preferences that holds the latest transaction id returned by the
	 * currency server.
	 */
	private static final String PROPERTY_LATEST_REWARDS_TRANSACTION_ID = "com.nordanix.plugins.aads.sponsorpay.LATEST_REWARDS_TRANSACTION_ID";

	private final XLogger _log = XLoggerFactory.getXLogger(getClass());
	private LocalBroadcastManagerUtil.Disposable _disposer;
	private final AAdsPlatformEnvironment _platformEnvironment;
	private final Callbacks _callbacks;
	private final String _appId;
	private final String _userId;
	private final String _securityToken;
	private final String _currencyName;
	/**
	 * Holds one permit, taken by queryRewards and given back by either listener callback or by a
	 * synchronous exception.
	 */
	private final Semaphore _queryRewardsSemaphore;

	public interface Callbacks {
		void onSponsorPayPointsReceived(int points);
	}

	public SponsorPay(AAdsPlatformEnvironment platformEnvironment, Callbacks callbacks, String appId, String userId, String securityToken,
			String currencyName) {
		_log.entry(platformEnvironment, callbacks, appId, userId, securityToken, currencyName);

		_platformEnvironment = Preconditions.checkNotNull(platformEnvironment, "platformEnvironment == null");
		_callbacks = Preconditions.checkNotNull(callbacks, "callbacks == null");
		_appId = Preconditions.checkNotNull(appId, "appId == null");
		// userId and currencyName are not null-checked and are passed to the SDK unchanged.
		_userId = userId;
		_securityToken = Preconditions.checkNotNull(securityToken, "securityToken == null");
		_currencyName = currencyName;
		_queryRewardsSemaphore = new Semaphore(1);
	}

	private void assertRunning() {
		Preconditions.checkState(isRunning(), "Not running");
	}

	private Optional<String> getLatestRewardsTransactionId() {
		// Has three states: null when the key is not present, absent when the key is present but
		// getString gives null, and present otherwise.
		Optional<String> latest = null;

		SharedPreferences prefs = getSharedPreferences();
		String value = prefs.getString(PROPERTY_LATEST_REWARDS_TRANSACTION_ID, null);
		if (value != null) {
			latest = Optional.fromNullable(value);
		} else if (prefs.contains(PROPERTY_LATEST_REWARDS_TRANSACTION_ID)) {
			latest = Optional.absent();
		}

		return latest;
	}

	private SharedPreferences getSharedPreferences() {
		// This needs a current activity, so it fails if none is available.
		return _platformEnvironment.getCurrentActivity().getSharedPreferences("aads", Context.MODE_PRIVATE);
	}

	private void setLatestRewardsTransactionId(String transactionId) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString(PROPERTY_LATEST_REWARDS_TRANSACTION_ID, transactionId);
		editor.commit();
	}

	public void destroy() {
		_log.entry();

		stopAndWait();
	}

	public void init() {
		_log.entry();
		// The NEW-state check makes a second init fail with IllegalStateException instead of
		// restarting.
		Preconditions.checkState(state() == State.NEW, "Can initialize only once");

		startAndWait();
	}

	public void launchOfferWall() {
		_log.entry();
		assertRunning();

		Intent intent = SponsorPayPublisher.getIntentForOfferWallActivity(_platformEnvironment.getCurrentActivity(), true);
		// Launches the offer wall for a result with request code 255 on the current activity.
		_platformEnvironment.getCurrentActivity().startActivityForResult(intent, 255);
	}

	public void queryRewards() {
		_log.entry();
		assertRunning();

		// tryAcquire does not block, so a call made while a query is outstanding only logs and
		// returns.
		if (!_queryRewardsSemaphore.tryAcquire()) {
			_log.info("Running queryRewards() - ignore");
		} else {
			try {
				// Turn off the SDK's automatic toast notification
				VirtualCurrencyConnector.shouldShowToastNotification(false);

				SPCredentials credentials = com.sponsorpay.sdk.android.SponsorPay.getCurrentCredentials();
				final String usedTransactionId = VirtualCurrencyConnector.fetchLatestTransactionId(_platformEnvironment.getCurrentActivity(),
						credentials.getCredentialsToken());

				// This is read before the request so the callback judges the delta against the
				// state that existed before the call; the callback then overwrites the stored id.
				final Optional<String> latestTransactionIdBeforeCall = getLatestRewardsTransactionId();
				SPCurrencyServerListener listener = new SPCurrencyServerListener() {
					@Override
					public void onSPCurrencyDeltaReceived(CurrencyServerDeltaOfCoinsResponse deltaOfCoinsResponse) {
						try {
							_log.entry(deltaOfCoinsResponse.getDeltaOfCoins(), usedTransactionId, latestTransactionIdBeforeCall,
									deltaOfCoinsResponse.getLatestTransactionId());

							String transactionId = deltaOfCoinsResponse.getLatestTransactionId();
							// The id is stored before the delta is judged, so even an ignored
							// first delta sets the baseline that later queries rely on.
							setLatestRewardsTransactionId(transactionId);
							double delta = deltaOfCoinsResponse.getDeltaOfCoins();

							// For example, on a first query with no stored key, a delta of 5 is
							// ignored but its id is saved; a later query returning 3 calls back
							// with 3. The int cast truncates, so 2.7 becomes 2.
							if (latestTransactionIdBeforeCall != null) {
								// We successfully recorded an initial transationId earlier.
								// Proceed with rewarding code.
								if (delta > 0.0) {
									_callbacks.onSponsorPayPointsReceived((int) deltaOfCoinsResponse.getDeltaOfCoins());
								}
							} else {
								if (delta > 0.0) {
									// Make sure that the value isn't inadvertently given to the user
									_log.debug("Ignore transaction. User hasn't received {} credits", delta);
								}
							}
						} finally {
							// Releasing in finally frees the permit even if storing the id or the
							// callback throws.
							_queryRewardsSemaphore.release();
						}
					}

					@Override
					public void onSPCurrencyServerError(CurrencyServerAbstractResponse response) {
						try {
							_log.error("Response or Request Error code={}, message={}", response.getErrorCode(), response.getErrorMessage());
						} finally {
							_queryRewardsSemaphore.release();
						}
					}
				};

				SponsorPayPublisher.requestNewCoins(credentials.getCredentialsToken(), _platformEnvironment.getCurrentActivity(), listener,
						latestTransactionIdBeforeCall != null ? latestTransactionIdBeforeCall.get() : null, null, _currencyName);
			} catch (RuntimeException ex) {
				_queryRewardsSemaphore.release();
				throw ex;
			} catch (Error ex) {
				_queryRewardsSemaphore.release();
				throw ex;
			}
		}
	}

	public void reportActionCompletion(String actionIdentifier) {
		_log.entry(actionIdentifier);
		assertRunning();

		SponsorPayAdvertiser.reportActionCompletion(actionIdentifier);
	}

	public void startSession() {
		_log.entry();
		assertRunning();

		// Starts the SDK with the constructor's credentials, using the current activity as the
		// context.
		com.sponsorpay.sdk.android.SponsorPay.start(_appId, _userId, _securityToken, _platformEnvironment.getCurrentActivity());
	}

	/**
	 * Broadcast Receiver that will be notified of broadcast events pertaining to this plugin
	 */
	private class SponsorPayBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Objects.equal also tolerates an intent that has a null action.
			if (Objects.equal(intent.getAction(), ACTION_LAUNCH_OFFER_WALL)) {
				launchOfferWall();
			}
		}
	}

	/**
	 * @see com.google.common.util.concurrent.AbstractService#doStart()
	 */
	@Override
	protected void doStart() {
		// Register for broadcasted messages
		LocalBroadcastManagerUtil broadcastManager = LocalBroadcastManagerUtil.getInstance(getClass());
		// Clears any receivers already registered for this class, so a restarted service does not
		// receive the same broadcast twice.
		broadcastManager.unregisterAll();
		// The returned Disposable is kept so that doStop can unregister the receiver.
		_disposer = broadcastManager.registerReceiver(_platformEnvironment.getCurrentActivity(), new SponsorPayBroadcastReceiver(),
				new IntentFilter(ACTION_LAUNCH_OFFER_WALL));

		notifyStarted();
	}

	/**
	 * @see com.google.common.util.concurrent.AbstractService#doStop()
	 */
	@Override
	protected void doStop() {
		// The null check and reset let doStop run even if nothing was registered, without
		// disposing twice.
		if (_disposer != null) {
			_disposer.dispose();
			_disposer = null;
		}

		notifyStopped();
	}
}
