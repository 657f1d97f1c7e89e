// Stand-in for the SponsorPay SDK (offer wall service): the session that start() opens for a user;
// without it there are no credentials.
package com.sponsorpay.sdk.android;

import android.content.Context;

import com.sponsorpay.sdk.android.credentials.SPCredentials;

public class SponsorPay {
    private static SPCredentials sCredentials;

    public static String start(String appId, String userId, String securityToken, Context context) {
        sCredentials = new SPCredentials(appId + "/" + userId);
        return sCredentials.getCredentialsToken();
    }

    public static SPCredentials getCurrentCredentials() {
        if (sCredentials == null) {
            throw new IllegalStateException("No credentials: call SponsorPay.start() first");
        }
        return sCredentials;
    }
}
