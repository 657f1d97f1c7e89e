// Stand-in for the SponsorPay SDK (offer wall service): a started session's credentials.
package com.sponsorpay.sdk.android.credentials;

public class SPCredentials {
    private final String mToken;

    public SPCredentials(String token) {
        mToken = token;
    }

    public String getCredentialsToken() {
        return mToken;
    }
}
