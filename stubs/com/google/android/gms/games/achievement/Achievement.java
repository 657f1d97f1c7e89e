// Stand-in for Google Play services (Play Games): an achievement and its progress.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String mAchievementId;
    private final int mTotalSteps;
    int mCurrentSteps;
    /**
     * Starts revealed, and nothing here hides it; the library also has STATE_HIDDEN, which this
     * stub lacks.
     */
    int mState = STATE_REVEALED;

    Achievement(String achievementId, int totalSteps) {
        mAchievementId = achievementId;
        mTotalSteps = totalSteps;
    }

    Achievement copy() {
        Achievement copy = new Achievement(mAchievementId, mTotalSteps);
        copy.mCurrentSteps = mCurrentSteps;
        copy.mState = mState;
        return copy;
    }

    public String getAchievementId() {
        return mAchievementId;
    }

    public int getType() {
        return mTotalSteps > 0 ? TYPE_INCREMENTAL : TYPE_STANDARD;
    }

    public int getState() {
        return mState;
    }

    public int getCurrentSteps() {
        return mCurrentSteps;
    }

    public int getTotalSteps() {
        return mTotalSteps;
    }
}
