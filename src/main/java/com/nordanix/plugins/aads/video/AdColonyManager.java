/*
 * Connects the AdColony SDK to the VideoAdsManager lifecycle. initCore builds an ad listener and
 * posts SDK configuration to the UI thread, then keeps the future for that task. pause, resume,
 * preload and show all chain on this future, so they act only after configuration has finished.
 * Configuration also swaps out any reward listener left from an earlier configuration. A preload
 * succeeds only for a rewarded (V4VC) zone that has views available. SDK callbacks are passed on
 * as started, finished and reward events, each tagged with the last requested placement.
 */
package com.nordanix.plugins.aads.video;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.aads.util.AndroidUtils;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

import javax.annotation.Nullable;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class AdColonyManager extends VideoAdsManager
{
    /**
     * Source tag passed with every event this adapter raises.
     */
    private static final String SOURCE = "adcolony";

    // Kept static so that a previously registered listener can be removed when the SDK is configured again
    private static AdColonyV4VCListener sAdColonyRewardListener;

    private final XLogger mLog = getLogger();
    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final String mAppId;
    private final String mAdZone;
    private final String mCustomId;
    /**
     * Created on the first successful preload and reused by later ones.
     */
    private AdColonyV4VCAd mAd;
    private AdColonyAdListener mAdColonyAdListener;
    private String mPlacement; // current/last requested placement
    /**
     * Set by initCore; every other Core method here chains its work on this future.
     */
    private ListenableFuture<?> mInitializedFuture;

    public AdColonyManager(AAdsPlatformEnvironment platformEnvironment, String appId, String adZone, String customId)
    {
        // The logger comes from a static method because instance fields cannot be used before the
        // super call returns.
        super(getLogger());
        mPlatformEnvironment = platformEnvironment;
        mAppId = appId;
        mAdZone = adZone;
        mCustomId = customId;
    }

    private static XLogger getLogger()
    {
        return XLoggerFactory.getXLogger(AdColonyManager.class);
    }

    private String getPackageVersionName()
    {
        // Falls back to an empty string when the package lookup fails.
        String retVal = "";
        Context activity = mPlatformEnvironment.getCurrentActivity();
        try
        {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            retVal = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            mLog.warn("Couldn't get package name", e);
        }

        return retVal;
    }

    @Override
    protected void initCore()
    {
        // Reward listener is registered in the configuration task below

        // Build callbacks
        mAdColonyAdListener = new AdColonyAdListener()
        {
            @Override
            public void onAdColonyAdAttemptFinished(AdColonyAd ad)
            {
                // Video attempt completed. It counts as watched only if the ad was shown, not on
                // no fill or cancel.
                onVideoFinished(SOURCE, mPlacement, ad.shown());
            }

            @Override
            public void onAdColonyAdStarted(@SuppressWarnings("unused") AdColonyAd ad)
            {
                onVideoStarted(SOURCE, mPlacement);
            }
        };

        // Configure the SDK
        mInitializedFuture = AndroidUtils.runFutureOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                String[] zoneIds = new String[] { mAdZone };

                // Double check custom ID is not null
                if (!Strings.isNullOrEmpty(mCustomId))
                {
                    AdColony.setCustomID(mCustomId);
                }

                // Example: a versionName of 1.2 gives the options string "version=1.2".
                String versionName = String.format("version=%s", getPackageVersionName());
                AdColony.configure(mPlatformEnvironment.getCurrentActivity(), versionName, mAppId, zoneIds);
                // The SDK stays paused after configuration until resumeCore calls AdColony.resume.
                AdColony.pause();

                // Removing the listener from an earlier configuration stops a reconfigured SDK
                // from sending rewards to both the old listener and the new one.
                if (sAdColonyRewardListener != null)
                {
                    AdColony.removeV4VCListener(sAdColonyRewardListener);
                    sAdColonyRewardListener = null;
                }

                sAdColonyRewardListener = new AdColonyV4VCListener()
                {
                    @Override
                    public void onAdColonyV4VCReward(AdColonyV4VCReward reward)
                    {
                        // Rewards that did not succeed are dropped without an event. The amount
                        // comes from the SDK, not from this manager's settings.
                        if (reward.success())
                        {
                            int rewardAmount = reward.amount();
                            onVideoRewardReceived(SOURCE, mPlacement, new SimpleReward(SOURCE, rewardAmount, mPlacement));
                        }
                    }
                };
                AdColony.addV4VCListener(sAdColonyRewardListener);
            }
        });
    }

    @Override
    protected void pauseCore()
    {
        // Defers the pause until the configuration future has succeeded. The returned future is
        // discarded.
        Futures.transform(mInitializedFuture, new Function<Object,Object>()
        {
            @Override
            @Nullable
            public Object apply(@Nullable Object initialized)
            {
                AdColony.pause();
                return null;
            }
        });
    }

    @Override
    protected void preloadCore(final String placement)
    {
        // Stored before waiting on configuration, so both the failure path and the SDK listener
        // callbacks report this placement.
        mPlacement = placement;

        Futures.addCallback(mInitializedFuture, new FutureCallback<Object>()
        {
            @Override
            public void onFailure(Throwable t)
            {
                mLog.warn("Failed to preload AdColony", t);
                onVideoFailed(SOURCE, mPlacement, t);
            }

            @Override
            public void onSuccess(@SuppressWarnings("unused") Object result)
            {
                // Only rewarded (V4VC) zones are supported; any other zone fails the preload.
                if (!AdColony.isZoneV4VC(mAdZone))
                {
                    String message = String.format("Not paid zone: %s", mAdZone);
                    mLog.warn(message);
                    onVideoFailed(SOURCE, mPlacement, new Exception(message));
                }
                else
                {
                    // Create ad
                    if (mAd == null)
                    {
                        mAd = new AdColonyV4VCAd(mAdZone);
                        mAd.withListener(mAdColonyAdListener);
                    }

                    mLog.debug("Check AdColony zone {}, available={}", mAdZone, mAd.getAvailableViews());

                    // Preloaded is reported only when at least one view is ready. Zero views is
                    // reported as a failure, so the caller can try another source.
                    if (mAd.getAvailableViews() > 0)
                    {
                        onVideoPreloaded(SOURCE, mPlacement);
                    }
                    else
                    {
                        onVideoFailed(SOURCE, mPlacement, new Exception("No ads available"));
                    }
                }
            }
        });
    }

    @Override
    protected void resumeCore()
    {
        Futures.transform(mInitializedFuture, new Function<Object,Object>()
        {
            @Override
            @Nullable
            public Object apply(@Nullable Object initialized)
            {
                AdColony.resume(mPlatformEnvironment.getCurrentActivity());
                return null;
            }
        });
    }

    @Override
    protected void showCore(@SuppressWarnings("unused") String placement)
    {
        // Uses the mAd created by an earlier successful preload.
        Futures.addCallback(mInitializedFuture, new FutureCallback<Object>()
        {
            @Override
            public void onFailure(Throwable t)
            {
                onVideoFailed(SOURCE, mPlacement, t);
            }

            @Override
            public void onSuccess(@SuppressWarnings("unused") Object result)
            {
                // The result arrives later: started and finished through mAdColonyAdListener, and
                // the reward through the V4VC listener.
                mAd.show();
            }
        });
    }
}
