// Stand-in for Google Play services (Play Games): a quest as loaded or handed back by the quest screens.
package com.google.android.gms.games.quest;

import android.os.Parcel;
import android.os.Parcelable;

public class QuestEntity implements Quest, Parcelable {
    private final String mQuestId;
    private final String mName;
    private final long mEndTimestamp;
    final Milestone mMilestone;
    int mState = STATE_OPEN;

    QuestEntity(String questId, String name, long endTimestamp, Milestone milestone) {
        mQuestId = questId;
        mName = name;
        mEndTimestamp = endTimestamp;
        mMilestone = milestone;
    }

    QuestEntity copy() {
        QuestEntity copy = new QuestEntity(mQuestId, mName, mEndTimestamp, mMilestone);
        copy.mState = mState;
        return copy;
    }

    public String getName() {
        return mName;
    }

    public String getQuestId() {
        return mQuestId;
    }

    public Milestone getCurrentMilestone() {
        return mMilestone;
    }

    public int getState() {
        return mState;
    }

    public long getEndTimestamp() {
        return mEndTimestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the quest id is parceled here, while the service's quest parcels all its data.
        dest.writeString(mQuestId);
    }
}
