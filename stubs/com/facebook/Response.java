// Stand-in for the Facebook Android SDK 3.x (sign-in service): the answer to a graph request,
// a graph object or an error.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
    private final GraphObject mGraphObject;
    private final FacebookRequestError mError;

    Response(GraphObject graphObject, FacebookRequestError error) {
        mGraphObject = graphObject;
        mError = error;
    }

    public final GraphObject getGraphObject() {
        return mGraphObject;
    }

    public final FacebookRequestError getError() {
        return mError;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + mGraphObject + ", error: " + mError + "}";
    }
}
