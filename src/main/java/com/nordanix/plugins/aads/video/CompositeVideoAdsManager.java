/*
 * Chains several VideoAdsManagers. A preload tries each child in the order they were added and
 * moves to the next one whenever the current child reports a failure. mVideoAdIndex tracks the
 * active child, and -1 means no preload is in progress. The index resets once every child has
 * failed or after a video finishes. Children are initialised and destroyed along with the
 * composite, and all their events are relayed through a single CallbacksImpl.
 */
package com.nordanix.plugins.aads.video;

import com.nordanix.plugins.aads.Reward;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Class that allows to chain VideoAdsManager's - when the first one doesn't have an ad for the
 * specified placement the next one is tried.
 */
public class CompositeVideoAdsManager extends VideoAdsManager
{
    private final XLogger mLog = getLogger();
    private final List<VideoAdsManager> mVideoAds = new ArrayList<VideoAdsManager>();
    private final Callbacks mCallbacks = new CallbacksImpl();
    /**
     * -1 while idle; otherwise the index in mVideoAds of the child being preloaded or shown.
     */
    private int mVideoAdIndex;

    public CompositeVideoAdsManager()
    {
        super(getLogger());
        resetState();
    }

    private static XLogger getLogger()
    {
        return XLoggerFactory.getXLogger(CompositeVideoAdsManager.class);
    }

    private void preloadNextAd(String source, String placement, Throwable throwable)
    {
        // Example with three children: a preload moves the index from -1 to 0, and failures move
        // it to 1 and then 2. A third failure moves it to 3, which ends the chain and reports the
        // last child's error.
        mVideoAdIndex++;
        if (mVideoAdIndex >= mVideoAds.size())
        {
            mLog.debug("No video ads available");

            resetState();
            // With an empty child list the index goes to 0, which ends the chain at once, and
            // source and throwable are both null.
            onVideoFailed(source, placement, throwable);
        }
        else
        {
            mVideoAds.get(mVideoAdIndex).preload(placement);
        }
    }

    private void resetState()
    {
        mVideoAdIndex = -1;
    }

    public void add(VideoAdsManager videoAds)
    {
        mVideoAds.add(videoAds);
    }

    @Override
    protected void destroyCore()
    {
        for (VideoAdsManager videoAds: mVideoAds)
        {
            if (mCallbacks != null)
            {
                videoAds.removeCallbacks(mCallbacks);
            }

            videoAds.destroy();
        }
    }

    @Override
    protected void initCore()
    {
        for (VideoAdsManager videoAds: mVideoAds)
        {
            videoAds.init();
            // Callbacks are attached only after each child's init, so events a child raises during
            // init are not relayed.
            videoAds.addCallbacks(mCallbacks);
        }
    }

    @Override
    protected void preloadCore(String placement)
    {
        // A second preload before the first one has failed or finished trips this check.
        Preconditions.checkState(mVideoAdIndex == -1, "mVideoAdIndex != -1");
        mVideoAdIndex = -1;

        preloadNextAd(null, placement, null);
    }

    @Override
    protected void showCore(String placement)
    {
        Preconditions.checkState(mVideoAdIndex >= 0, "video ad is not preloaded");
        // Shows through the child the chain stopped on, which is the one that reported preloaded.
        mVideoAds.get(mVideoAdIndex).show(placement);
    }

    private class CallbacksImpl implements Callbacks
    {
        @Override
        public void onVideoFailed(String adapterName, String placement, Throwable throwable)
        {
            // Currently preloaded VideoAdsManager failed - try next one (if any)
            preloadNextAd(adapterName, placement, throwable);
        }

        @Override
        public void onVideoFinished(String adapterName, String placement, boolean completed)
        {
            // The index is reset before passing the event on, so the listener can start a new
            // preload from inside this callback without tripping the check in preloadCore.
            resetState();
            CompositeVideoAdsManager.this.onVideoFinished(adapterName, placement, completed);
        }

        @Override
        public void onVideoPreloaded(String adapterName, String placement)
        {
            // A success ends the search but keeps the index, so showCore uses this child.
            CompositeVideoAdsManager.this.onVideoPreloaded(adapterName, placement);
        }

        @Override
        public void onVideoRewardReceived(String adapterName, String placement, Reward reward)
        {
            CompositeVideoAdsManager.this.onVideoRewardReceived(adapterName, placement, reward);
        }

        @Override
        public void onVideoStarted(String adapterName, String placement)
        {
            CompositeVideoAdsManager.this.onVideoStarted(adapterName, placement);
        }
    }
}
