/*
 * Connects Flurry full-screen ads to the VideoAdsManager lifecycle, with the manager acting as
 * Flurry's ad listener itself. preloadCore creates a FrameLayout container and fetches an ad into
 * it, and showCore displays the ad into that same container. Flurry's callbacks are turned into
 * preloaded, started, reward, finished and failed events. mPlacement, mWatched and mViewGroup
 * carry state between these callbacks, and resetState clears them on close, failure or destroy.
 */
package com.nordanix.plugins.aads.video;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.SimpleReward;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class FlurryClipsManager extends VideoAdsManager implements FlurryAdListener
{
    private static final String SOURCE = "flurry";

    private final XLogger mLog = getLogger();
    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final String mAdSpace;
    /**
     * A fixed amount granted for each completed video, because the completion callback receives
     * only the ad space.
     */
    private final int mRewardAmount;
    private ViewGroup mViewGroup;
    private String mPlacement; // current/last requested placement
    private boolean mWatched; // indicates whether the video was already watched but onAdClosed was not triggered yet

    protected FlurryClipsManager(AAdsPlatformEnvironment platformEnvironment, String adSpace, int rewardAmount)
    {
        super(getLogger());
        mPlatformEnvironment = platformEnvironment;
        mAdSpace = adSpace;
        mRewardAmount = rewardAmount;
    }

    private static XLogger getLogger()
    {
        return XLoggerFactory.getXLogger(FlurryClipsManager.class);
    }

    private void resetState()
    {
        ViewGroup viewGroup = mViewGroup;
        mViewGroup = null;

        if (viewGroup != null)
        {
            // Detaches the container from any parent that displaying the ad attached it to.
            ViewManager parent = (ViewManager)viewGroup.getParent();
            if (parent != null)
            {
                parent.removeView(viewGroup);
            }
        }

        mPlacement = null;
        mWatched = false;
    }

    @Override
    protected void destroyCore()
    {
        resetState();
        // Clearing the static listener stops Flurry callbacks from reaching this instance.
        FlurryAds.setAdListener(null);
    }

    @Override
    protected void initCore()
    {
        // The listener is set through a static call, so the last manager to init is the one that
        // receives Flurry callbacks.
        FlurryAds.setAdListener(this);
    }

    @Override
    public void onAdClicked(String adSpace)
    {
        mLog.entry(adSpace);
    }

    @Override
    public void onAdClosed(String adSpace)
    {
        mLog.entry(adSpace);

        // Variables for callback are set prior calling reset
        final boolean watched = mWatched;
        final String placement = mPlacement;
        resetState();

        // watched is true only if onVideoCompleted fired before the close, so closing early
        // reports the video as not completed.
        onVideoFinished(SOURCE, placement, watched);
    }

    @Override
    public void onAdOpened(String adSpace)
    {
        mLog.entry(adSpace);
        onVideoStarted(SOURCE, mPlacement);
    }

    @Override
    public void onApplicationExit(String adSpace)
    {
        mLog.entry(adSpace);
    }

    @Override
    public void onRenderFailed(String adSpace)
    {
        mLog.warn("onRenderFailed({})", adSpace);

        // The placement is saved before resetState clears it, so the failure event still names it.
        final String placement = mPlacement;
        resetState();
        onVideoFailed(SOURCE, placement, new Exception("onRenderFailed"));
    }

    @Override
    public void onRendered(String adSpace)
    {
        mLog.entry(adSpace);
    }

    @Override
    public void onVideoCompleted(String adSpace)
    {
        mLog.entry(adSpace);

        // Award the reward
        onVideoRewardReceived(SOURCE, mPlacement, new SimpleReward(SOURCE, mRewardAmount, mPlacement));
        // Set after the reward is sent, so the later onAdClosed reports the video as completed.
        mWatched = true;
    }

    @Override
    protected void preloadCore(String placement)
    {
        mPlacement = placement;

        Activity activity = mPlatformEnvironment.getCurrentActivity();
        // A fresh container is created for each preload, and showCore displays into this same one.
        mViewGroup = new FrameLayout(activity);
        FlurryAds.fetchAd(activity, mAdSpace, mViewGroup, FlurryAdSize.FULLSCREEN);
    }

    @Override
    public boolean shouldDisplayAd(@SuppressWarnings("unused") String adSpace, @SuppressWarnings("unused") FlurryAdType adType)
    {
        // Never vetoes an ad, whatever the space or type.
        return true;
    }

    @Override
    protected void showCore(@SuppressWarnings("unused") String placement)
    {
        FlurryAds.displayAd(mPlatformEnvironment.getCurrentActivity(), mAdSpace, mViewGroup);
    }

    @Override
    public void spaceDidFailToReceiveAd(String adSpace)
    {
        mLog.warn("spaceDidFailToReceiveAd({})", adSpace);

        // Saved before the reset, as in onRenderFailed.
        final String placement = mPlacement;
        resetState();
        onVideoFailed(SOURCE, placement, new Exception("spaceDidFailToReceiveAd"));
    }

    @Override
    public void spaceDidReceiveAd(String adSpace)
    {
        mLog.entry(adSpace);
        onVideoPreloaded(SOURCE, mPlacement);
    }
}
