// Stand-in for Google Play services (Play Games): a player in a room. No images are kept here.
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

import com.google.android.gms.games.Player;

public class Participant {
    public static final int STATUS_JOINED = 2;

    private final String mParticipantId;
    private final Player mPlayer;

    public Participant(String participantId, Player player) {
        mParticipantId = participantId;
        mPlayer = player;
    }

    public String getParticipantId() {
        return mParticipantId;
    }

    public Player getPlayer() {
        return mPlayer;
    }

    public String getDisplayName() {
        return mPlayer.getDisplayName();
    }

    public Uri getHiResImageUri() {
        return null;
    }

    public Uri getIconImageUri() {
        return null;
    }

    public int getStatus() {
        return STATUS_JOINED;
    }
}
