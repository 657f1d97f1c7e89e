// Stand-in for Google Play services (Play Games): an invitation to a real-time match.
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

public class Invitation implements Parcelable {
    private final String mInvitationId;
    private final Participant mInviter;

    Invitation(String invitationId, Participant inviter) {
        mInvitationId = invitationId;
        mInviter = inviter;
    }

    public String getInvitationId() {
        return mInvitationId;
    }

    public Participant getInviter() {
        return mInviter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id is parceled here, while the service's invitation parcels all its data.
        dest.writeString(mInvitationId);
    }

    @Override
    public String toString() {
        return "Invitation " + mInvitationId + " from " + mInviter.getDisplayName();
    }
}
