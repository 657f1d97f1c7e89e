// Stand-in for the Facebook Android SDK 3.x (sign-in service): an access token with the
// permissions it grants.
package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccessToken {
    final String mToken;
    final List<String> mPermissions;

    private AccessToken(String token, List<String> permissions) {
        mToken = token;
        mPermissions = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
    }

    /** A token the app got elsewhere; the dates and the source are not kept. */
    public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime, Date lastRefreshTime,
            AccessTokenSource accessTokenSource, List<String> permissions) {
        return new AccessToken(accessToken, permissions);
    }
}
