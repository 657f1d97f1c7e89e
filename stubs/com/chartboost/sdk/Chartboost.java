// Stand-in for the Chartboost SDK (ad service): one shared instance that shows an interstitial by
// starting its impression activity for the location, and closes it on Back.
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Intent;

public final class Chartboost {
    private static final Chartboost sShared = new Chartboost();
    private Activity mActivity;
    private boolean mShowing;

    public static Chartboost sharedChartboost() {
        return sShared;
    }

    public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
        mActivity = activity;
    }

    public void onStart(Activity activity) {
        mActivity = activity;
    }

    public void startSession() {
    }

    public void showInterstitial(String location) {
        mShowing = true;
        mActivity.startActivity(new Intent().setClassName(mActivity, "com.chartboost.sdk.CBImpressionActivity").putExtra("location", location));
    }

    /** Closes a showing impression and claims the key; false when none shows. */
    public boolean onBackPressed() {
        boolean showing = mShowing;
        mShowing = false;
        return showing;
    }

    public void onDestroy(Activity activity) {
        mActivity = null;
        mShowing = false;
    }
}
