// Stand-in for Google Play services (Play Games): a quest.
package com.google.android.gms.games.quest;

public interface Quest {
    int STATE_OPEN = 2;
    int STATE_ACCEPTED = 3;
    int STATE_COMPLETED = 4;

    String getName();

    String getQuestId();

    Milestone getCurrentMilestone();

    int getState();

    long getEndTimestamp();
}
