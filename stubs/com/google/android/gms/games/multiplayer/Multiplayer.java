// Stand-in for Google Play services (Play Games): multiplayer extras.
package com.google.android.gms.games.multiplayer;

public final class Multiplayer {
    public static final String EXTRA_INVITATION = "invitation";

    private Multiplayer() {
    }
}
