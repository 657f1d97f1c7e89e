// Stand-in for the Facebook Android SDK 3.x (sign-in service): a user of the graph.
package com.facebook.model;

public interface GraphUser extends GraphObject {
    String getId();

    String getName();

    String getUsername();
}
