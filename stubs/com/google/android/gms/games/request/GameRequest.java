// Stand-in for Google Play services (Play Games): a gift or wish request.
package com.google.android.gms.games.request;

import com.google.android.gms.games.Player;

public class GameRequest {
    public static final int TYPE_GIFT = 1;
    public static final int TYPE_WISH = 2;

    private final String mRequestId;
    private final Player mSender;
    private final int mType;
    private final byte[] mData;
    private final long mCreationTimestamp;
    private final long mExpirationTimestamp;
    boolean mConsumed;

    GameRequest(String requestId, Player sender, int type, byte[] data, long creationTimestamp, long expirationTimestamp) {
        mRequestId = requestId;
        mSender = sender;
        mType = type;
        mData = data;
        mCreationTimestamp = creationTimestamp;
        mExpirationTimestamp = expirationTimestamp;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public Player getSender() {
        return mSender;
    }

    public int getType() {
        return mType;
    }

    public byte[] getData() {
        return mData.clone();
    }

    public long getCreationTimestamp() {
        return mCreationTimestamp;
    }

    public long getExpirationTimestamp() {
        return mExpirationTimestamp;
    }

    /** Whether the local player accepted it; there is only that player here. */
    public boolean isConsumed(String playerId) {
        return mConsumed;
    }
}
