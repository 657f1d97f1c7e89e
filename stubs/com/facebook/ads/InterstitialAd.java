// Stand-in for Facebook Audience Network (ad service): an interstitial for a placement id. It loads
// and shows later on the main thread, as the service does; showing starts the ad's activity, and
// the player closing the shown ad (shown().close()) reaches the listener as its dismissal.
package com.facebook.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private static InterstitialAd sShown;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final String mPlacementId;
    private InterstitialAdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context, String placementId) {
        mContext = context;
        mPlacementId = placementId;
    }

    /** The ad on screen, or null. */
    public static InterstitialAd shown() {
        return sShown;
    }

    public void setAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                mListener.onAdLoaded(InterstitialAd.this);
            }
        });
    }

    public boolean show() {
        if (!mLoaded) {
            return false;
        }
        mLoaded = false;
        sShown = this;
        mContext.startActivity(new Intent().setClassName(mContext, "com.facebook.ads.InterstitialAdActivity").putExtra("placementId", mPlacementId));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onInterstitialDisplayed(InterstitialAd.this);
            }
        });
        return true;
    }

    public void close() {
        sShown = null;
        mListener.onInterstitialDismissed(this);
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mLoaded = false;
    }
}
