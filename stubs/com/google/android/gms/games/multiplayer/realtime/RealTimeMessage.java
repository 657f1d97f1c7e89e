// Stand-in for Google Play services (Play Games): a message received in a room.
package com.google.android.gms.games.multiplayer.realtime;

public final class RealTimeMessage {
    private final String mSenderParticipantId;
    private final byte[] mMessageData;
    private final int mIsReliable;

    public RealTimeMessage(String senderParticipantId, byte[] messageData, int isReliable) {
        mSenderParticipantId = senderParticipantId;
        mMessageData = messageData;
        mIsReliable = isReliable;
    }

    public String getSenderParticipantId() {
        return mSenderParticipantId;
    }

    public byte[] getMessageData() {
        return mMessageData;
    }

    public boolean isReliable() {
        return mIsReliable != 0;
    }
}
