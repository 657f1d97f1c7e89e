// Stand-in for Google Play services (Play Games): what a saved snapshot is described by.
package com.google.android.gms.games.snapshot;

/**
 * Unlike the real metadata, this class holds only these four values, with no timestamps.
 */
public class SnapshotMetadata {
    private final String mUniqueName;
    private final String mDescription;
    private final long mPlayedTime;
    private final String mCoverImageUrl;

    SnapshotMetadata(String uniqueName, String description, long playedTime, String coverImageUrl) {
        mUniqueName = uniqueName;
        mDescription = description;
        mPlayedTime = playedTime;
        mCoverImageUrl = coverImageUrl;
    }

    public String getUniqueName() {
        return mUniqueName;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getPlayedTime() {
        return mPlayedTime;
    }

    public String getCoverImageUrl() {
        return mCoverImageUrl;
    }
}
