// Stand-in for Google Play services (Play Games): a message received in a room.
package com.google.android.gms.games.multiplayer.realtime;

public final class RealTimeMessage {
    private final byte[] mMessageData;

    RealTimeMessage(byte[] messageData) {
        mMessageData = messageData;
    }

    public byte[] getMessageData() {
        return mMessageData;
    }
}
