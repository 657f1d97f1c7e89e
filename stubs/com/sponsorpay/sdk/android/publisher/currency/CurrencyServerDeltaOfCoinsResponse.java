// Stand-in for the SponsorPay SDK (offer wall service): the coins since a transaction.
package com.sponsorpay.sdk.android.publisher.currency;

public class CurrencyServerDeltaOfCoinsResponse extends CurrencyServerAbstractResponse {
    private final double mDeltaOfCoins;
    private final String mLatestTransactionId;

    public CurrencyServerDeltaOfCoinsResponse(double deltaOfCoins, String latestTransactionId) {
        super(null, null);
        mDeltaOfCoins = deltaOfCoins;
        mLatestTransactionId = latestTransactionId;
    }

    public double getDeltaOfCoins() {
        return mDeltaOfCoins;
    }

    public String getLatestTransactionId() {
        return mLatestTransactionId;
    }
}
