// Stand-in for Google Play services (Play Games): a leaderboard. Its display name is its id, as no
// console names it here.
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;

public class Leaderboard {
    public static final int SCORE_ORDER_LARGER_IS_BETTER = 1;

    private final String mLeaderboardId;
    private final ArrayList<LeaderboardVariant> mVariants = new ArrayList<>();

    Leaderboard(String leaderboardId, int timeSpan) {
        mLeaderboardId = leaderboardId;
        mVariants.add(new LeaderboardVariant(timeSpan));
    }

    public String getLeaderboardId() {
        return mLeaderboardId;
    }

    public String getDisplayName() {
        return mLeaderboardId;
    }

    public int getScoreOrder() {
        return SCORE_ORDER_LARGER_IS_BETTER;
    }

    public ArrayList<LeaderboardVariant> getVariants() {
        return mVariants;
    }
}
