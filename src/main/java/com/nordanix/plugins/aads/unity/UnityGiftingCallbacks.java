/*
 * Forwards each gifting event to one Unity game object through UnitySendMessage, one Unity method
 * per event, with the string Gifting built passed on unchanged.
 */
package com.nordanix.plugins.aads.unity;

import com.nordanix.plugins.aads.gifting.Gifting;
import com.google.common.base.Preconditions;
import com.unity3d.player.UnityPlayer;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

class UnityGiftingCallbacks implements Gifting.Callbacks
{
    //
    // MEMBERS
    //

    private final XLogger _log;
    private final String _gameObject;

    //
    // METHODS
    //

    public UnityGiftingCallbacks(final String gameObject)
    {
        // The logger is named after the runtime class, so a subclass logs under its own name.
        _log = XLoggerFactory.getXLogger(getClass());
        // A null game object fails here, at construction, instead of at the first message.
        _gameObject = Preconditions.checkNotNull(gameObject, "gameObject == null");
    }

    @Override
    public void onCampaignClicked(final String campaignName)
    {
        _log.entry(campaignName);
        // The campaign name is the whole message.
        UnityPlayer.UnitySendMessage(_gameObject, "OnGiftingCampaignClicked", campaignName);
    }

    @Override
    public void onCloseGifting()
    {
        _log.entry();
        // Closing carries no data.
        UnityPlayer.UnitySendMessage(_gameObject, "OnGiftingClosed", "");
    }

    @Override
    public void onGiftingFailure(final String result)
    {
        _log.entry(result);
        // "code|errorCode|message|country", built by Gifting.
        UnityPlayer.UnitySendMessage(_gameObject, "OnGiftingFailure", result);
    }

    @Override
    public void onGiftingSuccess(final String result)
    {
        _log.entry(result);
        // "code|campaign|type|amount|country", built by Gifting.
        UnityPlayer.UnitySendMessage(_gameObject, "OnGiftingSuccess", result);
    }
}
