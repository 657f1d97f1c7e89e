// Stand-in for the SponsorPay SDK (offer wall service): completed actions, kept in memory.
package com.sponsorpay.sdk.android.advertiser;

import java.util.ArrayList;
import java.util.List;

public class SponsorPayAdvertiser {
    public static final List<String> sCompletedActions = new ArrayList<String>();

    public static void reportActionCompletion(String actionId) {
        sCompletedActions.add(actionId);
    }
}
