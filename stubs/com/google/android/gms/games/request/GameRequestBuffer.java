// Stand-in for Google Play services (Play Games): loaded requests. As in the service, a request read
// from the buffer can be read only until the buffer is closed; freeze() keeps a copy that stays valid.
package com.google.android.gms.games.request;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public final class GameRequestBuffer extends AbstractDataBuffer<GameRequest> {
    boolean mClosed;

    GameRequestBuffer(List<GameRequest> requests) {
        super(requests);
    }

    @Override
    public GameRequest get(int index) {
        GameRequest request = super.get(index).freeze();
        request.mBuffer = this;
        return request;
    }

    @Override
    public void close() {
        mClosed = true;
    }
}
