// Stand-in for the PlayHaven SDK (ad service): a content request for a placement. send() shows the
// content unit (starts its view) while the credentials are set; what the player then does in the
// shown unit (dispatchAction, makePurchase, unlockReward) reaches the delegates.
package com.playhaven.src.publishersdk.content;

import android.app.Activity;
import android.content.Intent;

import com.playhaven.src.common.PHConfig;

public class PHPublisherContentRequest {
    public interface RewardDelegate {
        void unlockedReward(PHPublisherContentRequest request, PHReward reward);
    }

    public interface PurchaseDelegate {
        void shouldMakePurchase(PHPublisherContentRequest request, PHPurchase purchase);
    }

    public interface ActionDelegate {
        void didDispatchAction(PHPublisherContentRequest request, String url);
    }

    private static PHPublisherContentRequest sShown;
    private final Activity mActivity;
    private final String mPlacement;
    private RewardDelegate mRewardDelegate;
    private PurchaseDelegate mPurchaseDelegate;
    private ActionDelegate mActionDelegate;

    public PHPublisherContentRequest(Activity activity, String placement) {
        mActivity = activity;
        mPlacement = placement;
    }

    /** The content unit on screen, or null. */
    public static PHPublisherContentRequest shown() {
        return sShown;
    }

    public void setOnRewardListener(RewardDelegate delegate) {
        mRewardDelegate = delegate;
    }

    public void setOnPurchaseListener(PurchaseDelegate delegate) {
        mPurchaseDelegate = delegate;
    }

    public void setOnActionListener(ActionDelegate delegate) {
        mActionDelegate = delegate;
    }

    public void send() {
        if (PHConfig.token != null && PHConfig.secret != null) {
            sShown = this;
            mActivity.startActivity(new Intent().setClassName(mActivity, "com.playhaven.src.publishersdk.content.PHContentView").putExtra("placement", mPlacement));
        }
    }

    public void dispatchAction(String url) {
        mActionDelegate.didDispatchAction(this, url);
    }

    public void makePurchase(String product) {
        mPurchaseDelegate.shouldMakePurchase(this, new PHPurchase(product));
    }

    public void unlockReward(String name, int quantity) {
        mRewardDelegate.unlockedReward(this, new PHReward(name, quantity));
    }
}
