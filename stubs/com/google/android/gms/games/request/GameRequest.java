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
    /** The buffer this request was read from; null for a received or frozen request. */
    GameRequestBuffer mBuffer;

    GameRequest(String requestId, Player sender, int type, byte[] data, long creationTimestamp, long expirationTimestamp) {
        mRequestId = requestId;
        mSender = sender;
        mType = type;
        mData = data;
        mCreationTimestamp = creationTimestamp;
        mExpirationTimestamp = expirationTimestamp;
    }

    public String getRequestId() {
        return valid().mRequestId;
    }

    public Player getSender() {
        return valid().mSender;
    }

    public int getType() {
        return valid().mType;
    }

    public byte[] getData() {
        return valid().mData.clone();
    }

    public long getCreationTimestamp() {
        return valid().mCreationTimestamp;
    }

    public long getExpirationTimestamp() {
        return valid().mExpirationTimestamp;
    }

    /** Whether the local player accepted it; there is only that player here. */
    public boolean isConsumed(String playerId) {
        return valid().mConsumed;
    }

    /** A copy that stays valid after its buffer is closed. */
    public GameRequest freeze() {
        GameRequest frozen = new GameRequest(getRequestId(), mSender, mType, mData, mCreationTimestamp, mExpirationTimestamp);
        frozen.mConsumed = mConsumed;
        return frozen;
    }

    private GameRequest valid() {
        if (mBuffer != null && mBuffer.mClosed) {
            throw new IllegalStateException("The request's buffer is closed");
        }
        return this;
    }
}
