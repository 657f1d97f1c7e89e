// Stand-in for the SponsorPay SDK (offer wall service): takes the report of a completed action,
// which nothing here reads back.
package com.sponsorpay.sdk.android.advertiser;

public class SponsorPayAdvertiser {
    public static void reportActionCompletion(String actionId) {
    }
}
