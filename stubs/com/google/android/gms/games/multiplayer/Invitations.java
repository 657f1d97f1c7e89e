// Stand-in for Google Play services (Play Games): invitations of the local player, kept in memory until
// accepted. Other players' invitations come in through receive(), which the host (example or
// test) calls in their place. While the client the listener was registered with is not connected (the game
// stopped), an invitation reaches the player only through its notification (the connection hint).
package com.google.android.gms.games.multiplayer;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Player;

import java.util.HashMap;
import java.util.Map;

public final class Invitations {
    private final Map<String, Invitation> mInvitations = new HashMap<>();
    private OnInvitationReceivedListener mListener;
    private GoogleApiClient mListenerClient;
    private int mNextId = 1;

    public Intent getInvitationInboxIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.SHOW_INVITATIONS");
    }

    public synchronized void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
        mListener = listener;
        mListenerClient = client;
    }

    /** Another player invites the local player to a match. */
    public synchronized Invitation receive(Player inviter) {
        final Invitation invitation = new Invitation("inv_" + mNextId++, new Participant("p_" + inviter.getPlayerId(), inviter));
        mInvitations.put(invitation.getInvitationId(), invitation);
        final OnInvitationReceivedListener listener = mListener;
        if (listener != null && mListenerClient.isConnected()) {
            PendingResult.deliver(() -> listener.onInvitationReceived(invitation));
        }
        return invitation;
    }

    /** The invitation, now accepted, or null if there is none with this id. */
    public synchronized Invitation accept(String invitationId) {
        return mInvitations.remove(invitationId);
    }
}
