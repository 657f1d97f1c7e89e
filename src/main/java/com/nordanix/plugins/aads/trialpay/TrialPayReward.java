package com.nordanix.plugins.aads.trialpay;

import com.nordanix.plugins.aads.Reward;
import com.google.common.base.Preconditions;
import com.trialpay.android.base.TrialpayManager;

/**
 * <p>The balance that TrialPay reports for a touchpoint. The balance is withdrawn from the manager
 * once, on the first getAmount(), since withdrawing clears it.</p>
 */
class TrialPayReward implements Reward
{
    //
    // MEMBERS
    //

    private final TrialpayManager mManager;
    private final String mTouchpointName;
    private Integer mAmount;

    //
    // METHODS
    //

    TrialPayReward(final TrialpayManager manager, final String touchpointName)
    {
        mManager = Preconditions.checkNotNull(manager, "manager == null");
        mTouchpointName = Preconditions.checkNotNull(touchpointName, "touchpointName == null");
    }

    @Override
    public synchronized int getAmount()
    {
        if (mAmount == null)
        {
            mAmount = Integer.valueOf(mManager.withdrawBalance(mTouchpointName));
        }
        return mAmount.intValue();
    }
}
