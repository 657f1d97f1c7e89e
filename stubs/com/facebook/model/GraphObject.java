// Stand-in for the Facebook Android SDK 3.x (sign-in service): an object of the graph as JSON.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    JSONObject getInnerJSONObject();
}
