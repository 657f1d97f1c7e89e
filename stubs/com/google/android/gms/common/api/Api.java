// Stand-in for Google Play services (sign-in and Play Games): one service an API client is built for.
package com.google.android.gms.common.api;

public final class Api {
}
