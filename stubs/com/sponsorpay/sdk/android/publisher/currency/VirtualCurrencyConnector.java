// Stand-in for the SponsorPay SDK (offer wall service): the latest transaction id it has seen per
// user; it shows no toasts.
package com.sponsorpay.sdk.android.publisher.currency;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class VirtualCurrencyConnector {
    public static final Map<String, String> sLatestTransactionIds = new HashMap<String, String>();

    public static void shouldShowToastNotification(boolean showToast) {
    }

    public static String fetchLatestTransactionId(Context context, String credentialsToken) {
        return sLatestTransactionIds.get(credentialsToken);
    }
}
