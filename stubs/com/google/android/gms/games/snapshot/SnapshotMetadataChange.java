// Stand-in for Google Play services (Play Games): the metadata a commit changes.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public final class SnapshotMetadataChange {
    String mDescription;
    Bitmap mCoverImage;
    Long mPlayedTimeMillis;

    private SnapshotMetadataChange() {
    }

    /**
     * This builder lacks the real one's fromMetadata and setProgressValue.
     */
    public static final class Builder {
        private final SnapshotMetadataChange mChange = new SnapshotMetadataChange();

        public Builder setDescription(String description) {
            mChange.mDescription = description;
            return this;
        }

        public Builder setCoverImage(Bitmap coverImage) {
            mChange.mCoverImage = coverImage;
            return this;
        }

        public Builder setPlayedTimeMillis(long playedTimeMillis) {
            mChange.mPlayedTimeMillis = playedTimeMillis;
            return this;
        }

        public SnapshotMetadataChange build() {
            return mChange;
        }
    }
}
