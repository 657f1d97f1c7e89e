/*
 * Forwards TrialPay rewards to one Unity game object and holds the TrialPay instance that
 * setImplementation attaches, which getImplementation returns.
 */
package com.nordanix.plugins.aads.unity;

import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.trialpay.TrialPay;
import com.google.common.base.Preconditions;
import com.unity3d.player.UnityPlayer;

/**
 * TrialPay as Unity sees it: sends each reward to the game object.
 */
public class UnityTrialPay implements TrialPay.Callbacks
{
    //
    // MEMBERS
    //

    private final String _gameObject;
    /**
     * Null until setImplementation runs, so getImplementation returns null before that.
     */
    private TrialPay _implementation;

    //
    // METHODS
    //

    public UnityTrialPay(final String gameObject)
    {
        _gameObject = Preconditions.checkNotNull(gameObject, "gameObject == null");
    }

    public TrialPay getImplementation()
    {
        return _implementation;
    }

    @Override
    public void onRewardReceived(final Reward reward)
    {
        // Sent as the amount, for example "25".
        UnityPlayer.UnitySendMessage(_gameObject, "OnTrialPayRewardReceived", String.valueOf(reward.getAmount()));
    }

    /**
     * Package-private and rejects null, so once set the implementation is never null again.
     */
    void setImplementation(final TrialPay implementation)
    {
        _implementation = Preconditions.checkNotNull(implementation, "implementation == null");
    }
}
