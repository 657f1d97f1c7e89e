/*
 * Reports video-ad events to a Unity game object, one UnitySendMessage per event. Most payloads
 * join provider and placement, plus any extra value, with "|", and a null is written as an empty
 * string. Close sends an empty payload and offer-wall launch sends the tag. A failure's cause is
 * logged but never sent.
 */
package com.nordanix.plugins.aads.unity;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.video.VideoAds;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.unity3d.player.UnityPlayer;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

class UnityVideoAdsCallbacks implements VideoAds.Callbacks
{
    //
    // MEMBERS
    //

    private final XLogger _log;
    private final String _gameObject;
    private final Joiner _joiner;

    //
    // METHODS
    //

    public UnityVideoAdsCallbacks(
        final AAdsPlatformEnvironment platformEnvironment,
        final String gameObject)
    {
        _log = XLoggerFactory.getXLogger(getClass());
        // The environment is only checked for null here; it is not stored.
        Preconditions.checkNotNull(platformEnvironment, "platformEnvironment == null");

        _gameObject = Preconditions.checkNotNull(gameObject, "gameObject == null");
        // Values are not escaped. With useForNull, provider "prov" and a null placement give
        // "prov|" instead of throwing.
        _joiner = Joiner.on("|").useForNull("");
    }

    private static void unitySendMessage(
        final String gameObject,
        final String methodName,
        final String data)
    {
        UnityPlayer.UnitySendMessage(gameObject, methodName, data);
    }

    @Override
    public void onCloseVideoAds()
    {
        _log.entry();
        unitySendMessage(_gameObject, "OnVideoAdsClosed", "");
    }

    @Override
    public void onLaunchingOfferWall(
        int tag)
    {
        _log.entry(tag);
        unitySendMessage(_gameObject, "OnVideoAdsLaunchingOfferWall", String.valueOf(tag));
    }

    @Override
    public void onVideoFailed(
        String provider,
        String placement,
        Throwable cause)
    {
        _log.entry(provider, placement, cause);
        // The cause is left out of the payload and appears only in the entry log.
        String data = _joiner.join(provider, placement);
        unitySendMessage(_gameObject, "OnVideoFailed", data);
    }

    @Override
    public void onVideoFinished(
        final String provider,
        final String placement,
        final boolean completed)
    {
        _log.entry(provider, placement, completed);
        // The boolean is written as text, for example "prov|menu|true".
        String data = _joiner.join(provider, placement, completed);
        unitySendMessage(_gameObject, "OnVideoFinished", data);
    }

    @Override
    public void onVideoPreloaded(
        String provider,
        String placement)
    {
        _log.entry(provider, placement);
        String data = _joiner.join(provider, placement);
        unitySendMessage(_gameObject, "OnVideoPreloaded", data);
    }

    @Override
    public void onVideoRewardReceived(
        String provider,
        String placement,
        Reward reward)
    {
        _log.entry(provider, placement, reward);
        // A negative amount throws IllegalArgumentException before anything is sent, and a null
        // reward throws NullPointerException. An amount of 10 gives "prov|menu|10".
        Preconditions.checkArgument(reward.getAmount() >= 0, "reward.amount < 0");

        String data = _joiner.join(provider, placement, reward.getAmount());
        unitySendMessage(_gameObject, "OnVideoRewardReceived", data);
    }

    @Override
    public void onVideoStarted(
        String provider,
        String placement)
    {
        _log.entry(provider, placement);
        String data = _joiner.join(provider, placement);
        unitySendMessage(_gameObject, "OnVideoStarted", data);
    }
}
