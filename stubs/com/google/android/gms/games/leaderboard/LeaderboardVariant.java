// Stand-in for Google Play services (Play Games): one time span of a leaderboard.
package com.google.android.gms.games.leaderboard;

public class LeaderboardVariant {
    private final int mTimeSpan;

    LeaderboardVariant(int timeSpan) {
        mTimeSpan = timeSpan;
    }

    public int getTimeSpan() {
        return mTimeSpan;
    }
}
