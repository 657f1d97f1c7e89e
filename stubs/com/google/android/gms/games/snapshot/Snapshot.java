// Stand-in for Google Play services (Play Games): an opened snapshot: its contents and metadata.
package com.google.android.gms.games.snapshot;

public class Snapshot {
    private byte[] mContents;
    private final SnapshotMetadata mMetadata;

    Snapshot(byte[] contents, SnapshotMetadata metadata) {
        mContents = contents;
        mMetadata = metadata;
    }

    Snapshot copy() {
        return new Snapshot(mContents.clone(), mMetadata);
    }

    public SnapshotMetadata getMetadata() {
        return mMetadata;
    }

    public byte[] readFully() {
        return mContents.clone();
    }

    public boolean writeBytes(byte[] content) {
        mContents = content.clone();
        return true;
    }
}
