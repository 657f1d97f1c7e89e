// Stand-in for the Facebook Android SDK 3.x (sign-in service): a graph request, answered by the
// local graph (see LocalGraph) with its callback called on the main thread.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

public class Request {
    final Session mSession;
    final String mGraphPath;
    final Bundle mParameters;
    final HttpMethod mHttpMethod;
    final Callback mCallback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mSession = session;
        mGraphPath = graphPath;
        mParameters = parameters;
        mHttpMethod = httpMethod;
        mCallback = callback;
    }

    public static RequestAsyncTask executeBatchAsync(Request... requests) {
        RequestAsyncTask task = new RequestAsyncTask(requests);
        task.execute();
        return task;
    }

    /** Asks for the session's user; the callback gets null for the user when the request failed. */
    public static RequestAsyncTask executeMeRequestAsync(Session session, final GraphUserCallback callback) {
        return executeBatchAsync(new Request(session, "me", null, HttpMethod.GET, new Callback() {
            public void onCompleted(Response response) {
                callback.onCompleted((GraphUser) response.getGraphObject(), response);
            }
        }));
    }
}
