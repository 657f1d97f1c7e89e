// Stand-in for Google Play services (Play Games): one time span of a leaderboard.
package com.google.android.gms.games.leaderboard;

public class LeaderboardVariant {
    public static final int TIME_SPAN_DAILY = 0;
    public static final int TIME_SPAN_WEEKLY = 1;
    public static final int TIME_SPAN_ALL_TIME = 2;
    public static final int COLLECTION_PUBLIC = 0;

    private final int mTimeSpan;

    LeaderboardVariant(int timeSpan) {
        mTimeSpan = timeSpan;
    }

    public int getTimeSpan() {
        return mTimeSpan;
    }
}
