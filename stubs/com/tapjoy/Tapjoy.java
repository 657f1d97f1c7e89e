// Stand-in for the Tapjoy SDK (ad service), which Unity's Tapjoy plug-in connects: the offer wall
// and placements. Content is had only once connected; the offer wall starts its activity. A
// placement's video earns the currency reward given to it on the service's dashboard
// (setPlacementReward).
package com.tapjoy;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class Tapjoy {
    static Context sContext;
    static TJEarnedCurrencyListener sEarnedCurrencyListener;
    static final Map<String, Object[]> sPlacementRewards = new HashMap<String, Object[]>();

    public static boolean connect(Context context, String sdkKey) {
        sContext = context.getApplicationContext();
        return true;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static void setPlacementReward(String placementName, String currencyName, int amount) {
        sPlacementRewards.put(placementName, new Object[] { currencyName, amount });
    }

    public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
        sEarnedCurrencyListener = listener;
    }

    public static void showOffers() {
        if (sContext != null) {
            sContext.startActivity(new Intent().setClassName(sContext, "com.tapjoy.TJCOffersWebView").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
