// Stand-in for Google Play services (sign-in and Play Games): receives a result on the main thread.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
