// Stand-in for the SponsorPay SDK (offer wall service): a currency server response.
package com.sponsorpay.sdk.android.publisher.currency;

public abstract class CurrencyServerAbstractResponse {
    private final String mErrorCode;
    private final String mErrorMessage;

    public CurrencyServerAbstractResponse(String errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
