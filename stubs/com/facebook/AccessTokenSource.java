// Stand-in for the Facebook Android SDK 3.x (sign-in service): where a token came from. The
// code only passes null for it.
package com.facebook;

public enum AccessTokenSource {
}
