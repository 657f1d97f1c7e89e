// Stand-in for the Facebook Android SDK 3.x (sign-in service): the method of a graph request.
package com.facebook;

public enum HttpMethod {
    GET, POST
}
