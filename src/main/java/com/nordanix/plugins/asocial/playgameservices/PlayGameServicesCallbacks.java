package com.nordanix.plugins.asocial.playgameservices;

import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.realtime.Room;

import java.util.List;

/**
 * What Play Games reports back to the game. The host (Unity, through a proxy of this interface)
 * hands one in to PlayGameServicesGlu. The cloud callbacks keep the shape of the old cloud save
 * listener: status, state key, data; the code passes 0 for both numbers.
 */
public interface PlayGameServicesCallbacks {
    void onConnectedToPGS();

    void onConnectionFailedToPGS();

    void onInvitationReceived(Invitation invitation);

    void onInvitationReceived(String invitationId);

    void onConnectedToRoom();

    void onDisconnectedFromRoom();

    void onJoinedRoom();

    void onLeftRoom();

    void onRoomConnecting();

    void onRoomConnected();

    void onRoomCreated(String creatorId);

    void onRoomAutoMatching(Room room);

    void onP2PConnected(String participantId);

    void onP2PDisconnected(String participantId);

    void onPeerDeclined(List<String> participantIds);

    void onPeerInvitedToRoom(List<String> participantIds);

    void onPeerJoined(List<String> participantIds);

    void onPeerLeft(List<String> participantIds);

    void onPeersConnected(List<String> participantIds);

    void onPeersDisconnected(List<String> participantIds);

    /**
     * A message arrived; its data is in the spool file at this path.
     */
    void onReceivedMessage(String spoolFilePath);

    void onUserCancelledAcceptingInvites(int resultCode);

    void onUserCancelledInvitingFriends(int resultCode);

    void onAchievementsRetrievalComplete();

    void onLeaderboardScoresRetrievalComplete(String leaderboardResName, int timeSpan);

    void onLeaderboardScoresRetrievalFailed(int statusCode);

    void onNewGiftsReceived();

    void onNewWishesReceived();

    void onGiftAccepted(byte[] data, String senderDisplayName);

    void onWishAccepted(byte[] data, String senderDisplayName);

    void onPeopleLoaded(String status);

    void onQuestAccepted();

    void onQuestCompleted(String name, String questId, String milestoneId, String rewardData);

    void onQuestEndingSoon(String formattedEndTime);

    void onQuestsLoaded(int count);

    void onQuestRewardClaimed();

    void onQuestRewardPreviouslyClaimed();

    void onCloudLoadSuccess(int statusCode, int stateKey, byte[] data);

    void onCloudSaveData(int statusCode, int stateKey, String description);

    void onCloudLoadNetworkError(int statusCode, int stateKey, byte[] data);

    void onCloudPushSuccess(int statusCode, int stateKey, byte[] data);

    void onCloudConflict(int stateKey, String resolvedVersion, String localDescription, String serverDescription);

    void onCloudLoadSuccessPostConflictResolution(int statusCode, int stateKey, byte[] data);
}
