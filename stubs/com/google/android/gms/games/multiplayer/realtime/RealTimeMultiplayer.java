// Stand-in for Google Play services (Play Games): real-time rooms, kept in memory. Every participant of a
// room plays in this process through the room's listeners: invited players by their player id,
// auto-matched players as "Auto-match <n>". A message sent to a participant is received there by
// the room's message listener, as their side of the game would receive it.
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RealTimeMultiplayer {
    /** The code only passes null for it. */
    public interface ReliableMessageSentCallback {
    }

    public static final int REAL_TIME_MESSAGE_FAILED = -1;

    private final Map<String, Room> mRooms = new HashMap<>();
    private int mNextId = 1;

    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
        return new Intent("com.google.android.gms.games.SELECT_OPPONENTS").putExtra("min_players", minPlayers)
                .putExtra("max_players", maxPlayers);
    }

    private synchronized Room newRoom(RoomConfig config, Player... players) {
        Room room = new Room("room_" + mNextId++, config);
        for (Player player : players) {
            room.add(new Participant("p_" + player.getPlayerId(), player));
        }
        mRooms.put(room.getRoomId(), room);
        return room;
    }

    public void create(GoogleApiClient client, final RoomConfig config) {
        final Room room = newRoom(config, Players.LOCAL);
        for (String playerId : config.mInvitees) {
            room.add(new Participant("p_" + playerId, new Player(playerId, playerId)));
        }
        // Exactly the minimum number of auto-match players joins at once here. The service matches
        // real players over time, up to the maximum.
        final int autoMatched = config.mAutoMatchCriteria == null ? 0 : config.mAutoMatchCriteria.getInt("min_automatch_players");
        for (int i = 1; i <= autoMatched; i++) {
            room.add(new Participant("p_auto_" + i, new Player(room.getRoomId() + "_auto_" + i, "Auto-match " + i)));
        }
        PendingResult.deliver(() -> {
            config.mUpdateListener.onRoomCreated(GamesStatusCodes.STATUS_OK, room);
            if (autoMatched > 0) {
                config.mStatusListener.onRoomAutoMatching(room);
            }
            connect(room);
        });
    }

    /** Joins the room of an invitation the local player received. */
    public void join(GoogleApiClient client, final RoomConfig config) {
        Invitation invitation = Games.Invitations.accept(config.mInvitationId);
        if (invitation == null) {
            PendingResult.deliver(() -> config.mUpdateListener.onJoinedRoom(GamesStatusCodes.STATUS_INVALID_REAL_TIME_ROOM_ID, null));
            return;
        }
        final Room room = newRoom(config, invitation.getInviter().getPlayer(), Players.LOCAL);
        PendingResult.deliver(() -> {
            config.mUpdateListener.onJoinedRoom(GamesStatusCodes.STATUS_OK, room);
            connect(room);
        });
    }

    private void connect(Room room) {
        List<String> others = new ArrayList<>();
        for (Participant participant : room.getParticipants()) {
            if (participant.getPlayer() != Players.LOCAL) {
                others.add(participant.getParticipantId());
            }
        }
        room.mConfig.mStatusListener.onRoomConnecting(room);
        room.mConfig.mStatusListener.onPeersConnected(room, others);
        room.mConfig.mStatusListener.onConnectedToRoom(room);
        room.mConfig.mUpdateListener.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
    }

    public void leave(GoogleApiClient client, final RoomUpdateListener listener, final String roomId) {
        synchronized (this) {
            mRooms.remove(roomId);
        }
        PendingResult.deliver(() -> listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId));
    }

    public int sendReliableMessage(GoogleApiClient client, ReliableMessageSentCallback callback, byte[] messageData,
            String roomId, String recipientParticipantId) {
        // This stub never calls the callback. The service reports each reliable message's delivery
        // to it.
        return send(messageData, roomId, recipientParticipantId);
    }

    public int sendUnreliableMessage(GoogleApiClient client, byte[] messageData, String roomId, String recipientParticipantId) {
        return send(messageData, roomId, recipientParticipantId) == REAL_TIME_MESSAGE_FAILED ? REAL_TIME_MESSAGE_FAILED : 0;
    }

    private synchronized int send(byte[] messageData, String roomId, String recipientParticipantId) {
        final Room room = mRooms.get(roomId);
        if (room == null || room.mConfig.mMessageListener == null || !hasParticipant(room, recipientParticipantId)) {
            return REAL_TIME_MESSAGE_FAILED;
        }
        final RealTimeMessage message = new RealTimeMessage(messageData.clone());
        PendingResult.deliver(() -> room.mConfig.mMessageListener.onRealTimeMessageReceived(message));
        return mNextId++;
    }

    private static boolean hasParticipant(Room room, String participantId) {
        for (Participant participant : room.getParticipants()) {
            if (participant.getParticipantId().equals(participantId)) {
                return true;
            }
        }
        return false;
    }
}
