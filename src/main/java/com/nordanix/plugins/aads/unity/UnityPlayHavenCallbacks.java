/*
 * Relays PlayHaven events to a Unity game object through UnitySendMessage. Custom actions and
 * purchase requests both reach OnPlayHavenCustomActionRequested as URLs. Rewards reach
 * OnPlayHavenRewardReceived as identifier and quantity joined by a pipe.
 */
package com.nordanix.plugins.aads.unity;

import com.nordanix.plugins.aads.playhaven.PlayHavenGlu;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.unity3d.player.UnityPlayer;

class UnityPlayHavenCallbacks implements PlayHavenGlu.Callbacks
{
    //
    // MEMBERS
    //

    private String _gameObject;

    //
    // METHODS
    //

    public UnityPlayHavenCallbacks(final String gameObject)
    {
        _gameObject = Preconditions.checkNotNull(gameObject, "gameObject == null");
    }

    @Override
    public void onCustomAction(final String url)
    {
        // Only the exact string "com.nordanix.tapjoy" is rewritten to the offer-wall URL; anything
        // else, including null, passes unchanged.
        final String actionUrl = (Objects.equal(url, "com.nordanix.tapjoy"))?
            "glu://localhost/Glu/Plugins/AAds/Advertising/OfferWall" :
            url;

        UnityPlayer.UnitySendMessage(_gameObject, "OnPlayHavenCustomActionRequested", actionUrl);
    }

    @Override
    public void onRequestPurchase(final String identifier)
    {
        // The identifier is inserted as-is, and a null identifier becomes the text "null" at the
        // end of the URL.
        final String url = String.format("glu://localhost/Glu/Plugins/AInAppPurchase/Product/%s", 
                identifier);
        
        UnityPlayer.UnitySendMessage(_gameObject, "OnPlayHavenCustomActionRequested", url);
    }

    @Override
    public void onRewardReceived(
        final String identifier,
        final int quantity)
    {
        // For example, identifier "gems" with quantity 5 gives "gems|5".
        final String buffer = String.format("%s|%d", identifier, quantity);
        UnityPlayer.UnitySendMessage(_gameObject, "OnPlayHavenRewardReceived", buffer);
    }
}
