/*
 * Exposes TrialPay as an offer wall and turns its balance updates into rewards. init registers the
 * vic under the touchpoint name, starts balance checks and adds this object as the manager's event
 * listener. After that, each onBalanceUpdate becomes one reward passed to the callbacks. The
 * manager is looked up from the current activity on every use rather than kept in a field, so init
 * has to run before any update can reach this object.
 */
package com.nordanix.plugins.aads.trialpay;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.OfferWall;
import com.nordanix.plugins.aads.Reward;
import com.google.common.base.Preconditions;
import com.trialpay.android.base.TrialpayManager;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * <p>This class talks to TrialPay through the TrialpayManager and exposes it as an offer wall.</p>
 */
public class TrialPay extends TrialpayManager.EventListener implements OfferWall
{
    /**
     * Receiver for the rewards built in onBalanceUpdate, one call per balance update.
     */
    public interface Callbacks
    { 
        public void onRewardReceived(Reward reward);
    }

    //
    // MEMBERS
    //

    private final Callbacks mCallbacks;
    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final String mTouchpointName;
    private final String mVic;

    //
    // METHODS
    //

    public TrialPay(
        final AAdsPlatformEnvironment platformEnvironment,
        final Callbacks callbacks,
        final String touchpointName,
        final String vic)
    {
        // Every constructor argument is required: a null one throws NullPointerException with the
        // given message, so no field is ever null.
        mPlatformEnvironment = Preconditions.checkNotNull(
            platformEnvironment,
            "platformEnvironment == null");
        
        mCallbacks = Preconditions.checkNotNull(callbacks, "callbacks == null");

        mTouchpointName = Preconditions.checkNotNull(
            touchpointName, 
            "touchpointName == null");
        
        mVic = Preconditions.checkNotNull(vic, "vic == null");
    }

    /**
     * Looked up again on each call from whatever activity is current at that moment; nothing is
     * cached.
     */
    private TrialpayManager getTrialPayManager()
    {
        return TrialpayManager.getInstance(mPlatformEnvironment.getCurrentActivity());
    }

    /**
     * Only records entry in the log.
     */
    public void destroy() 
    {
        mLog.entry();
    }

    public void init() 
    {
        mLog.entry();
        final TrialpayManager trialPayManager = getTrialPayManager();
        
        // Order in init: register the vic, then start balance checks, then add this listener.
        trialPayManager.registerVic(mTouchpointName, mVic);
        
        trialPayManager.initiateBalanceChecks();
        trialPayManager.addEventListener(this);
        
        // Logs the manager's sid as the user ID, which helps when matching TrialPay reports to a
        // device.
        mLog.debug("TrialPay user ID: {}", trialPayManager.getSid());
    }
        
    @Override
    public void launchOfferWall() 
    {
        mLog.entry();
        // Opens the wall for the touchpoint given at construction, which is not necessarily the
        // name passed to onBalanceUpdate.
        getTrialPayManager().open(mTouchpointName);
    }

    @Override
    public void onBalanceUpdate(final String touchpointName)
    {
        mLog.entry(touchpointName);
        
        // Every balance update becomes one reward that carries the touchpoint's name and a
        // manager looked up at that moment.
        final TrialPayReward reward = new TrialPayReward(getTrialPayManager(), touchpointName);
        // Delivered on whatever thread the manager uses to report the update.
        mCallbacks.onRewardReceived(reward);
    }
}
