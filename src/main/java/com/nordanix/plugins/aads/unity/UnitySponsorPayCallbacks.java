/*
 * Forwards each SponsorPay point change to the game object's OnSponsorPayRewardsReceived method as
 * a decimal string; for example, a delta of 25 is sent as "25".
 */
package com.nordanix.plugins.aads.unity;

import com.nordanix.plugins.aads.sponsorpay.SponsorPay;
import com.unity3d.player.UnityPlayer;

class UnitySponsorPayCallbacks implements SponsorPay.Callbacks
{
    //
    // MEMBERS
    //

    private final String gameObject;

    //
    // METHODS
    //

    public UnitySponsorPayCallbacks(final String gameObject)
    {
        this.gameObject = gameObject;
    }

    @Override
    public void onSponsorPayPointsReceived(int deltaPoints)
    {
        UnityPlayer.UnitySendMessage(gameObject, "OnSponsorPayRewardsReceived", String.valueOf(deltaPoints));
    }
}
