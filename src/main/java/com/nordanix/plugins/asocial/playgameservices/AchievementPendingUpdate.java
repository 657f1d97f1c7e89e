package com.nordanix.plugins.asocial.playgameservices;

/**
 * A progress update waiting for the achievements to load.
 */
class AchievementPendingUpdate {
    final String mAchievementId;
    final float mProgressPercent;

    AchievementPendingUpdate(String achievementId, float progressPercent) {
        mAchievementId = achievementId;
        mProgressPercent = progressPercent;
    }
}
