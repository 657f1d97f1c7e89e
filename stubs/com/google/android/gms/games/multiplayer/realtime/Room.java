// Stand-in for Google Play services (Play Games): a real-time room and its participants.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

/**
 * Here a class; in Play Games services Room is an interface.
 */
public class Room {
    private final String mRoomId;
    private final int mVariant;
    private final ArrayList<Participant> mParticipants = new ArrayList<>();
    final RoomConfig mConfig;

    Room(String roomId, RoomConfig config) {
        mRoomId = roomId;
        mVariant = config.mVariant;
        mConfig = config;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public int getVariant() {
        return mVariant;
    }

    public ArrayList<Participant> getParticipants() {
        return new ArrayList<>(mParticipants);
    }

    /** The first participant created the room. */
    public String getCreatorId() {
        return mParticipants.get(0).getParticipantId();
    }

    public String getParticipantId(String playerId) {
        for (Participant participant : mParticipants) {
            if (participant.getPlayer().getPlayerId().equals(playerId)) {
                return participant.getParticipantId();
            }
        }
        return null;
    }

    void add(Participant participant) {
        mParticipants.add(participant);
    }

    @Override
    public String toString() {
        return "Room " + mRoomId;
    }
}
