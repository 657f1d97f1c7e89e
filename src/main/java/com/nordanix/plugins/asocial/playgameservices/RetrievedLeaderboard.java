package com.nordanix.plugins.asocial.playgameservices;

import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;

/**
 * One loaded leaderboard row. The values are copied, because the score buffer is closed after
 * loading. The id is the resource name the game asked with.
 */
class RetrievedLeaderboard {
    final String mLeaderboardID;
    final String mLeaderboardDisplayName;
    final int mLeaderboardSortOrder;
    final long mLeaderboardScore;
    final long mLeaderboardRank;
    final String mPlayerDisplayName;
    final String mPlayerID;

    RetrievedLeaderboard(String leaderboardResName, Leaderboard leaderboard, LeaderboardScore score) {
        mLeaderboardID = leaderboardResName;
        mLeaderboardDisplayName = leaderboard.getDisplayName();
        mLeaderboardSortOrder = leaderboard.getScoreOrder();
        mLeaderboardScore = score.getRawScore();
        mLeaderboardRank = score.getRank();
        mPlayerDisplayName = score.getScoreHolderDisplayName();
        mPlayerID = score.getScoreHolder().getPlayerId();
    }
}
