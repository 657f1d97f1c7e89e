/*
 * Presents a loaded Play Games achievement as the plug-in's Achievement, with progress expressed
 * in percent. Reads use the copied fields. Updates change those fields locally and call setSteps
 * or unlock only when the achievement moves forward, so lower or repeated values are never sent to
 * the service.
 */
package com.nordanix.plugins.asocial.playgameservices;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * A loaded Play Games achievement. The values are copied, because the buffer they come from is
 * closed after loading. Incremental achievements count steps; standard ones are 0 or 100 percent.
 */
class PlayGameServicesAchievement implements com.nordanix.plugins.asocial.Achievement {
    private final GoogleApiClient mClient;
    private final String mId;
    private final boolean mIncremental;
    private final int mTotalSteps;
    private int mCurrentSteps;
    private boolean mUnlocked;

    PlayGameServicesAchievement(GoogleApiClient client, com.google.android.gms.games.achievement.Achievement achievement) {
        mClient = client;
        mId = achievement.getAchievementId();
        mIncremental = achievement.getType() == com.google.android.gms.games.achievement.Achievement.TYPE_INCREMENTAL;
        mTotalSteps = mIncremental ? achievement.getTotalSteps() : 0;
        mCurrentSteps = mIncremental ? achievement.getCurrentSteps() : 0;
        mUnlocked = achievement.getState() == com.google.android.gms.games.achievement.Achievement.STATE_UNLOCKED;
    }

    @Override
    public float getProgress() {
        if (mIncremental) {
            // For example, 3 of 12 steps gives 25.0. A total of zero steps gives 0 instead of
            // dividing by zero.
            return mTotalSteps > 0 ? 100.0f * mCurrentSteps / mTotalSteps : 0.0f;
        }
        return mUnlocked ? 100.0f : 0.0f;
    }

    @Override
    public void updateProgress(float percent) {
        if (mIncremental) {
            // The percent becomes rounded steps, capped at the total. For example, 40 percent of
            // 12 steps is 4.8, rounded to 5, and 150 percent gives 18, capped to 12.
            int steps = Math.min(mTotalSteps, Math.round(percent * mTotalSteps / 100.0f));
            // Only a forward move is recorded and sent; an equal or lower percent changes nothing.
            if (steps > mCurrentSteps) {
                mCurrentSteps = steps;
                Games.Achievements.setSteps(mClient, mId, steps);
            }
        } else if (percent >= 100.0f && !mUnlocked) {
            mUnlocked = true;
            Games.Achievements.unlock(mClient, mId);
        }
    }
}
