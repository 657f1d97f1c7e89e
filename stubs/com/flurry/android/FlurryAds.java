// Stand-in for Flurry's ads SDK (video ad service): a fetched ad space has a video; displaying it
// plays the video at once (opened, rendered, completed, closed) through the one listener.
package com.flurry.android;

import android.content.Context;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

public class FlurryAds {
    private static FlurryAdListener sListener;
    private static final Set<String> sFetched = new HashSet<String>();

    public static void setAdListener(FlurryAdListener listener) {
        sListener = listener;
    }

    public static void fetchAd(Context context, String adSpace, ViewGroup viewGroup, FlurryAdSize size) {
        sFetched.add(adSpace);
        sListener.spaceDidReceiveAd(adSpace);
    }

    public static boolean displayAd(Context context, String adSpace, ViewGroup viewGroup) {
        if (!sFetched.remove(adSpace) || !sListener.shouldDisplayAd(adSpace, FlurryAdType.VIDEO_TAKEOVER)) {
            sListener.onRenderFailed(adSpace);
            return false;
        }
        sListener.onAdOpened(adSpace);
        sListener.onRendered(adSpace);
        sListener.onVideoCompleted(adSpace);
        sListener.onAdClosed(adSpace);
        return true;
    }
}
