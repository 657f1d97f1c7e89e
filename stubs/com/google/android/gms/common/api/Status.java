// Stand-in for Google Play services (sign-in and Play Games): a status code with its message.
package com.google.android.gms.common.api;

public final class Status {
    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /** No message is kept here; the code reads the status code. */
    public String getStatusMessage() {
        return null;
    }
}
