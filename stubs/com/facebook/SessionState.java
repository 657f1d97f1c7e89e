// Stand-in for the Facebook Android SDK 3.x (sign-in service): the states a session moves
// through; their names are what the plug-in sends to Unity.
package com.facebook;

public enum SessionState {
    CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
