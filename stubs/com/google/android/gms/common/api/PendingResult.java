// Stand-in for Google Play services (sign-in and Play Games): a result the service worked out at the call, handed to
// the callback on the main thread, as the service does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        deliver(() -> callback.onResult(mResult));
    }

    /** Runs the call on the main thread, after the current one returns. */
    public static void deliver(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }
}
