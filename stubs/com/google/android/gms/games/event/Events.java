// Stand-in for Google Play services (Play Games): events of the local player. An increment
// counts toward the accepted quests on that event, which keep the count.
package com.google.android.gms.games.event;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public final class Events {
    public void increment(GoogleApiClient client, String eventId, int incrementAmount) {
        Games.Quests.onEventIncremented(eventId, incrementAmount);
    }
}
