// Stand-in for the Facebook Android SDK 3.x (sign-in service): how a login is shown. The
// stand-in has one login screen for all of them.
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK
}
