// Stand-in for Google Play services (Play Games): quests of the local player, kept in memory. Quests are
// set up in the service's console; here define() does that. A quest is open until the player
// accepts it in the quest screen, which the host answers with accept()'s quest; then the event's
// increments count toward its milestone, and reaching it completes the quest, whose reward is
// claimed once.
package com.google.android.gms.games.quest;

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

public final class Quests {
    public static final String EXTRA_QUEST = "quest";
    public static final int SELECT_COMPLETED_UNCLAIMED = 101;

    public interface LoadQuestsResult extends Result {
        QuestBuffer getQuests();
    }

    public interface ClaimMilestoneResult extends Result {
    }

    private final Map<String, QuestEntity> mQuests = new LinkedHashMap<>();
    private QuestUpdateListener mListener;

    /**
     * Sets up an open quest as the console does: reach target counts of eventId before endTimestamp. Returns the quest as its
     * notification carries it.
     */
    public synchronized QuestEntity define(String questId, String name, String eventId, long target, byte[] reward, long endTimestamp) {
        QuestEntity quest = new QuestEntity(questId, name, endTimestamp, new Milestone(questId + "_m1", eventId, target, reward));
        mQuests.put(questId, quest);
        return quest.copy();
    }

    /** The player accepts the quest in the quest screen; the screen hands back the returned quest. */
    public synchronized QuestEntity accept(String questId) {
        QuestEntity quest = mQuests.get(questId);
        quest.mState = Quest.STATE_ACCEPTED;
        return quest.copy();
    }

    public void onEventIncremented(String eventId, int amount) {
        List<QuestEntity> completed = new ArrayList<>();
        synchronized (this) {
            for (QuestEntity quest : mQuests.values()) {
                Milestone milestone = quest.mMilestone;
                if (quest.mState == Quest.STATE_ACCEPTED && milestone.mEventId.equals(eventId)) {
                    milestone.mCurrentProgress += amount;
                    if (milestone.mCurrentProgress >= milestone.mTargetProgress) {
                        quest.mState = Quest.STATE_COMPLETED;
                        completed.add(quest.copy());
                    }
                }
            }
        }
        final QuestUpdateListener listener = mListener;
        for (final QuestEntity quest : completed) {
            if (listener != null) {
                PendingResult.deliver(() -> listener.onQuestCompleted(quest));
            }
        }
    }

    public synchronized void registerQuestUpdateListener(GoogleApiClient client, QuestUpdateListener listener) {
        mListener = listener;
    }

    public Intent getQuestsIntent(GoogleApiClient client, int[] questSelectors) {
        return new Intent("com.google.android.gms.games.SHOW_QUESTS").putExtra("quest_selectors", questSelectors);
    }

    public Intent getQuestIntent(GoogleApiClient client, String questId) {
        return new Intent("com.google.android.gms.games.SHOW_QUEST").putExtra("quest_id", questId);
    }

    public synchronized PendingResult<LoadQuestsResult> load(GoogleApiClient client, int[] questSelectors, int sortOrder,
            boolean forceReload) {
        List<Quest> selected = new ArrayList<>();
        for (QuestEntity quest : mQuests.values()) {
            boolean unclaimed = quest.mState == Quest.STATE_COMPLETED && !quest.mMilestone.mClaimed;
            for (int selector : questSelectors) {
                if (selector == quest.mState || (selector == SELECT_COMPLETED_UNCLAIMED && unclaimed)) {
                    selected.add(quest.copy());
                    break;
                }
            }
        }
        final QuestBuffer buffer = new QuestBuffer(selected);
        return new PendingResult<LoadQuestsResult>(new LoadQuestsResult() {
            public Status getStatus() {
                return new Status(GamesStatusCodes.STATUS_OK);
            }

            public QuestBuffer getQuests() {
                return buffer;
            }
        });
    }

    public synchronized PendingResult<ClaimMilestoneResult> claim(GoogleApiClient client, String questId, String milestoneId) {
        QuestEntity quest = mQuests.get(questId);
        final int statusCode;
        if (quest == null || quest.mState != Quest.STATE_COMPLETED || !quest.mMilestone.getMilestoneId().equals(milestoneId)) {
            statusCode = GamesStatusCodes.STATUS_MILESTONE_CLAIM_FAILED;
        } else if (quest.mMilestone.mClaimed) {
            statusCode = GamesStatusCodes.STATUS_MILESTONE_CLAIMED_PREVIOUSLY;
        } else {
            quest.mMilestone.mClaimed = true;
            statusCode = GamesStatusCodes.STATUS_OK;
        }
        return new PendingResult<ClaimMilestoneResult>(() -> new Status(statusCode));
    }
}
