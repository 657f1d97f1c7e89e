// Stand-in for Google Play services (Play Games): the one local player, named after the user running it.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {
    public static final Player LOCAL = new Player("local", System.getProperty("user.name"));

    public Player getCurrentPlayer(GoogleApiClient client) {
        return LOCAL;
    }

    public String getCurrentPlayerId(GoogleApiClient client) {
        return LOCAL.getPlayerId();
    }
}
