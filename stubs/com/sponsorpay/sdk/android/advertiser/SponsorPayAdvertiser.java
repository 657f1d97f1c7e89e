// Stand-in for the SponsorPay SDK (offer wall service): each report of a completed action is kept
// in `calls`, newest last, as the credentials token of the started session (app/user) and the
// action id, and printed as one line "SponsorPayAdvertiser reportActionCompletion <call>". Without
// a started session it fails, as getting the credentials does.
package com.sponsorpay.sdk.android.advertiser;

import com.sponsorpay.sdk.android.SponsorPay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SponsorPayAdvertiser {
    public static final List<List<Object>> calls = new ArrayList<List<Object>>();

    public static void reportActionCompletion(String actionId) {
        List<Object> call = Arrays.<Object>asList(SponsorPay.getCurrentCredentials().getCredentialsToken(), actionId);
        calls.add(call);
        System.out.println("SponsorPayAdvertiser reportActionCompletion " + call);
    }
}
