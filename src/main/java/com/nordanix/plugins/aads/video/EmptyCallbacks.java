/*
 * A no-op VideoAdsManager.Callbacks for places where a listener is required but no event needs
 * handling. Every method ignores its arguments and returns at once.
 */
package com.nordanix.plugins.aads.video;

import com.nordanix.plugins.aads.Reward;

public class EmptyCallbacks implements VideoAdsManager.Callbacks
{
    /**
     * The private constructor makes this the only instance. It holds no state, so one instance can
     * be shared by all users.
     */
    public static final VideoAdsManager.Callbacks INSTANCE = new EmptyCallbacks();

    private EmptyCallbacks()
    {
    }

    @Override
    public void onVideoFailed(@SuppressWarnings("unused") String source, @SuppressWarnings("unused") String placement, @SuppressWarnings("unused") Throwable throwable)
    {
    }

    @Override
    public void onVideoFinished(@SuppressWarnings("unused") String source, @SuppressWarnings("unused") String placement, @SuppressWarnings("unused") boolean completed)
    {
    }

    @Override
    public void onVideoPreloaded(@SuppressWarnings("unused") String source, @SuppressWarnings("unused") String placement)
    {
    }

    @Override
    public void onVideoRewardReceived(@SuppressWarnings("unused") String adapter, @SuppressWarnings("unused") String placement, @SuppressWarnings("unused") Reward reward)
    {
    }

    @Override
    public void onVideoStarted(@SuppressWarnings("unused") String source, @SuppressWarnings("unused") String placement)
    {
    }
}
