// Stand-in for Google Play services (Play Games): achievements of the local player, kept in memory.
// The game's achievements are set up in the service's console; here define() does that, and an
// achievement unlocked without one is a standard one.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Achievements {
    public interface LoadAchievementsResult extends Result {
        AchievementBuffer getAchievements();
    }

    private final Map<String, Achievement> mAchievements = new LinkedHashMap<>();

    /** Sets up an achievement as the console does: incremental with totalSteps, or standard for 0. */
    public synchronized void define(String id, int totalSteps) {
        mAchievements.put(id, new Achievement(id, totalSteps));
    }

    private Achievement get(String id) {
        Achievement achievement = mAchievements.get(id);
        if (achievement == null) {
            achievement = new Achievement(id, 0);
            mAchievements.put(id, achievement);
        }
        return achievement;
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        List<Achievement> copies = new ArrayList<>();
        for (Achievement achievement : mAchievements.values()) {
            copies.add(achievement.copy());
        }
        final AchievementBuffer buffer = new AchievementBuffer(copies);
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            public Status getStatus() {
                return new Status(GamesStatusCodes.STATUS_OK);
            }

            public AchievementBuffer getAchievements() {
                return buffer;
            }
        });
    }

    public synchronized void unlock(GoogleApiClient client, String id) {
        Achievement achievement = get(id);
        achievement.mCurrentSteps = achievement.getTotalSteps();
        achievement.mState = Achievement.STATE_UNLOCKED;
    }

    public synchronized void setSteps(GoogleApiClient client, String id, int numSteps) {
        Achievement achievement = get(id);
        achievement.mCurrentSteps = Math.max(achievement.mCurrentSteps, Math.min(numSteps, achievement.getTotalSteps()));
        if (achievement.mCurrentSteps == achievement.getTotalSteps()) {
            achievement.mState = Achievement.STATE_UNLOCKED;
        }
    }
}
