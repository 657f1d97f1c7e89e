// Stand-in for the Tapjoy SDK (ad service): a placement. Its content is ready once requested while
// connected; showing it starts the ad unit's activity and, with a video listener, plays the video
// at once (with the placement's currency reward, if it has one); then the content is dismissed.
package com.tapjoy;

import android.content.Intent;

public class TJPlacement {
    private final String mName;
    private final TJPlacementListener mListener;
    private TJPlacementVideoListener mVideoListener;
    private boolean mReady;

    TJPlacement(String name, TJPlacementListener listener) {
        mName = name;
        mListener = listener;
    }

    public String getName() {
        return mName;
    }

    public void setVideoListener(TJPlacementVideoListener listener) {
        mVideoListener = listener;
    }

    public void requestContent() {
        if (Tapjoy.sContext == null) {
            mListener.onRequestFailure(this, new TJError("SDK not connected"));
        } else {
            mReady = true;
            mListener.onContentReady(this);
        }
    }

    public boolean isContentReady() {
        return mReady;
    }

    public void showContent() {
        if (mReady) {
            mReady = false;
            Tapjoy.sContext.startActivity(new Intent().setClassName(Tapjoy.sContext, "com.tapjoy.TJAdUnitActivity").putExtra("placement", mName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            if (mVideoListener != null) {
                mVideoListener.onVideoStart(this);
                Object[] reward = Tapjoy.sPlacementRewards.get(mName);
                if (reward != null && Tapjoy.sEarnedCurrencyListener != null) {
                    Tapjoy.sEarnedCurrencyListener.onEarnedCurrency((String) reward[0], (Integer) reward[1]);
                }
                mVideoListener.onVideoComplete(this);
            }
            mListener.onContentDismiss(this);
        }
    }
}
