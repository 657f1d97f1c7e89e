// Stand-in for Google Play services (Play Games): one score on a leaderboard.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

/**
 * Here a class; in Play Games services it is an interface.
 */
public class LeaderboardScore {
    private final long mRank;
    private final long mRawScore;
    private final Player mScoreHolder;

    LeaderboardScore(long rank, long rawScore, Player scoreHolder) {
        mRank = rank;
        mRawScore = rawScore;
        mScoreHolder = scoreHolder;
    }

    public long getRank() {
        return mRank;
    }

    public long getRawScore() {
        return mRawScore;
    }

    public String getScoreHolderDisplayName() {
        return mScoreHolder.getDisplayName();
    }

    public Player getScoreHolder() {
        return mScoreHolder;
    }
}
