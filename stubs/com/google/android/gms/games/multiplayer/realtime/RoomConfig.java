// Stand-in for Google Play services (Play Games): what a room is created or joined with.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

public final class RoomConfig {
    final RoomUpdateListener mUpdateListener;
    String mInvitationId;
    RealTimeMessageReceivedListener mMessageListener;
    RoomStatusUpdateListener mStatusListener;
    int mVariant = -1;
    final ArrayList<String> mInvitees = new ArrayList<>();
    Bundle mAutoMatchCriteria;

    private RoomConfig(RoomUpdateListener updateListener) {
        mUpdateListener = updateListener;
    }

    public static Builder builder(RoomUpdateListener listener) {
        return new Builder(new RoomConfig(listener));
    }

    public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
        Bundle criteria = new Bundle();
        criteria.putInt("min_automatch_players", minAutoMatchPlayers);
        criteria.putInt("max_automatch_players", maxAutoMatchPlayers);
        criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
        return criteria;
    }

    public static final class Builder {
        private final RoomConfig mConfig;

        private Builder(RoomConfig config) {
            mConfig = config;
        }

        public Builder setInvitationIdToAccept(String invitationId) {
            mConfig.mInvitationId = invitationId;
            return this;
        }

        public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
            mConfig.mMessageListener = listener;
            return this;
        }

        public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
            mConfig.mStatusListener = listener;
            return this;
        }

        /** Sockets are not offered here; messages always go through the send calls. */
        public Builder setSocketCommunicationEnabled(boolean enableSockets) {
            return this;
        }

        public Builder setVariant(int variant) {
            mConfig.mVariant = variant;
            return this;
        }

        public Builder addPlayersToInvite(ArrayList<String> playerIds) {
            mConfig.mInvitees.addAll(playerIds);
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
            mConfig.mAutoMatchCriteria = autoMatchCriteria;
            return this;
        }

        public RoomConfig build() {
            // This builder hands back its own config, so later builder calls change an already
            // built config. The service builds a new config on each call.
            return mConfig;
        }
    }
}
