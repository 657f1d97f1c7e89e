// Stand-in for Google Play services (Play Games): the goal of a quest: a count of one event, and the
// reward for reaching it.
package com.google.android.gms.games.quest;

public class Milestone {
    private final String mMilestoneId;
    final String mEventId;
    final long mTargetProgress;
    private final byte[] mCompletionRewardData;
    long mCurrentProgress;
    boolean mClaimed;

    Milestone(String milestoneId, String eventId, long targetProgress, byte[] completionRewardData) {
        mMilestoneId = milestoneId;
        mEventId = eventId;
        mTargetProgress = targetProgress;
        mCompletionRewardData = completionRewardData;
    }

    public String getMilestoneId() {
        return mMilestoneId;
    }

    public byte[] getCompletionRewardData() {
        return mCompletionRewardData.clone();
    }
}
