// Stand-in for Google Play services (sign-in and Play Games): the result of a service call.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
