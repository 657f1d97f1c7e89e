// Stand-in for the SessionM SDK (rewards for actions in the app): the user of a session, kept in
// memory by the stand-in SessionM.
package com.sessionm.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class User {
    final Map<String, Integer> mActions = new HashMap<String, Integer>();
    final List<AchievementData> mUnclaimed = new ArrayList<AchievementData>();
    int mPointBalance;

    public int getPointBalance() {
        return mPointBalance;
    }

    public int getUnclaimedAchievementCount() {
        return mUnclaimed.size();
    }

    public int getUnclaimedAchievementValue() {
        int value = 0;
        for (AchievementData achievement : mUnclaimed) {
            value += achievement.getMpointValue();
        }
        return value;
    }

    public boolean isOptedOut() {
        // Users opt out in the real portal, which the stand-in doesn't draw.
        return false;
    }
}
