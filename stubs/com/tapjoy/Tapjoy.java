// Stand-in for the Tapjoy SDK (ad service), which Unity's Tapjoy plug-in connects: the offer wall
// and placements. Content is had only once connected; the offer wall starts its activity.
package com.tapjoy;

import android.content.Context;
import android.content.Intent;

public class Tapjoy {
    static Context sContext;

    public static boolean connect(Context context, String sdkKey) {
        sContext = context.getApplicationContext();
        return true;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static void showOffers() {
        if (sContext != null) {
            sContext.startActivity(new Intent().setClassName(sContext, "com.tapjoy.TJCOffersWebView").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
