// Stand-in for Google Play services (sign-in and Play Games): names one service an API client is built for.
package com.google.android.gms.common.api;

public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
