// Stand-in for Google Play services (Play Games): loaded scores.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public final class LeaderboardScoreBuffer extends AbstractDataBuffer<LeaderboardScore> {
    LeaderboardScoreBuffer(List<LeaderboardScore> scores) {
        super(scores);
    }
}
