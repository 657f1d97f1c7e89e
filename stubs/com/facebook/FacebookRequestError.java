// Stand-in for the Facebook Android SDK 3.x (sign-in service): the error a graph request
// answered with.
package com.facebook;

public class FacebookRequestError {
    private final String mErrorMessage;

    FacebookRequestError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: errorMessage: " + mErrorMessage + "}";
    }
}
