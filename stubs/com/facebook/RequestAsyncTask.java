// Stand-in for the Facebook Android SDK 3.x (sign-in service): runs graph requests later on the
// main thread, as the real task's answers arrive there.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {
    private final Request[] mRequests;

    public RequestAsyncTask(Request... requests) {
        mRequests = requests;
    }

    public RequestAsyncTask execute() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (Request request : mRequests) {
                    Response response = LocalGraph.answer(request);
                    if (request.mCallback != null) {
                        request.mCallback.onCompleted(response);
                    }
                }
            }
        });
        return this;
    }
}
