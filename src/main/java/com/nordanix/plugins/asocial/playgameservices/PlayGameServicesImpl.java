package com.nordanix.plugins.asocial.playgameservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.Achievement;
import com.nordanix.plugins.asocial.SaveManager;
import com.nordanix.plugins.asocial.SaveMetadata;
import com.nordanix.plugins.asocial.basegameutils.BaseGameImpl;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestBuffer;
import com.google.android.gms.games.quest.QuestEntity;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * One instance serves as the room update listener, the room status listener, the real-time message
 * listener and the quest update listener. Every RoomConfig built below passes this instance in
 * each listener slot, so all room events come back to the overrides in this class.
 */
public class PlayGameServicesImpl extends BaseGameImpl implements
        RealTimeMessageReceivedListener, RoomStatusUpdateListener,
        RoomUpdateListener, QuestUpdateListener,
        PlusClient.OnPeopleLoadedListener {

    /**
     * Static and shared by every instance, and set only through
     * setPlatformEnvironmentAndCallbacks. Both fields are dereferenced without null checks in
     * lifecycle methods, callbacks and getters, so they must be set before Init and before any
     * Play Games callback can arrive.
     */
    protected static ASocialPlatformEnvironment mPlatformEnvironment = null;
    protected static PlayGameServicesCallbacks mCallbacksHandler = null;

    /**
     * Guards Init. The first Init call stores its instance here, and every later Init call, on
     * this or any other instance, skips all setup, including creating the save manager and
     * collections.
     */
    private static PlayGameServicesImpl instance = null;
    /**
     * Shared spinner created in Init. MPInvite, OpenMPInvitesOverlay, CreateMatch and LeaveMatch
     * show it on the UI thread when bShowProgressDialog is set. Room callbacks and cancelled or
     * failed picker results dismiss it, so each of those paths needs Init to have created it
     * first.
     */
    private static ProgressDialog progressDialog = null;

    /**
     * Private and static; only showSingleQuest assigns it, and it only sets it to true. The
     * single-quest screen therefore opens at most once per process through that method.
     */
    private static boolean mQuestIntent = false;

    /**
     * Chosen in Init from the Play services version. onPause, onResume, loadFromCloud, saveToCloud
     * and resolveConflict all go through it, so each needs Init to have run first.
     */
    private ResumableSaveManager mSaveManager;
    /**
     * Description and bytes of the most recent cloud data. The save manager callbacks set them on
     * load and on conflict resolution; getDescriptor and GetcloudSave read them.
     */
    private String mCloudDataDescriptor;
    private byte[] mCloudDataRaw;
    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    /**
     * Match state machine. NOT_PLAYING is the start state and is restored by onLeftRoom and
     * onDisconnectedFromRoom. PLAYING is set only when onRoomConnected reports success, and
     * LEAVING lasts from LeaveMatch until onLeftRoom. SendMessage sends only in PLAYING, and
     * LeaveMatch acts only in PLAYING.
     */
    static final int STATE_NOT_PLAYING = 0;
    static final int STATE_PLAYING = 1;
    static final int STATE_LEAVING = 2;
    int mState = STATE_NOT_PLAYING;

    /**
     * Gifts seen in the inbox, keyed by request ID. The live request listener and
     * mLoadRequestsCallback add to it, and acceptPendingRequest removes an entry once the server
     * confirms acceptance.
     */
    HashMap<String, GameRequest> mGiftsFromInbox = new HashMap<String, GameRequest>();
    /**
     * Requests the user has accepted, from the sign-in hand-off or the inbox screen, that wait for
     * acceptPendingRequest to confirm them with the server. It stays null until
     * updatePendingAcceptedRequest receives a non-null list, so its getters and the
     * acceptPendingRequest callback depend on that having happened.
     */
    HashMap<String, GameRequest> mPendingAcceptedRequest = null;
    /**
     * Wishes seen in the inbox, keyed by request ID and kept in step with the gifts map by the
     * same listener, load callback and accept path.
     */
    HashMap<String, GameRequest> mWishesFromInbox = new HashMap<String, GameRequest>();

    /**
     * Last quest passed to onQuestCompleted, including quests replayed by
     * mRewardUnclaimedQuestCallback.
     */
    private Quest mQuest;
    /**
     * Number of quests in the last successful load made by loadAndListQuests; reported through
     * onQuestsLoaded.
     */
    private int mQuestCount = 0;

    // formatted end time of the first accepted quest
    private String mTimeLeft = "";

    @Override
    public void onConnectedToRoom(Room room) {
        mLog.debug("PlayGameServicesImpl.onConnectedToRoom(" + room + ")");
        // Pure forwarding. The room fields are not touched here; they are filled in
        // onRoomConnected.
        mCallbacksHandler.onConnectedToRoom();
    }

    @Override
    protected void onDestroy() {
        mLog.debug("PlayGameServicesImpl.onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDisconnectedFromRoom(Room room) {
        mLog.debug("PlayGameServicesImpl.onDisconnectedToRoom()");
        // Match state is cleared before the handler is told, so SendMessage and LeaveMatch stop
        // acting on the lost room even if the handler calls back into this class.
        mState = STATE_NOT_PLAYING;
        mCurrentRoom = null;
        mCallbacksHandler.onDisconnectedFromRoom();
    }

    public static void setPlatformEnvironmentAndCallbacks(
            ASocialPlatformEnvironment platformEnvironment,
            PlayGameServicesCallbacks callbacksHandler) {
        // Both handles are static, so the last call wins for every instance of this class.
        mPlatformEnvironment = platformEnvironment;
        mCallbacksHandler = callbacksHandler;
    }

    @Override
    public void onInvitationReceived(Invitation invitation) {
        mLog.debug("PlayGameServicesImpl.onInvitationReceived(" + invitation
                + ")");
        // The Invitation object is forwarded as is. onSignInSucceeded, by contrast, forwards only
        // the invitation ID through the same handler method name.
        mCallbacksHandler.onInvitationReceived(invitation);
    }

    @Override
    public void onInvitationRemoved(String invitationId) {
    }

    @Override
    public void onInvitedToRoom(String invitationId) {
        mLog.debug("PlayGameServicesImpl.onInvitedToRoom(). Accepting (via notification) invite to match "
                + invitationId);
        // The invitation is accepted at once, without asking the user. Dismissing the spinner
        // first needs progressDialog to exist, which Init guarantees.
        progressDialog.dismiss();
        // Same join configuration as handleChooseMatchResult: this instance listens for messages
        // and room status, and socket communication is off. The join result arrives in
        // onJoinedRoom and then onRoomConnected.
        RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this);
        roomConfigBuilder.setInvitationIdToAccept(invitationId)
                .setMessageReceivedListener(this)
                .setRoomStatusUpdateListener(this)
                .setSocketCommunicationEnabled(false);
        RoomConfig roomConfig = roomConfigBuilder.build();
        Games.RealTimeMultiplayer.join(mHelper.getApiClient(), roomConfig);
    }

    @Override
    public void onJoinedRoom(int statusCode, Room room) {
        mLog.debug("PlayGameServicesImpl.onJoinedRoom(" + statusCode + ", "
                + room + ")");
        // Only a failed join closes the spinner here. On success it stays up until
        // onRoomConnected, which dismisses it whatever the status.
        if (statusCode != GamesStatusCodes.STATUS_OK) {
            progressDialog.dismiss();
        }
        mCallbacksHandler.onJoinedRoom();

    }

    @Override
    public void onLeftRoom(int statusCode, String roomId) {
        mLog.debug("PlayGameServicesImpl.onRealTimeMatchLeft(" + statusCode
                + ", " + roomId + ")");
        // Ends the LEAVING state set by LeaveMatch. mRoomId was already cleared there, so clearing
        // the room object here completes the reset.
        mState = STATE_NOT_PLAYING;
        mCurrentRoom = null;
        // Dismissed whatever the status code, since leaving the room ends the wait that LeaveMatch
        // may have started.
        progressDialog.dismiss();
        mCallbacksHandler.onLeftRoom();
    }

    @Override
    public void onP2PConnected(String participantId) {
        mLog.debug("PlayGameServicesImpl.onP2PDisconnected(" + participantId
                + ")");
        mCallbacksHandler.onP2PConnected(participantId);
    }

    @Override
    public void onP2PDisconnected(String participantId) {
        mLog.debug("PlayGameServicesImpl.onP2PDisconnected(" + participantId
                + ")");
        mCallbacksHandler.onP2PDisconnected(participantId);
    }

    protected void onPause() {
        mLog.debug("PlayGameServicesImpl.OnPauses()");
        // Forwards pause to the save manager. This override does not call the base class onPause,
        // unlike onResume, which calls super first.
        mSaveManager.pause();
    }

    @Override
    public void onPeerDeclined(Room room, List<String> participantIds) {
        mLog.debug("PlayGameServicesImpl.onPeerDeclined(" + room
                + ", " + participantIds + ")");
        mCallbacksHandler.onPeerDeclined(participantIds);
    }

    @Override
    public void onPeerInvitedToRoom(Room room, List<String> participantIds) {
        mLog.debug("PlayGameServicesImpl.onPeerInvitedToRoom(" + room
                + ", " + participantIds + ")");
        mCallbacksHandler.onPeerInvitedToRoom(participantIds);
    }

    @Override
    public void onPeerJoined(Room room, List<String> participantIds) {
        mLog.debug("PlayGameServicesImpl.onPeerJoined(" + room + ", "
                + participantIds + ")");
        mCallbacksHandler.onPeerJoined(participantIds);
    }

    @Override
    public void onPeerLeft(Room room, List<String> participantIds) {
        mLog.debug("PlayGameServicesImpl.onPeerLeft(" + room + ", "
                + participantIds + ")");
        mCallbacksHandler.onPeerLeft(participantIds);
    }

    @Override
    public void onPeersConnected(Room room, List<String> participantIds) {
        mLog.debug("PlayGameServicesImpl.onPeersConnected(" + room
                + ", " + participantIds + ")");
        mCallbacksHandler.onPeersConnected(participantIds);
    }

    @Override
    public void onPeersDisconnected(Room room, List<String> participantIds) {
        mLog.debug("PlayGameServicesImpl.onPeersDisconnected(" + room
                + ", " + participantIds + ")");
        mCallbacksHandler.onPeersDisconnected(participantIds);
    }

    @Override
    public void onPeopleLoaded(ConnectionResult status,
            PersonBuffer personBuffer, String nextPageToken) {
    }

    @Override
    public void onQuestCompleted(Quest quest) {
        mLog.debug("You successfully completed quest " + quest.getName());
        mQuest = quest;
        try {
            // The milestone reward bytes are decoded as UTF-8 text and passed to the handler
            // together with the quest name, quest ID and milestone ID.
            String rewardData = new String(quest.getCurrentMilestone()
                    .getCompletionRewardData(), "UTF-8");
            mLog.debug("Wohoo!! You won reward : {}", rewardData);
            // The toast runs on every call, including each quest replayed from
            // mRewardUnclaimedQuestCallback, so several unclaimed quests show several toasts.
            Toast.makeText(mPlatformEnvironment.getCurrentActivity(),
                    "Quest Completed", Toast.LENGTH_LONG).show();
            mCallbacksHandler.onQuestCompleted(quest.getName(),
                    quest.getQuestId(), quest.getCurrentMilestone()
                            .getMilestoneId(), rewardData);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java runtime, so this branch is not expected to
            // run; if it did, the handler would not be called.
            e.printStackTrace();
        }
    }

    @Override
    public void onRealTimeMessageReceived(RealTimeMessage message) {
        mLog.debug("PlayGameServicesImpl.onRealTimeMessageReceived()"
                + message.getMessageData());
        // Spool names cycle through a bounded set. At 500 the name "500" is used and the counter
        // becomes 501; the next message sees 501 > 500, resets to 0 and writes "0". At most 501
        // spool files exist, and older ones are overwritten.
        if (fileCounter > 500) {
            fileCounter = 0;
        }
        // Plain concatenation: with path "/data/mp/" and counter 7 the name is "/data/mp/7.txt".
        // The path given to SetMPMessageDataPath must therefore carry its own trailing separator.
        String spoolFileName = mpMessagesDataPath + (fileCounter++)
                + fileExtension;

        // write logs I/O errors instead of throwing, so the handler is notified even if the file
        // could not be written. decompress throws a RuntimeException on data that is not gzip, and
        // then no notification happens.
        write(decompress(message.getMessageData()), spoolFileName);
        mCallbacksHandler.onReceivedMessage(spoolFileName);
    }

    @Override
    protected void onResume() {
        mLog.debug("PlayGameServicesImpl.OnResume()");
        super.onResume();
        // The base class resumes first; the save manager then resumes, so Init must have created
        // it.
        mSaveManager.resume();
    }

    @Override
    public void onRoomAutoMatching(Room room) {
        mLog.debug("PlayGameServicesImpl.onRoomAutoMatching(" + room + ")");
        mCallbacksHandler.onRoomAutoMatching(room);
    }

    @Override
    public void onRoomConnected(int statusCode, Room room) {
        mLog.debug("PlayGameServicesImpl.onRoomConnected(" + statusCode + ", "
                + room + ")");
        // Dismissed on success and failure alike, because this is the last step of room setup
        // either way.
        progressDialog.dismiss();

        // The room is stored before the status check, so GetRoomCreatorID and
        // GetParticipantsIdFromPlayerId see it even when connection failed.
        mCurrentRoom = room;

        // On failure the match state stays as it was and the handler is not told; only the debug
        // log records the status.
        if (statusCode != GamesStatusCodes.STATUS_OK) {
            mLog.debug("Error: onRoomConnected, statusCode " + statusCode);
            return;
        }

        // A success status with a null room is treated as impossible and aborts with an
        // AssertionError.
        if (room == null) {
            throw new AssertionError("room == null in onRTMConnecting.");
        }

        // get room ID, participants and my ID:
        mRoomId = room.getRoomId();
        // Variant and participants are taken from the connected room and replace the values used
        // to create it. The participant index getters read this list.
        mRoomVariant = room.getVariant();
        mParticipants = room.getParticipants();
        // Rooms identify members by participant ID, not player ID, so the current player's ID is
        // mapped to this room's participant ID. SendMessage compares against this value to skip
        // the sender.
        mMyId = room.getParticipantId(Games.Players
                .getCurrentPlayerId(mHelper.getApiClient()));
        // Spool numbering restarts at 0 for each newly connected match.
        fileCounter = 0;

        // print out the list of participants (for debug purposes)
        mLog.debug("Room ID: " + mRoomId);
        mLog.debug("Participants, count " + mParticipants.size());
        for (Participant p : mParticipants) {
            mLog.debug(" - " + p.getDisplayName() + ", id "
                    + p.getParticipantId());
        }

        mLog.debug("My ID " + mMyId);
        mLog.debug("<< MATCH READY! >>");

        // Game is ready
        mState = STATE_PLAYING;
        // The state becomes PLAYING before the handler is told, so the handler can call
        // SendMessage straight away.
        mCallbacksHandler.onRoomConnected();

    }

    @Override
    public void onRoomConnecting(Room room) {
        mLog.debug("PlayGameServicesImpl.onRoomConnecting(" + room + ")");
        mCallbacksHandler.onRoomConnecting();
    }

    @Override
    public void onRoomCreated(int statusCode, Room room) {
        mLog.debug("PlayGameServicesImpl.onRoomCreated(" + statusCode + ", "
                + room + ")");
        // The room is stored even on failure. The handler receives the creator ID, or "" when the
        // room is null.
        mCurrentRoom = room;
        if (statusCode != GamesStatusCodes.STATUS_OK) {
            progressDialog.dismiss();
        }
        // The creator ID is read from the room the callback delivered, just stored in
        // mCurrentRoom.
        mCallbacksHandler.onRoomCreated(mCurrentRoom != null ? mCurrentRoom
                .getCreatorId() : "");
    }

    public void onShowAchievementsRequested() {
        mLog.debug("PlayGameServicesImpl.onShowAchievementsRequested()");
        // Opens the achievements screen with request code ASocial.RC_UNUSED.
        mPlatformEnvironment.getCurrentActivity()
                .startActivityForResult(
                        Games.Achievements.getAchievementsIntent(mHelper
                                .getApiClient()), ASocial.RC_UNUSED);
    }

    public void onShowLeaderboardsRequested() {
        mLog.debug("PlayGameServicesImpl.onShowLeaderboardsRequested()");
        mPlatformEnvironment
                .getCurrentActivity()
                .startActivityForResult(
                        Games.Leaderboards.getAllLeaderboardsIntent(mHelper
                                .getApiClient()), ASocial.RC_UNUSED);
    }

    @Override
    public void onSignInFailed() {
        mLog.debug("PlayGameServicesImpl.onSignInFailed()");
        // Records the failure in the inherited flag before reporting the failed connection to the
        // handler.
        mHasSignInFailedAlreadyCalled = true;
        mCallbacksHandler.onConnectionFailedToPGS();
    }

    @Override
    public void onSignInSucceeded() {
        mLog.debug("PlayGameServicesImpl.onSignInSucceeded()");

        // we reset warning to false when signin
        hasDisplayedWarning = false;

        // Register listener so we are notified of gifts and wishes received
        // while we are in the game
        Games.Requests
                .registerRequestListener(getApiClient(), mRequestListener);
        // Requests the game helper collected at sign-in are copied into the pending map and then
        // cleared from the helper. updatePendingAcceptedRequest skips IDs it already holds.
        updatePendingAcceptedRequest(getGameHelper().getRequests());
        getGameHelper().clearRequests();
        // Loads gifts and wishes already in the inbox; the listener registered above covers those
        // arriving later.
        queryRequest();

        // Listen for invitations while we are in the game
        Games.Invitations.registerInvitationListener(getApiClient(), this);

        // With a pending invitation only the invitation is reported. Loading achievements,
        // registering the quest listener, loading the quest count and onConnectedToPGS are all
        // skipped in that branch.
        if (getInvitationId() != null) {
            mCallbacksHandler.onInvitationReceived(getInvitationId());
        } else {
            // Loads achievements before onConnectedToPGS fires. Their result arrives later through
            // onAchievementsLoadedCallback.
            LoadAchievements();
            Games.Quests.registerQuestUpdateListener(getApiClient(), this);
            getOpenQuestsCount();
            mCallbacksHandler.onConnectedToPGS();
        }
    }

    @Override
    protected void onStart() {
        mLog.debug("PlayGameServicesImpl.onStart()");
        super.onStart();
    }

    @Override
    protected void onStop() {
        mLog.debug("PlayGameServicesImpl.onStop()");
        // The match is left on stop. LeaveMatch only acts in STATE_PLAYING, so a room that is
        // still connecting is not left here even though mRoomId is set.
        if (mRoomId != null) {
            LeaveMatch();
        }

        super.onStop();
    }

    public void resolveConflict(boolean preferServer) {
        mLog.debug("PGSImpl resolveConflict( " + preferServer + ")");
        // true maps to SERVER and false to LOCAL. The outcome arrives in the
        // onDataConflictResolved callback built in Init.
        mSaveManager.resolveConflict(preferServer ? SaveManager.ConflictResolution.SERVER
                : SaveManager.ConflictResolution.LOCAL);
    }

    @Override
    protected String getInvitationId() {
        return mHelper.getInvitationId();
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode,
                                 Intent intent) {
        mLog.debug("PlayGameServicesImpl.onActivityResult(" + requestCode
                + ", " + responseCode + "," + intent + ")");
        // The base class sees every result first; the switch then handles the request codes this
        // class starts. Unknown codes fall through with no action.
        super.onActivityResult(requestCode, responseCode, intent);

        // Each case matches the code passed to startActivityForResult by the method that opened
        // that screen.
        switch (requestCode) {
        case ASocial.RC_SELECT_PLAYERS: // we got the result from the "select players" UI (ok, canceled, ...)
            handleSelectPlayersResult(responseCode, intent);
            break;
        case ASocial.RC_CHOOSE_MATCH: // we got the result from the "view invitations" UI (ok, canceled, ...)
            handleChooseMatchResult(responseCode, intent);
            break;
        case ASocial.RC_SHOW_INBOX: // we got the result from the "view requests" UI (ok, canceled, ...)
            // On OK with data, the requests accepted on the inbox screen join the pending map.
            // They stay there until acceptPendingRequest confirms each one with the server.
            if (responseCode == Activity.RESULT_OK && intent != null) {
                updatePendingAcceptedRequest(Games.Requests
                        .getGameRequestsFromInboxResponse(intent));
            } else
                mLog.debug("Failed to process inbox result: resultCode = "
                        + responseCode + ", data = "
                        + (intent == null ? "null" : "valid"));
            break;
        case ASocial.RC_SEND_GIFT_CODE: // we got the result from the "sending gifts" UI
            // Only a failed send is shown to the user; success and cancel pass silently and the
            // handler is not told.
            if (responseCode == GamesActivityResultCodes.RESULT_SEND_REQUEST_FAILED) {
                Toast.makeText(mPlatformEnvironment.getCurrentActivity(),
                        "FAILED TO SEND GIFT!", Toast.LENGTH_LONG).show();
            }
            break;
        case ASocial.RC_SEND_REQUEST_CODE: // we got the result from the "sending wishes" UI
            if (responseCode == GamesActivityResultCodes.RESULT_SEND_REQUEST_FAILED) {
                Toast.makeText(mPlatformEnvironment.getCurrentActivity(),
                        "FAILED TO SEND REQUEST!", Toast.LENGTH_LONG).show();
            }
            break;
        case ASocial.QUEST_STATUS: // we got the result from the quest UI
            // The intent may be null here; handleQuestStatusResult checks it before reading
            // extras.
            handleQuestStatusResult(intent);
            break;
        }
    }

    public void IncrementEventProgress(String id, int incrementAmount) {
        mLog.debug("Increment event : " + id + " by " + incrementAmount);
        // The increment is sent with no result callback, so failures are not reported.
        Games.Events.increment(mHelper.getApiClient(), id, incrementAmount);
    }

    /**
     * Reads progress from the cache filled by the last successful achievement load. An unknown ID,
     * or a cache that has not loaded yet, gives 0.
     */
    public float GetAchievementProgress(String achievementStringID) {
        float ProgressPercent = 0.0f;
        mLog.debug("PlayGameServicesImpl.GetAchievementProgress("
                + achievementStringID + ")");
        // The cache is keyed by the achievement IDs the server returned, so the argument must be
        // such an ID.
        Achievement a = mLoadedAchievements
                .get(achievementStringID);
        if (a != null) {
            mLog.debug("PlayGameServicesImpl.GetAchievementProgress() Progress ="
                    + a.getProgress());
            ProgressPercent = a.getProgress();
        } else {
            mLog.debug("PlayGameServicesImpl.GetAchievementProgress() "
                    + achievementStringID + " not found in the retrieved!!!");
        }
        return ProgressPercent;
    }

    public void acceptInviteToRoom(String invitationId) {
        mLog.debug("Accepting invitation: " + invitationId);
        // Joins with this instance as message and room status listener. Socket communication is
        // left at the builder default here, unlike the join in onInvitedToRoom.
        RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this);
        roomConfigBuilder.setInvitationIdToAccept(invitationId).setMessageReceivedListener(this)
                .setRoomStatusUpdateListener(this);
        RoomConfig roomConfig = roomConfigBuilder.build();
        Games.RealTimeMultiplayer.join(getApiClient(), roomConfig);
    }

    /**
     * Accepts one request on the server. For each ID the server reports as successfully updated
     * and present in the pending map, the callback removes it from that map and from the gifts or
     * wishes map, firing the matching new-gifts or new-wishes callback so the game refreshes its
     * lists.
     */
    public void acceptPendingRequest(final String strRequestID) {
        mLog.debug("PlayGameServicesImpl.acceptPendingRequest("
                + strRequestID + ")");
        // mPendingAcceptedRequest is read inside the result callback without a null check, so
        // updatePendingAcceptedRequest must have created it before the result arrives.
        Games.Requests.acceptRequest(mHelper.getApiClient(), strRequestID)
                .setResultCallback(
                        new ResultCallback<Requests.UpdateRequestsResult>() {
                            @Override
                            public void onResult(
                                    Requests.UpdateRequestsResult result) {
                                // A failed outcome leaves every map unchanged, so the same request
                                // can be accepted again later.
                                for (String requestId : result.getRequestIds()) {
                                    if (mPendingAcceptedRequest
                                            .containsKey(requestId)
                                            && result.getRequestOutcome(
                                                    requestId)
                                            // the operation was successful
                                            == Requests.REQUEST_UPDATE_OUTCOME_SUCCESS) {
                                        mLog.debug("PlayGameServicesImpl.acceptPendingRequest() - Removing requestId = "
                                                + requestId
                                                + " from mPendingAcceptedRequest");
                                        mPendingAcceptedRequest
                                                .remove(requestId);
                                        // The removal notifies the handler even though the gift is
                                        // gone, so the game can rebuild its list from
                                        // getNewGiftRequestIds.
                                        if (mGiftsFromInbox
                                                .containsKey(requestId)) {
                                            mLog.debug("PlayGameServicesImpl.acceptPendingRequest() - Removing requestId = "
                                                    + requestId
                                                    + " from mGiftsFromInbox");
                                            mGiftsFromInbox.remove(requestId);
                                            mCallbacksHandler
                                                    .onNewGiftsReceived();
                                        }
                                        if (mWishesFromInbox
                                                .containsKey(requestId)) {
                                            mLog.debug("PlayGameServicesImpl.acceptPendingRequest() - Removing requestId = "
                                                    + requestId
                                                    + " from mWishesFromInbox");
                                            mWishesFromInbox.remove(requestId);
                                            mCallbacksHandler
                                                    .onNewWishesReceived();
                                        }

                                    }
                                }
                            }
                        });
    }

    // Convert byteArray to stringArray
    public String[] byteArrayToStringArray(byte[] sourceProperties) {
        // A null payload gives an empty array, but a payload that fails to decode gives null, so
        // callers must handle both results.
        if (sourceProperties == null) {
            mLog.error("PlayGameServicesImpl.byteArrayToStringArray()- payload byteArray is null!!!");
            return new String[] {};
        }
        String[] propertiesStr = null;
        try {
            ByteArrayInputStream baip = new ByteArrayInputStream(
                    sourceProperties);
            // Only the String[] class descriptor may be resolved; any other class in the stream
            // makes readObject throw InvalidClassException, caught below. The elements of a
            // serialized String[] are stored as string records rather than class descriptors, so a
            // genuine String[] payload passes with only its array descriptor checked.
            ObjectInputStream ois = new ObjectInputStream(baip) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    // payloads come from other players, only a string array is accepted
                    if (!String[].class.getName().equals(desc.getName())) {
                        throw new InvalidClassException(desc.getName(),
                                "Unexpected payload class");
                    }
                    return super.resolveClass(desc);
                }
            };
            // Counterpart of the ObjectOutputStream write in sendGiftingRequest. A payload written
            // there from a three-element array reads back as three strings.
            Object[] o = (Object[]) ois.readObject();
            propertiesStr = Arrays.copyOf(o, o.length, String[].class);
            ois.close();
        } catch (Exception e) {
            // Any failure, including a rejected class, is logged and leaves the result null.
            mLog.error("Error converting byte[] to string[]. Error:"
                    + e.toString());
        }
        return propertiesStr;
    }

    public byte[] compress(byte[] data) {
        // The whole input is compressed in memory; this is the format decompress and
        // onRealTimeMessageReceived expect from peers.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = null;
        try {
            gzipOutputStream = new GZIPOutputStream(out);
            gzipOutputStream.write(data);
            // close comes before toByteArray because closing finishes the gzip stream and writes
            // its trailer; reading the buffer earlier would give truncated data.
            gzipOutputStream.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        byte[] compressed = out.toByteArray();

        // Ratio is original over compressed size: 1000 bytes compressed to 250 logs 4.0. Small
        // payloads can grow, because gzip adds a fixed header and trailer.
        mLog.debug("Original size " + data.length + " Compressed size "
                + compressed.length
                + "Compression ratio " + 1.0f * data.length / compressed.length);
        return compressed;
    }

    public byte[] decompress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The whole payload is inflated into memory. An IOException, such as from data that is
            // not gzip, is rethrown as a RuntimeException.
            GZIPInputStream gzIn = new GZIPInputStream(
                    new ByteArrayInputStream(data));
            IOUtils.copy(gzIn, out);
            gzIn.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    public String getDescriptor() {
        mLog.debug("PlayGameServicesImpl.getDescriptor()");
        // Null until a load or a conflict resolution has delivered metadata.
        return mCloudDataDescriptor;
    }

    public void loadFromCloud() {
        mLog.debug("PlayGameServicesImpl.loadFromCloud()");
        // The result arrives through the save manager callbacks built in Init: onDataLoaded on
        // success, onDataLoadFailed otherwise.
        mSaveManager.load();
    }

    /**
     * Maps each resolved leaderboard ID back to the string resource name the game asked for, so
     * results can be reported under the game's own name.
     */
    private HashMap<String, String> mRequestedLeaderboardIDs;
    /**
     * Latest scores per leaderboard ID; each successful load replaces the list for that
     * leaderboard.
     */
    private HashMap<String, ArrayList<RetrievedLeaderboard>> mLeaderBoardsMap;

    public void LoadTopScores(String stringID, int maxResults, int timeSpan, int collectionKind) {
        mLog.debug("PlayGameServicesImpl.LoadTopScores(" + stringID
                + ", " + maxResults + ", " + timeSpan + ", " + collectionKind + ")");

        // Get Array resource ID from string ID
        mRequestedLeaderboardIDs.put(GetResourceIDFromStringID(stringID),
                stringID);
        // The resource name is resolved to the leaderboard ID through GetResourceIDFromStringID.
        // If the resource is missing the ID is "", and that "" is still mapped to the name above.
        String id = GetResourceIDFromStringID(stringID);
        // Scores are force-reloaded from the server. The result arrives in
        // onLeaderboardScoresLoadedCallBack, which fills mLeaderBoardsMap.
        Games.Leaderboards.loadTopScores(mHelper.getApiClient(), id, maxResults, timeSpan, collectionKind, true).setResultCallback(this.onLeaderboardScoresLoadedCallBack);
    }

    public void PlayerCenteredScores(String stringID, int maxResults, int timeSpan, int collectionKind) {
        mLog.debug("PlayGameServicesImpl.LoadTopScores(" + stringID
                + ", " + maxResults + ", " + timeSpan + ", " + collectionKind + ")");

        // Get Array resource ID from string ID
        mRequestedLeaderboardIDs.put(GetResourceIDFromStringID(stringID),
                stringID);
        String id = GetResourceIDFromStringID(stringID);
        // Same flow as LoadTopScores, but asks for the window of scores around the current player;
        // both share one callback and one map entry per leaderboard.
        Games.Leaderboards.loadPlayerCenteredScores(mHelper.getApiClient(), id, maxResults, timeSpan, collectionKind, true).setResultCallback(this.onLeaderboardScoresLoadedCallBack);
    }


    ResultCallback<Leaderboards.LoadScoresResult> onLeaderboardScoresLoadedCallBack = new ResultCallback<Leaderboards.LoadScoresResult>() {
        @Override
        public void onResult(Leaderboards.LoadScoresResult loadScoresResult) {
            // A non-OK status goes to the handler as onLeaderboardScoresRetrievalFailed with the
            // raw status code.
            int statusCode = loadScoresResult.getStatus().getStatusCode();
            mLog.debug("PlayGameServicesImpl.onLeaderboardScoresLoaded("
                    + statusCode + ")");
            if (statusCode == GamesStatusCodes.STATUS_OK) {
                LeaderboardScoreBuffer lBuffer = loadScoresResult.getScores();
                Leaderboard leaderBoard = loadScoresResult.getLeaderboard();

                mLog.debug("PlayGameServicesImpl.onLeaderboardScoresLoaded() lb " + leaderBoard.getLeaderboardId());

                // An existing list is reused and cleared, so a leaderboard holds only the scores
                // of the latest load, whichever of the two load methods made it.
                ArrayList<RetrievedLeaderboard> retrievedLeaderboards = mLeaderBoardsMap.get(leaderBoard.getLeaderboardId());
                if(retrievedLeaderboards == null)
                    retrievedLeaderboards = new ArrayList<RetrievedLeaderboard>();
                // Clearing also covers the case where the list was just created, so both paths
                // start empty.
                retrievedLeaderboards.clear();

                for (int i = 0; i < lBuffer.getCount(); i++) {
                    // Each entry stores the game's name for the leaderboard, looked up in
                    // mRequestedLeaderboardIDs, together with the leaderboard and the score at
                    // that buffer position.
                    retrievedLeaderboards
                            .add(new RetrievedLeaderboard(GetResourceNameFromResourceTxt(leaderBoard.getLeaderboardId()), leaderBoard, lBuffer.get(i)));
                }
                // Stored under the server's leaderboard ID, which GetCountForRetrievedLeaderboards
                // and GetLeaderboardInfoForIndex reach by resolving the same resource name.
                mLeaderBoardsMap.put(leaderBoard.getLeaderboardId(), retrievedLeaderboards);

                ArrayList<LeaderboardVariant> lv =
                        leaderBoard.getVariants();
                // Only the first variant's time span is reported, together with the game's name
                // for the leaderboard rather than the server ID.
                LeaderboardVariant leaderBoardVariant = lv.get(0);

                mCallbacksHandler.onLeaderboardScoresRetrievalComplete(
                        GetResourceNameFromResourceTxt(leaderBoard.getLeaderboardId()),
                        leaderBoardVariant.getTimeSpan());
                lBuffer.close();
            } else
                mCallbacksHandler
                        .onLeaderboardScoresRetrievalFailed(statusCode);
        }
    };

    private boolean bShowProgressDialog = false;

    public void SetWaitDialogDisplay(boolean enable) {
        mLog.debug("PlayGameServicesImpl.SetWaitDialogDisplay(" + enable + ")");
        // The flag is read by MPInvite, OpenMPInvitesOverlay, CreateMatch and LeaveMatch when they
        // decide whether to show the spinner.
        bShowProgressDialog = enable;
    }

    public void MPInvite(int minPlayers, int maxPlayers) {
        mLog.debug("PlayGameServicesImpl.MPInvite(" + minPlayers + ", "
                + maxPlayers + ")");
        // Opens the player picker. Its result goes through onActivityResult with RC_SELECT_PLAYERS
        // to handleSelectPlayersResult, which calls CreateMatch.
        Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(mHelper.getApiClient(), minPlayers, maxPlayers);
        mPlatformEnvironment.getCurrentActivity().startActivityForResult(intent, ASocial.RC_SELECT_PLAYERS);
        // The spinner is shown through runOnUiThread because dialogs must be shown from the UI
        // thread; a cancelled or failed picker dismisses it in handleSelectPlayersResult.
        if(bShowProgressDialog) {
            mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.show();
                }
            });
        }
    }

    public void OpenMPInvitesOverlay() {
        mLog.debug("PlayGameServicesImpl.OpenMPInvitesOverlay()");
        // Opens the invitation inbox. The chosen invitation comes back through RC_CHOOSE_MATCH to
        // handleChooseMatchResult, which joins the room.
        Intent intent = Games.Invitations
                .getInvitationInboxIntent(mHelper.getApiClient());
        mPlatformEnvironment.getCurrentActivity().startActivityForResult(intent, ASocial.RC_CHOOSE_MATCH);
        if(bShowProgressDialog) {
            mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.show();
                }
            });
        }
    }

    public void CreateMatch(Bundle autoMatchCriteria,
            ArrayList<String> participants) {

        mLog.debug("PlayGameServicesImpl.CreateMatch(" + autoMatchCriteria
                + "," + participants + ") + mRoomVariant " + mRoomVariant);

        // Room creation uses this instance as every listener and the current mRoomVariant. The
        // result arrives in onRoomCreated and then onRoomConnected.
        RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
        rtmConfigBuilder.setMessageReceivedListener(this);
        rtmConfigBuilder.setRoomStatusUpdateListener(this);
        // The variant is read when the config is built, so SetRoomVariant must come before this
        // call to take effect.
        rtmConfigBuilder.setVariant(mRoomVariant);

        // A null participant list means no invitees, so only auto-match can fill the room; the
        // spinner is shown only on this path. handleSelectPlayersResult always passes a non-null
        // list, and MPInvite may already have shown the spinner.
        if (participants == null) {
            participants = new ArrayList<String>();
            if(bShowProgressDialog)
            {
                mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.show();
                    }
                });
            }
        }
        // An empty list adds no invitees.
        rtmConfigBuilder.addPlayersToInvite(participants);

        // Without criteria no auto-matched players are added, so only the invited players can
        // join.
        if (autoMatchCriteria != null) {
            rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
        }

        RoomConfig roomConfig = rtmConfigBuilder.build();
        // Creation is asynchronous; the log below only means the request was sent.
        Games.RealTimeMultiplayer.create(mHelper.getApiClient(), roomConfig);
        mLog.debug("Match created, waiting for it to be ready...");
    }

    public int GetCountForRetrievedLeaderboards(String stringID) {
        mLog.debug("PlayGameServicesImpl.GetCountForRetrievedLeaderboards(" + stringID + ")");
        // The same resource lookup as the load methods, so the same name reaches the same map
        // entry.
        String id = GetResourceIDFromStringID(stringID);
        // The map entry is read without a null check, so call this only after
        // onLeaderboardScoresRetrievalComplete has fired for this leaderboard.
        return mLeaderBoardsMap.get(id).size();
    }

    public String GetLeaderboardInfoForIndex(String stringID, int index) {
        mLog.debug("PlayGameServicesImpl.GetLeaderboardInfoForIndex( leaderboardid"
                + stringID + ", " + index + ")");

        String leaderBoardStr = "";
        String id = GetResourceIDFromStringID(stringID);
        // An unknown leaderboard, or one not loaded yet, leaves the result as "".
        ArrayList<RetrievedLeaderboard> lbs = this.mLeaderBoardsMap.get(id);

        if (lbs != null) {
            // The seven fields are joined with "|" in a fixed order: leaderboard ID, display name,
            // sort order, score, rank, player name, player ID, for example
            // "lb1|Weekly|1|4200|3|Player One|p42". An index outside 0 to count-1 throws
            // IndexOutOfBoundsException.
            RetrievedLeaderboard lb = lbs.get(index);
            leaderBoardStr += lb.mLeaderboardID + "|";
            leaderBoardStr += lb.mLeaderboardDisplayName + "|";
            leaderBoardStr += lb.mLeaderboardSortOrder + "|";
            leaderBoardStr += lb.mLeaderboardScore + "|";
            leaderBoardStr += lb.mLeaderboardRank + "|";
            leaderBoardStr += lb.mPlayerDisplayName + "|";
            leaderBoardStr += lb.mPlayerID;
        }
        return leaderBoardStr;
    }

    public int GetParticipantsCount() {
        mLog.debug("PlayGameServicesImpl.GetParticipantsCount()");
        // The participant getters read the list filled by onRoomConnected; before a successful
        // connection it is null. Valid indexes run from 0 to this count minus 1.
        return mParticipants.size();
    }

    public String GetParticipantID() {
        mLog.debug("PlayGameServicesImpl.GetParticipantID() my participantID = "
                + mMyId);
        // Set in onRoomConnected from the current player's ID; null before the first successful
        // connection.
        return mMyId;
    }

    public String GetParticipantsDisplayNameAtIndex(int index) {
        mLog.debug("PlayGameServicesImpl.GetParticipantsDisplayNameAtIndex()");
        // Same list and indexes as GetParticipantsCount.
        return mParticipants.get(index).getDisplayName();
    }

    public String GetParticipantsIdAtIndex(int index) {
        mLog.debug("PlayGameServicesImpl.GetParticipantsIdAtIndex()");
        return mParticipants.get(index).getParticipantId();
    }

    public String GetParticipantsHiResUriAtIndex(int index) {
        mLog.debug("PlayGameServicesImpl.GetParticipantsHiResUriAtIndex()");
        String HiResURI = "";
        // A missing image URI gives "" instead of null; the icon getter below does the same.
        if (mParticipants.get(index).getHiResImageUri() != null)
            HiResURI = mParticipants.get(index).getHiResImageUri().toString();
        return HiResURI;
    }

    public int GetParticipantsStatusAtIndex(int index) {
        mLog.debug("PlayGameServicesImpl.GetParticipantsStatusAtIndex()");
        return mParticipants.get(index).getStatus();
    }

    public String GetParticipantsIconImageUriAtIndex(int index) {
        mLog.debug("PlayGameServicesImpl.GetParticipantsIconImageUriAtIndex()");
        String IconImageURI = "";
        if (mParticipants.get(index).getIconImageUri() != null)
            IconImageURI = mParticipants.get(index).getIconImageUri()
                    .toString();
        return IconImageURI;
    }

    public boolean GetParticipantsHasPlacingAtIndex(int index) {
        // Legacy accessors: each logs an error and returns a fixed value whatever the index.
        mLog.error("PlayGameServicesImpl.GetParticipantsHasPlacingAtIndex() Legacy!!!");
        // Legacy
        return false;
    }

    public int GetParticipantsPlacingAtIndex(int index) {
        mLog.error("PlayGameServicesImpl.GetParticipantsPlacingAtIndex() Legacy!!!");
        // Legacy
        return -1;
    }

    public boolean GetParticipantsHasResultAtIndex(int index) {
        mLog.error("PlayGameServicesImpl.GetParticipantsHasResultAtIndex() Legacy!!!");
        // Legacy
        return false;
    }

    public int GetParticipantsResultTypeAtIndex(int index) {
        mLog.error("PlayGameServicesImpl.GetParticipantsResultTypeAtIndex() Legacy!!!");
        // Legacy
        return -1;
    }

    public String GetParticipantsIdFromPlayerId(String playerId) {
        mLog.debug("PlayGameServicesImpl.GetParticipantsIdFromPlayerId()");
        String id = "";
        // "" when no room is stored; mCurrentRoom is set by onRoomCreated and onRoomConnected and
        // cleared on leave or disconnect.
        if (mCurrentRoom == null) {
            mLog.error("PlayGameServicesImpl.GetParticipantsIdFromPlayerId(), mCurrentRoom is NULL!");
        } else {
            id = mCurrentRoom.getParticipantId(playerId);
        }
        return id;
    }

    public String GetResourceNameFromResourceTxt(String stringID) {
        mLog.debug("PlayGameServicesImpl.GetResourceNameFromResourceTxt("
                + stringID + ")");
        // Reverse lookup filled by LoadTopScores and PlayerCenteredScores; gives null for
        // leaderboard IDs never requested through them.
        return mRequestedLeaderboardIDs.get(stringID);
    }

    public String GetResourceIDFromStringID(String stringID) {
        mLog.debug("PlayGameServicesImpl.GetResourceIDFromStringID("
                + stringID + ")");
        // Looks up a string resource by name in the app's package; getIdentifier returns 0 when no
        // resource has that name.
        int resourceID = mPlatformEnvironment.getCurrentActivity()
                .getResources()
                .getIdentifier(
                        stringID,
                        "string",
                        mPlatformEnvironment.getCurrentActivity()
                                .getPackageName());
        String resourceIDStr = "";
        // A missing resource gives "" rather than throwing, so callers go on with an empty ID.
        if (resourceID == 0) {
            mLog.error("Unable to find resourceID for stringID = " + stringID
                    + " Will not be updating this achievement at this point.");
        } else {
            mLog.debug("Found ResourceID:" + resourceID);
            // The resource's text is the ID passed to the Play Games APIs, for example the string
            // resource named "leaderboard_weekly" yields the leaderboard ID stored in it.
            resourceIDStr = mPlatformEnvironment.getCurrentActivity()
                    .getApplicationContext().getString(resourceID);
            mLog.debug("ResourceIDStr:" + resourceIDStr);
        }
        return resourceIDStr;
    }

    /**
     * Achievement updates waiting for achievements to be loaded; processPendingAchievementUpdates
     * drains them in arrival order.
     */
    private Queue<AchievementPendingUpdate> mAchievementPendingUpdate = new LinkedList<AchievementPendingUpdate>();

    /**
     * Becomes true after the first successful load and stays true, so later updates are applied at
     * once instead of triggering a new load.
     */
    private boolean mAchievementsLoaded;
    /**
     * One permit means at most one load is in flight. LoadAchievements takes it with tryAcquire,
     * and the load callback returns it in its finally block.
     */
    private Semaphore mLoadAchievementsSemaphore;
    /**
     * Replaced as a whole on each successful load, not merged, so achievements missing from a new
     * load disappear from the cache.
     */
    private Map<String, Achievement> mLoadedAchievements = new HashMap<String, Achievement>();

    /**
     * Result of Games.Achievements.load. A success replaces the cache, tells the handler and
     * applies queued updates; a failure only logs, leaving the old cache, flag and queue as they
     * were.
     */
    ResultCallback<Achievements.LoadAchievementsResult> onAchievementsLoadedCallback = new ResultCallback<Achievements.LoadAchievementsResult>() {
        public void onResult(Achievements.LoadAchievementsResult result) {
            try {
                int statusCode = result.getStatus().getStatusCode();
                if (statusCode == GamesStatusCodes.STATUS_OK) {
                    AchievementBuffer aBuffer = result.getAchievements();
                    mLog.debug("PlayGameServicesImpl.onAchievementsLoadedCallback() Success!!!");
                    // A new map is built before the cache is swapped, so readers see either the
                    // complete old map or the complete new one.
                    Map<String, Achievement> newAchievements = new HashMap<String, Achievement>();
                    for (int i = 0; i < aBuffer.getCount(); i++) {
                        // Each achievement is wrapped with the API client, so later progress
                        // updates go through that wrapper.
                        newAchievements.put(aBuffer.get(i).getAchievementId(),
                                new PlayGameServicesAchievement(mHelper
                                        .getApiClient(), aBuffer.get(i)));
                    }
                    aBuffer.close();

                    // The flag and map are set before the handler is told and the queue drained,
                    // so both see the new cache.
                    mAchievementsLoaded = true;
                    mLoadedAchievements = newAchievements;

                    mCallbacksHandler.onAchievementsRetrievalComplete();

                    // Updates queued while the load was running are applied now, in arrival order.
                    processPendingAchievementUpdates();
                } else {
                    // On error, queued updates stay queued until a later successful load.
                    mLog.debug("PlayGameServicesImpl.onAchievementsLoadedCallback() Error while trying to LoadAchievements : ErrorCode = "
                            + statusCode);
                }
            } finally {
                // Released in finally so a failed load, or a throw from the handler or from the
                // queued updates, does not block every later load.
                mLoadAchievementsSemaphore.release();
            }
        }
    };
    /**
     * Set by onRoomCreated and onRoomConnected and cleared by onLeftRoom and
     * onDisconnectedFromRoom.
     */
    private Room mCurrentRoom = null;
    /**
     * Created in Init; filled by onPeopleLoadedCallback and read by the friends getters by index.
     */
    private ArrayList<Person> mFriendsList = null;
    /**
     * Guards GetPeoplePlayingApp against overlapping loads; the load callback resets it.
     */
    private boolean isPeopleRetrievalStarted = false;
    /**
     * The buffer the mFriendsList entries came from; it stays open until ClosePersonBuffer.
     */
    private PersonBuffer mPersonBuffer;

    /**
     * Registered at sign-in and called for requests that arrive while the game runs. New gifts and
     * wishes are added to their maps and announced through the handler once per request ID.
     */
    private final OnRequestReceivedListener mRequestListener = new OnRequestReceivedListener() {

        @Override
        public void onRequestReceived(GameRequest request) {

            mLog.debug("PlayGameServicesImpl.onRequestReceived()");

            // Requests the current player sent are ignored, so they never enter the gift or wish
            // maps.
            if (request.getSender().getPlayerId()
                    .equals(Games.Players.getCurrentPlayer(mHelper.getApiClient()).getPlayerId())) {
                mLog.debug("PlayGameServicesImpl.onRequestReceived() - Will not be processing requests as senderId = myId!!!");
                return;
            }

            // Only gifts and wishes are tracked; any other request type is ignored.
            if (request.getType() == GameRequest.TYPE_GIFT) {
                // An already known request ID neither replaces the stored request nor fires the
                // callback again.
                if (!mGiftsFromInbox.containsKey(request.getRequestId())) {
                    mLog.debug("PlayGameServicesImpl.onRequestReceived(): New Gift received!!!");
                    mGiftsFromInbox.put(request.getRequestId(), request);
                    mCallbacksHandler.onNewGiftsReceived();
                }
            } else if (request.getType() == GameRequest.TYPE_WISH) {
                if (!mWishesFromInbox.containsKey(request.getRequestId())) {
                    mLog.debug("PlayGameServicesImpl.onRequestReceived(): New Wish received!!!");
                    mWishesFromInbox.put(request.getRequestId(), request);
                    mCallbacksHandler.onNewWishesReceived();
                }
            }

        }

        @Override
        public void onRequestRemoved(String requestId) {
            // A removal is only logged; the gift and wish maps keep the entry.
            mLog.debug("PlayGameServicesImpl.onRequestRemoved()");
        }
    };

    /**
     * Default variant for CreateMatch until SetRoomVariant or a successful onRoomConnected changes
     * it.
     */
    private int mRoomVariant = 7005;
    String mRoomId = null;
    ArrayList<Participant> mParticipants = null;
    /**
     * Current player's participant ID in the connected room; SendMessage uses it to skip the
     * sender.
     */
    String mMyId = null;
    /**
     * Public flag reset to false on each successful sign-in.
     */
    public boolean hasDisplayedWarning = false;

    /**
     * Prefix for spool files; set by SetMPMessageDataPath and concatenated directly with the
     * counter and extension.
     */
    private String mpMessagesDataPath = "";
    /**
     * Created in Init and polled by GetReceivedMessage.
     */
    private Queue<byte[]> receivedMessages;
    private ArrayList<byte[]> backUpMessages;
    /**
     * Next spool file number; reset by onRoomConnected and wrapped after 500 by
     * onRealTimeMessageReceived.
     */
    private int fileCounter = 0;
    private String fileExtension = ".txt";
    /**
     * Cover images from the last save conflict, as PNG bytes. Both stay empty until the first
     * conflict, and getLocalCoverImage and getServerCoverImage return them.
     */
    private byte[] mLocalCoverImage = new byte[] {};
    private byte[] mServerCoverImage = new byte[] {};

    public void Init(int gameSupportedInput) {
        mLog.debug("PlayGameServicesImpl.onCreate()");
        // Only the first Init call does any setup; a second call leaves the save manager and
        // collections created by the first.
        if (instance == null) {
            // Keep the screen on while the game is running
            mPlatformEnvironment.getCurrentActivity().getWindow()
                    .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The spinner is tied to the activity current at Init time.
            progressDialog = new ProgressDialog(
                    mPlatformEnvironment.getCurrentActivity());
            progressDialog.setMessage("Please Wait...");
            // Not cancelable, so only the code paths listed on progressDialog can close it.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            instance = this;
            receivedMessages = new LinkedList<byte[]>();
            backUpMessages = new ArrayList<byte[]>();
            mFriendsList = new ArrayList<Person>();
            mRequestedLeaderboardIDs = new HashMap<String, String>();
            mLeaderBoardsMap = new HashMap<String, ArrayList<RetrievedLeaderboard>>();
            // Created before any achievement load can start, because LoadAchievements and the load
            // callback use it without null checks.
            mLoadAchievementsSemaphore = new Semaphore(1);
            // The base class is set up only after the shared collections exist, so anything it
            // starts finds them ready.
            super.onCreate(gameSupportedInput,
                    mPlatformEnvironment.getCurrentActivity(),
                    ASocial.DEBUG);

            // Routes save manager results to the handler. The two int arguments are always 0 in
            // these calls, and the raw data is stored for GetcloudSave and getDescriptor where the
            // callback delivers it.
            SaveManager.Callbacks cbs = new SaveManager.Callbacks() {

                @Override
                public void onDataLoaded(byte[] data, SaveMetadata metadata) {
                    // The data is stored either way; the static migration flag only chooses
                    // whether the handler gets the description alone or the raw bytes.
                    mCloudDataDescriptor = metadata.getDescription();
                    mCloudDataRaw = data;
                    if (SnapshotSaveManager.migrateCloudSave) {
                        mCallbacksHandler.onCloudSaveData(
                                0, 0, metadata
                                        .getDescription());
                    } else {
                        mCallbacksHandler.onCloudLoadSuccess(
                                0, 0, data);
                    }
                }

                @Override
                public void onDataLoadFailed(Throwable throwable) {
                    mLog.warn("Failed to load data", throwable);
                    // Any load failure is reported as a network error, whatever the throwable.
                    mCallbacksHandler.onCloudLoadNetworkError(
                            0, 0, null);
                }

                @Override
                public void onDataSaved() {
                    mCallbacksHandler.onCloudPushSuccess(
                            0, 0, null);
                }

                @Override
                public void onDataSaveFailed(Throwable throwable) {
                    // Save failures are only logged; the handler gets no callback for them.
                    mLog.error("DataSaveFailed ", throwable);
                }

                @Override
                public void onDataConflict(SaveMetadata local, SaveMetadata server) {
                    // Both cover images are turned into PNG bytes for the game to show. The
                    // handler then gets both descriptions and settles the conflict through
                    // resolveConflict.
                    mLocalCoverImage = getByteArrayFromBitmap(local.getImage());
                    mServerCoverImage = getByteArrayFromBitmap(server.getImage());
                    mCallbacksHandler.onCloudConflict(0, null,
                            local.getDescription(), server.getDescription());

                }

                @Override
                public void onDataConflictResolved(SaveManager.ConflictResolution resolution, byte[] data, SaveMetadata metadata) {
                    // The resolved data and description are stored for either resolution.
                    mCloudDataDescriptor = metadata.getDescription();
                    mCloudDataRaw = data;
                    // Only a SERVER resolution sends the data on to the handler; with LOCAL the
                    // handler hears nothing here.
                    if (resolution == SaveManager.ConflictResolution.SERVER) {

                        mCallbacksHandler.onCloudLoadSuccessPostConflictResolution(0, 0,
                                data);
                    }

                }

            };

            // Used if the Play services package is not found. This default is above the threshold
            // below, so a failed lookup selects SnapshotSaveManager.
            int version = 5077000;
            try {
                version = mPlatformEnvironment.getCurrentActivity().getPackageManager()
                        .getPackageInfo("com.google.android.gms", 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                mLog.warn("Failed to get GPGS version", e);
            }
            // Versions from 5000000 upward use SnapshotSaveManager; lower versions use
            // CloudSaveManager. Both get the same callbacks.
            if (version >= 5000000) {
                mSaveManager = new SnapshotSaveManager(getApiClient(), cbs);
            } else {
                mSaveManager = new CloudSaveManager(getApiClient(), cbs);
            }
        }
    }

    /**
     * Shares an invitation to install the app via the Google+ Android app.
     */
    public void InviteToInstallApp(String message, String callToActionUrl,
            String contentUrl) {
        // Builds a share intent with an INSTALL_APP call-to-action pointing at callToActionUrl and
        // contentUrl as the shared content; it is launched with request code 0.
        PlusShare.Builder builder = new PlusShare.Builder(
                mPlatformEnvironment.getCurrentActivity());
        builder.addCallToAction("INSTALL_APP", Uri.parse(callToActionUrl),
                callToActionUrl);
        builder.setContentUrl(Uri.parse(contentUrl));
        builder.setText(message);
        mPlatformEnvironment.getCurrentActivity().startActivityForResult(
                builder.getIntent(), 0);
    }

    /**
     * Shares a post via the Google+ Android app.
     */
    public void ShareAPost(String postMessage, String deepLinkID) {
        // The deep link ID is parsed as the content URL of a plain-text share, launched with
        // request code 0.
        Intent shareIntent = new PlusShare.Builder(
                mPlatformEnvironment.getCurrentActivity()).setType("text/plain")
                .setText(postMessage).setContentUrl(Uri.parse(deepLinkID))
                .getIntent();
        mPlatformEnvironment.getCurrentActivity().startActivityForResult(
                shareIntent, 0);
    }

    /**
     * Get People Playing this app
     */
    public void GetPeoplePlayingApp() {
        // Runs only when the client is connected and no load is in flight; otherwise the call does
        // nothing.
        if (mHelper.getApiClient().isConnected() && !isPeopleRetrievalStarted) {
            mLog.debug("PlayGameServicesImpl.GetPeoplePlayingApp");
            isPeopleRetrievalStarted = true;
            Plus.PeopleApi.loadConnected(mHelper.getApiClient()).setResultCallback(
                    onPeopleLoadedCallback);
        }
    }

    ResultCallback<People.LoadPeopleResult> onPeopleLoadedCallback = new ResultCallback<People.LoadPeopleResult>() {

        @Override
        public void onResult(People.LoadPeopleResult loadPeopleResult) {

            // The buffer may be null; then the previous friends list is kept unchanged.
            PersonBuffer personBuffer = loadPeopleResult.getPersonBuffer();

            String nextPageToken = loadPeopleResult.getNextPageToken();

            mLog.debug("PlayGameServicesImpl.onPeopleLoaded(, buffercount = "
                    + ((personBuffer != null) ? personBuffer.getCount() : 0)
                    + ", " + nextPageToken);

            if (personBuffer != null) {
                // The list is cleared only when a buffer arrived, so a successful load replaces
                // the previous friends instead of adding to them.
                mFriendsList.clear();

                for (int i = 0; i < personBuffer.getCount(); i++) {
                    Person person = personBuffer.get(i);
                    mLog.debug("PlayGameServicesImpl.onPeopleLoaded() getDisplayName "
                            + person.getDisplayName()
                            + " NickName "
                            + person.getNickname()
                            + " FullName "
                            + person.getName());
                    if (person != null)
                        mFriendsList.add(person);
                }
            }

            mLog.debug("PlayGameServicesImpl.onPeopleLoaded() success, Count = "
                    + mFriendsList.size());

            // Success is reported on every call, including when the buffer was null.
            mCallbacksHandler.onPeopleLoaded("success");
            isPeopleRetrievalStarted = false;
            // Kept because the Person entries in mFriendsList come from this buffer;
            // ClosePersonBuffer releases it.
            mPersonBuffer = personBuffer;
        }

    };

    public void saveToCloud(String description, byte[] data,
            int[] pixelArrayARGB8888, int width, int height) {
        mLog.debug("PlayGameServicesImpl.saveToCloud()");
        // Empty description, data and pixel arrays are turned into null, so the save manager sees
        // null for "not given" in all three.
        if (TextUtils.isEmpty(description)) {
            description = null;
        }
        if (data != null && data.length == 0) {
            data = null;
        }
        if (pixelArrayARGB8888 != null && pixelArrayARGB8888.length == 0) {
            pixelArrayARGB8888 = null;
        }

        // With no pixels, or a bitmap that cannot be created, the save goes ahead without a cover
        // image.
        Bitmap bitmap = null;
        if (pixelArrayARGB8888 != null) {
            try {
                // The pixel array must hold at least width times height ARGB values, for example 8
                // ints for a 4 by 2 image; otherwise createBitmap throws and the error is logged
                // below.
                bitmap = Bitmap.createBitmap(pixelArrayARGB8888, width, height,
                        Bitmap.Config.ARGB_8888);
            } catch (RuntimeException e) {
                mLog.error("Failed to set image", e);
            }
        }

        // The second SaveMetadata argument is passed as 0.
        SaveMetadata metadata = new SaveMetadata(description, 0L, bitmap);
        // The outcome arrives through onDataSaved, onDataSaveFailed or onDataConflict.
        mSaveManager.update(data, metadata);
    }

    public boolean isGoogleApiClientConnected() {
        // Each link is checked in turn, so this is false rather than throwing before Init or
        // before the client exists.
        return mHelper != null && mHelper.getApiClient() != null
                && mHelper.getApiClient().isConnected();
    }

    public boolean IsParticipantAtIndexTheRoomCreator(int index) {
        mLog.debug("PlayGameServicesImpl.IsParticipantAtIndexTheRoomCreator()");
        mLog.debug("RoomCreatorID = "
                + mCurrentRoom.getCreatorId()
                + " PlayerID = "
                + Games.Players.getCurrentPlayerId(mHelper.getApiClient())
                + "ParticipantID = "
                + mParticipants.get(index).getParticipantId());
        // True when that participant created the room. Needs a connected room and participants,
        // since both are read without null checks.
        return mParticipants.get(index).getParticipantId()
                .equals(mCurrentRoom.getCreatorId());
    }

    public boolean IsParticipantAtIndexConnectedToRoom(int index) {
        mLog.debug("PlayGameServicesImpl.IsParticipantAtIndexConnectedToRoom()");
        // Fixed result: it returns false for every index.
        return false;
    }

    public String GetRoomCreatorID() {
        mLog.debug("PlayGameServicesImpl.GetRoomCreatorID()");
        // "" when no room is stored.
        return mCurrentRoom == null ? "" : mCurrentRoom.getCreatorId();
    }

    public void SetMPMessageDataPath(String filePath) {
        mLog.debug("PlayGameServicesImpl.SetMPMessageDataPath(" + filePath + ")");
        // Takes effect for the next received message; existing spool files keep their old paths.
        mpMessagesDataPath = filePath;
    }

    public int GetFriendsCount() {
        mLog.debug("PlayGameServicesImpl.GetFriendsCount()");
        return mFriendsList.size();
    }

    public String GetFriendsNameAtIndex(int index) {
        mLog.debug("PlayGameServicesImpl.GetFriendsNameAtIndex()");
        Person p = mFriendsList.get(index);
        Person.Name name = p.getName();
        // The formatted full name, or "" when the person has no name object.
        return name != null ? name.getFormatted() : "";
    }

    public String GetFriendsDisplayNameAtIndex(int index) {
        mLog.debug("PlayGameServicesImpl.GetFriendsDisplayNameAtIndex()");
        return mFriendsList.get(index).getDisplayName();
    }

    public boolean GetFriendsisHasAppAtIndex(int index) {
        mLog.debug("PlayGameServicesImpl.GetFriendsisHasAppAtIndex()");
        // Fixed result: it returns true for every index.
        return true;
    }

    public String GetFriendsIDAtIndex(int index) {
        mLog.debug("PlayGameServicesImpl.GetFriendsIDAtIndex()");
        return mFriendsList.get(index).getId();
    }

    public String GetDisplayName() {
        mLog.debug("PlayGameServicesImpl.GetDisplayName() my participantID = "
                + Games.Players.getCurrentPlayer(mHelper.getApiClient())
                        .getDisplayName());
        // Asks the Games API for the current player each time rather than using a cached value.
        return Games.Players.getCurrentPlayer(mHelper.getApiClient())
                .getDisplayName();
    }

    public String GetCurrentPlayerID() {
        mLog.debug("PlayGameServicesImpl.GetCurrentPlayerID() my playerID = "
                + Games.Players.getCurrentPlayerId(mHelper.getApiClient()));

        return Games.Players.getCurrentPlayerId(mHelper.getApiClient());
    }

    public void LeaveMatch() {
        mLog.debug("PlayGameServicesImpl.LeaveMatch()");
        // Only a PLAYING match is left. A room that is still connecting, or one already leaving,
        // is ignored.
        if (mState == STATE_PLAYING) {
            mLog.debug("Leaving match");
            // The spinner stays up until onLeftRoom dismisses it.
            if(bShowProgressDialog)
            {
                mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.show();
                    }
                });
            }
            // The leave result arrives in onLeftRoom, which restores NOT_PLAYING.
            Games.RealTimeMultiplayer.leave(mHelper.getApiClient(), this, mRoomId);
            // mRoomId is cleared at once, so onStop does not call LeaveMatch again for this room.
            mRoomId = null;
            mState = STATE_LEAVING;
        }
    }

    public void SendMessage(byte[] data, String participantID, boolean shouldSendReliable) {
        // The data is compressed before the state check, so a call outside PLAYING still does the
        // compression work before the message is dropped.
        byte[] compressedData = compress(data);
        if (mState == STATE_PLAYING) {
            // A message addressed to this player's own participant ID is dropped.
            if (!mMyId.equals(participantID)) {
                if (shouldSendReliable) {
                    // The reliable send has a null callback, so delivery is not confirmed back to
                    // this class.
                    Games.RealTimeMultiplayer.sendReliableMessage(mHelper.getApiClient(), null, compressedData, mRoomId, participantID);
                } else {
                    Games.RealTimeMultiplayer.sendUnreliableMessage(mHelper.getApiClient(), compressedData, mRoomId, participantID);
                }
            }
        }
    }

    public void SendMessage(byte[] data, boolean shouldSendReliable) {
        // Broadcast: the same compressed bytes go to every participant except the sender.
        byte[] compressedData = compress(data);
        if (mState == STATE_PLAYING) {
            // mParticipants comes from the connected room, so the loop covers peers from the last
            // onRoomConnected.
            for (Participant p : mParticipants) {
                if (!p.getParticipantId().equals(mMyId)) {
                    if (shouldSendReliable) {
                        Games.RealTimeMultiplayer.sendReliableMessage(mHelper.getApiClient(), null,
                                compressedData, mRoomId,
                                p.getParticipantId());
                    } else {
                        Games.RealTimeMultiplayer.sendUnreliableMessage(
                                mHelper.getApiClient(), compressedData,
                                mRoomId, p.getParticipantId());
                    }
                }
            }
        }
    }

    public void SetRoomVariant(int variant) {
        mLog.debug("PlayGameServicesImpl.SetRoomVariant(" + variant + ")");
        // Affects only the next CreateMatch; a successful onRoomConnected overwrites it with the
        // room's own variant.
        mRoomVariant = variant;

    }

    public int GetRoomVariant() {
        mLog.debug("GoogleGameServicesImpl.GetRoomVariant()");
        // Returns the current variant, either the default or the last value set.
        return mRoomVariant;

    }

    public byte[] GetReceivedMessage() {
        // poll returns null when the queue is empty.
        byte[] data = receivedMessages.poll();
        mLog.debug("PlayGameServicesImpl.GetReceivedMessage() data " + data);
        return data;
    }

    void write(byte[] data, String fileName) {
        mLog.debug("Writing binary file to " + fileName);
        OutputStream output = null;
        try {
            // FileOutputStream creates or truncates the file, so a wrapped spool name overwrites
            // the older file with that name.
            output = new BufferedOutputStream(new FileOutputStream(fileName));
            output.write(data);
        } catch (FileNotFoundException e) {
            // Errors are logged and not thrown, so callers carry on as if the write succeeded.
            mLog.error("File not found.");
        } catch (IOException e) {
            mLog.error(e.toString());
        } finally {
            // Closing in finally releases the file even when the write failed.
            try {
                if (output != null) {
                    output.close();
                }
            } catch (FileNotFoundException e) {
                mLog.error("File not found.");
            } catch (IOException e) {
                mLog.error(e.toString());
            }
        }
    }

    // Handle the result of a chooseMatch request
    private void handleChooseMatchResult(int resultCode, Intent data) {
        mPlatformEnvironment.getCurrentActivity();
        // Any result other than OK, cancel included, dismisses the spinner and passes the result
        // code to the handler.
        if (resultCode != Activity.RESULT_OK) {
            mLog.debug("*** select match UI cancelled, " + resultCode);
            progressDialog.dismiss();
            mCallbacksHandler.onUserCancelledAcceptingInvites(resultCode);
            return;
        }

        mLog.debug("Select-match UI succeeded.");

        // check that we have everything we need
        if (!sanityCheckChooseMatchResponse(data)) {
            // A malformed response shows an alert and ends the wait; the handler is not told.
            showAlert("Error", "Error accepting invite.");
            progressDialog.dismiss();
            return;
        }

        // get the selected match
        Invitation matchInvite = data.getExtras().getParcelable(
                Multiplayer.EXTRA_INVITATION);

        mLog.debug("Accepting match invite to match "
                + matchInvite.getInvitationId());
        // The chosen invitation is joined with this instance as every listener and socket
        // communication off. The result arrives in onJoinedRoom and then onRoomConnected.
        RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this);
        roomConfigBuilder.setInvitationIdToAccept(
                matchInvite.getInvitationId())
                .setMessageReceivedListener(this)
                .setRoomStatusUpdateListener(this)
                .setSocketCommunicationEnabled(false);

        Games.RealTimeMultiplayer.join(mHelper.getApiClient(), roomConfigBuilder.build());
    }

    boolean sanityCheckChooseMatchResponse(Intent data) {
        // Returns true only when data, its extras and the invitation extra are all present; each
        // failing check is logged.
        if (data == null) {
            mLog.debug("*** select-match UI gave us null data");
            return false;
        }
        Bundle extras = data.getExtras();
        if (extras == null) {
            mLog.debug("*** select-match UI gave us no extras");
            return false;
        }
        // The same extra handleChooseMatchResult reads after this check passes.
        Invitation invitation = extras.getParcelable(Multiplayer.EXTRA_INVITATION);
        if (invitation == null) {
            mLog.debug("*** select-match UI gave us a null invitation");
            return false;
        }
        return true;
    }

    // Handle the result of a select-players UI.
    private void handleSelectPlayersResult(int resultCode, Intent data) {
        mPlatformEnvironment.getCurrentActivity();
        // Any result other than OK dismisses the spinner and passes the result code to the
        // handler.
        if (resultCode != Activity.RESULT_OK) {
            mLog.debug("*** select players UI cancelled, " + resultCode);
            progressDialog.dismiss();
            mCallbacksHandler.onUserCancelledInvitingFriends(resultCode);
            return;
        }

        mLog.debug("Select-players UI succeeded.");

        // check that we have everything we need
        if (!sanityCheckSelectPlayersResponse(data)) {
            // A malformed response shows an alert and ends the wait; no room is created.
            showAlert("Error", "Error selecting invitees.");
            progressDialog.dismiss();
            return;
        }

        // get the invitee list
        ArrayList<String> invitees = data
                .getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);

        // get the automatch criteria
        int minAutoMatchPlayers = data.getIntExtra("min_automatch_players", 0);
        // Missing extras default to 0, which means no auto-match.
        int maxAutoMatchPlayers = data.getIntExtra("max_automatch_players", 0);
        mLog.debug("automatch players: " + minAutoMatchPlayers + " - "
                + maxAutoMatchPlayers);

        Bundle autoMatchCriteria = null;
        // Criteria are built when either bound is above 0, with exclusive mask 0; for example min
        // 1 and max 3 asks for one to three auto-matched players. Both 0 leaves the criteria null,
        // so only the invitees are asked.
        if (minAutoMatchPlayers > 0 || maxAutoMatchPlayers > 0) {
            autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
                    minAutoMatchPlayers, maxAutoMatchPlayers, 0);
        }

        // create the room
        CreateMatch(autoMatchCriteria, invitees);
    }

    boolean sanityCheckSelectPlayersResponse(Intent data) {
        // Valid only when data, its extras and the invitee list extra are all present. An empty
        // list still passes.
        if (data == null) {
            mLog.debug("*** select-players UI gave us null data");
            return false;
        }
        if (data.getExtras() == null) {
            mLog.debug("*** select-players UI gave us no extras");
            return false;
        }
        ArrayList<String> invitees = data
                .getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);
        if (invitees == null) {
            mLog.debug("*** select-players UI gave us no invitee list");
            return false;
        }
        // Logs each invitee ID once the list is known to exist.
        mLog.debug("List of invitees (" + invitees.size() + " invitees)");
        for (String invitee : invitees) {
            mLog.debug("  - " + invitee);
        }
        return true;
    }

    private void handleQuestStatusResult(Intent data) {
        QuestEntity questEntity = null;
        // Missing data or extras leave the quest null, and then nothing happens.
        if (data != null && data.getExtras() != null) {
            questEntity = data.getExtras().getParcelable(Quests.EXTRA_QUEST);
        }
        // Only a quest in the accepted state shows the toast and tells the handler; other states
        // are ignored.
        if (questEntity != null && questEntity.getState() == Quest.STATE_ACCEPTED) {
            Toast.makeText(mPlatformEnvironment.getCurrentActivity(), "Quest Accepted", Toast.LENGTH_LONG)
                    .show();
            mCallbacksHandler.onQuestAccepted();
            mLog.debug("mCallbacksHandler.onQuestAccepted()");
        }
    }

    public byte[] GetcloudSave() {
        mLog.debug("PlayGameServicesImpl.GetcloudSave()");
        // A null is replaced by an empty array and stored, so this never returns null.
        if (mCloudDataRaw == null) {
            mLog.debug("Retrieved cloud data is null");
            mCloudDataRaw = new byte[0];
        }
        return mCloudDataRaw;
    }

    public void SignIn() {
        mLog.debug("PlayGameServicesImpl.SignIn()");
        // The outcome arrives in onSignInSucceeded or onSignInFailed.
        beginUserInitiatedSignIn();
    }

    public void LoadAchievements() {
        mLog.debug("PlayGameServicesImpl.LoadAchievement()");
        // Without an API client the call does nothing and the permit is not taken.
        if (mHelper.getApiClient() != null) {
            // tryAcquire does not block: while a load is in flight a new request is dropped, not
            // queued, and the running load serves it.
            if (!mLoadAchievementsSemaphore.tryAcquire()) {
                mLog.error("Already loading achievements - ignore");
                return;
            }

            // If dispatching the load throws, the result callback never runs to release the
            // permit, so it is released here before rethrowing.
            try {
                Games.Achievements.load(mHelper.getApiClient(), true)
                        .setResultCallback(onAchievementsLoadedCallback);
            } catch (RuntimeException e) {
                mLoadAchievementsSemaphore.release();
                throw e;
            } catch (Error e) {
                mLoadAchievementsSemaphore.release();
                throw e;
            }
        }
    }

    public void UpdateAchievement(String stringID, float progressPercentage) {
        mLog.debug("PlayGameServicesImpl.UpdateAchievement(" + stringID + ","
                + progressPercentage + ")");
        // Without an API client the update is dropped, not queued.
        if (mHelper.getApiClient() != null) {
            AchievementPendingUpdate apu = new AchievementPendingUpdate(
                    stringID, progressPercentage);
            // Queued first, so the update is applied either right below or by the load callback
            // once achievements arrive.
            mAchievementPendingUpdate.add(apu);
            // Starts a load only while none has succeeded; if one is already in flight,
            // LoadAchievements returns early and that load's callback drains the queue.
            if (!mAchievementsLoaded) {
                LoadAchievements();
            }
            // Applies the queue now if achievements are loaded; otherwise it is a no-op and the
            // update waits.
            processPendingAchievementUpdates();
        }
    }

    private void processPendingAchievementUpdates() {
        // Does nothing until the first successful load, so the queue keeps its order until then.
        if (mAchievementsLoaded) {
            while (!mAchievementPendingUpdate.isEmpty()) {
                AchievementPendingUpdate apu = mAchievementPendingUpdate
                        .remove();
                // Updates are looked up by the achievement IDs the server returned.
                Achievement a = mLoadedAchievements.get(apu.mAchievementId);
                // Unknown IDs are logged and dropped; they are not requeued.
                if (a == null) {
                    mLog.error("Can't update unknown achievement "
                            + apu.mAchievementId);
                } else {
                    // Progress goes through the wrapper built in onAchievementsLoadedCallback.
                    a.updateProgress(apu.mProgressPercent);
                }
            }
        }
    }

    public void sendGiftingRequest(int type, String message, String imagename,
            String[] giftData, int expiryDuration) {
        mLog.debug("PlayGameServicesImpl.sendGiftingRequest(" + type + ", "
                + message + ", " + imagename + ", " + giftData + ", "
                + expiryDuration);
        // Create bitmap
        Bitmap bm;
        // The image is a drawable resource looked up by name in the app package. Any exception
        // during decoding is rethrown as IllegalStateException.
        try {
            bm = BitmapFactory
                    .decodeResource(mPlatformEnvironment.getCurrentActivity()
                            .getResources(), mPlatformEnvironment
                            .getCurrentActivity()
                            .getResources()
                            .getIdentifier(
                                    imagename,
                                    "drawable",
                                    mPlatformEnvironment
                                            .getCurrentActivity()
                                            .getPackageName()));
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Error decoding gifting image!!! Error:" + e.toString());
        }
        // Pick the result code of the send UI from the request type
        final int requestCode;
        // Gifts and wishes each use their own request code, so onActivityResult can tell the two
        // send screens apart. Any other type returns here without opening a screen.
        switch (type) {
        case GameRequest.TYPE_GIFT:
            requestCode = ASocial.RC_SEND_GIFT_CODE;
            break;
        case GameRequest.TYPE_WISH:
            requestCode = ASocial.RC_SEND_REQUEST_CODE;
            break;
        default:
            return;
        }
        // Convert string array to byte[]
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            // The string array is serialized with ObjectOutputStream, the form
            // byteArrayToStringArray reads back on the receiving side.
            oos = new ObjectOutputStream(bos);
            oos.writeObject(giftData);
            oos.flush();
            oos.close();
            mLog.debug("PlayGameServicesImpl.sendGiftingRequest() step-1");
            // The serialized payload, expiry duration, image and message all go into the send
            // intent.
            final Intent intent = Games.Requests.getSendIntent(mHelper
                    .getApiClient(), type, bos.toByteArray(),
                    expiryDuration, bm, message);
            mLog.debug("PlayGameServicesImpl.sendGiftingRequest() step-2");
            // The send screen is started on the UI thread; its result comes back through
            // RC_SEND_GIFT_CODE or RC_SEND_REQUEST_CODE.
            mPlatformEnvironment.getCurrentActivity().runOnUiThread(
                    new Runnable() {
                        public void run() {
                            mPlatformEnvironment.getCurrentActivity()
                                    .startActivityForResult(intent,
                                            requestCode);
                        }
                    });
            mLog.debug("PlayGameServicesImpl.sendGiftingRequest() step-3");
        } catch (IOException e) {
            // A serialization failure is logged and no send screen opens.
            mLog.error("PlayGameServicesImpl.sendGiftingRequest() - I/O error converting payload string[] to byte[], error:"
                    + e.toString());
        }
    }

    public long getNewGiftCreationTimestampForRequestID(String requestID) {
        mLog.debug("PlayGameServicesImpl.getNewGiftCreationTimestampForRequestID("
                + requestID + ")");
        // The gift getters read the map by ID without a null check, so the ID must come from
        // getNewGiftRequestIds.
        return mGiftsFromInbox.get(requestID).getCreationTimestamp();
    }

    public long getNewGiftExpirationTimestampForRequestID(String requestID) {
        mLog.debug("PlayGameServicesImpl.getNewGiftExpirationTimestampForRequestID("
                + requestID + ")");
        return mGiftsFromInbox.get(requestID).getExpirationTimestamp();
    }

    public int getNewGiftTypeForRequestID(String requestID) {
        mLog.debug("PlayGameServicesImpl.getNewGiftTypeForRequestID("
                + requestID + ")");
        return mGiftsFromInbox.get(requestID).getType();
    }

    public String getNewGiftRequestRequestIdForRequestID(String requestID) {
        mLog.debug("PlayGameServicesImpl.getNewGiftRequestRequestIdForRequestID("
                + requestID + ")");
        return mGiftsFromInbox.get(requestID).getRequestId();
    }

    public String getNewGiftRequestSenderPlayerIdForRequestID(String requestID) {
        mLog.debug("PlayGameServicesImpl.getNewGiftRequestSenderPlayerIdForRequestID("
                + requestID + ")");
        return mGiftsFromInbox.get(requestID).getSender().getPlayerId();
    }

    public String getNewGiftRequestSenderDisplayNameForRequestID(
            String requestID) {
        mLog.debug("PlayGameServicesImpl.getNewGiftRequestSenderDisplayNameForRequestID("
                + requestID + ")");
        return mGiftsFromInbox.get(requestID).getSender().getDisplayName();
    }

    public String[] getNewGiftRequestPayloadForRequestID(String requestID) {
        mLog.debug("PlayGameServicesImpl.getNewGiftRequestPayloadForRequestID("
                + requestID + ")");
        // The payload goes through byteArrayToStringArray, so it can come back empty or null as
        // described there.
        return byteArrayToStringArray(mGiftsFromInbox.get(requestID).getData());
    }

    public boolean getNewGiftisConsumedForRequestID(String requestID) {
        mLog.debug("PlayGameServicesImpl.getNewGiftisConsumedForRequestID("
                + requestID + ")");
        // Passes "" as the argument to isConsumed.
        return mGiftsFromInbox.get(requestID).isConsumed("");
    }

    public long getNewWishCreationTimestampForRequestID(String requestID) {
        mLog.debug("PlayGameServicesImpl.getNewWishCreationTimestampForRequestID("
                + requestID + ")");
        // The wish getters read the map by ID without a null check, so the ID must come from
        // getNewWishRequestIds.
        return mWishesFromInbox.get(requestID).getCreationTimestamp();
    }

    public long getNewWishExpirationTimestampForRequestID(String requestID) {
        mLog.debug("PlayGameServicesImpl.getNewWishExpirationTimestampForRequestID("
                + requestID + ")");
        return mWishesFromInbox.get(requestID).getExpirationTimestamp();
    }

    public int getNewWishTypeForRequestID(String requestID) {
        mLog.debug("PlayGameServicesImpl.getNewWishTypeForRequestID("
                + requestID + ")");
        return mWishesFromInbox.get(requestID).getType();
    }

    public String getNewWishRequestRequestIdForRequestID(String requestID) {
        mLog.debug("PlayGameServicesImpl.getNewWishRequestRequestIdForRequestID("
                + requestID + ")");
        return mWishesFromInbox.get(requestID).getRequestId();
    }

    public String getNewWishRequestSenderPlayerIdForRequestID(String requestID) {
        mLog.debug("PlayGameServicesImpl.getNewWishRequestSenderPlayerIdForRequestID("
                + requestID + ")");
        return mWishesFromInbox.get(requestID).getSender().getPlayerId();
    }

    public String getNewWishRequestSenderDisplayNameForRequestID(
            String requestID) {
        mLog.debug("PlayGameServicesImpl.getNewWishRequestSenderDisplayNameForRequestID("
                + requestID + ")");
        return mWishesFromInbox.get(requestID).getSender().getDisplayName();
    }

    public String[] getNewWishRequestPayloadForRequestID(String requestID) {
        mLog.debug("PlayGameServicesImpl.getNewWishRequestPayloadForRequestID("
                + requestID + ")");
        // Same decoding rules as the gift payload getter.
        return byteArrayToStringArray(mWishesFromInbox.get(requestID).getData());
    }

    public boolean getNewWishisConsumedForRequestID(String requestID) {
        mLog.debug("PlayGameServicesImpl.getNewWishisConsumedForRequestID("
                + requestID + ")");
        return mWishesFromInbox.get(requestID).isConsumed("");
    }

    public String[] getNewGiftRequestIds() {
        mLog.debug("PlayGameServicesImpl.getNewGiftRequestIds()");
        // Copies the key set into a String[] in the HashMap's iteration order; the wish and
        // pending versions below do the same.
        return (mGiftsFromInbox == null) ? (new String[] {}) : (Arrays
                .copyOf(mGiftsFromInbox.keySet().toArray(),
                        mGiftsFromInbox.keySet().size(), String[].class));
    }

    public String[] getNewWishRequestIds() {
        mLog.debug("PlayGameServicesImpl.getNewWishRequestIds()");
        return (mWishesFromInbox == null) ? (new String[] {}) : (Arrays
                .copyOf(mWishesFromInbox.keySet().toArray(),
                        mWishesFromInbox.keySet().size(), String[].class));
    }

    public long getPendingAcceptedRequestCreationTimestampForIndex(
            String requestID) {
        mLog.debug("PlayGameServicesImpl.getPendingAcceptedRequestCreationTimestampForIndex("
                + requestID + ")");
        // The pending getters need the map to exist and the ID to come from
        // getPendingAcceptedRequestIds.
        return mPendingAcceptedRequest.get(requestID).getCreationTimestamp();
    }

    public long getPendingAcceptedRequestExpirationTimestampForIndex(
            String requestID) {
        mLog.debug("PlayGameServicesImpl.getPendingAcceptedRequestExpirationTimestampForIndex("
                + requestID + ")");
        return mPendingAcceptedRequest.get(requestID).getExpirationTimestamp();
    }

    public int getPendingAcceptedRequestTypeForIndex(String requestID) {
        mLog.debug("PlayGameServicesImpl.getPendingAcceptedRequestTypeForIndex("
                + requestID + ")");
        return mPendingAcceptedRequest.get(requestID).getType();
    }

    public String getPendingAcceptedRequestRequestIdForIndex(String requestID) {
        mLog.debug("PlayGameServicesImpl.getPendingAcceptedRequestRequestIdForIndex("
                + requestID + ")");
        return mPendingAcceptedRequest.get(requestID).getRequestId();
    }

    public String getPendingAcceptedRequestSenderPlayerIdForIndex(
            String requestID) {
        mLog.debug("PlayGameServicesImpl.getPendingAcceptedRequestSenderPlayerIdForIndex("
                + requestID + ")");
        return mPendingAcceptedRequest.get(requestID).getSender().getPlayerId();
    }

    public String getPendingAcceptedRequestSenderDisplayNameForIndex(
            String requestID) {
        mLog.debug("PlayGameServicesImpl.getPendingAcceptedRequestSenderDisplayNameForIndex("
                + requestID + ")");
        return mPendingAcceptedRequest.get(requestID).getSender()
                .getDisplayName();
    }

    public String[] getPendingAcceptedRequestPayloadForIndex(String requestID) {
        mLog.debug("PlayGameServicesImpl.getPendingAcceptedRequestPayloadForIndex("
                + requestID + ")");
        // Same decoding rules as the gift payload getter.
        return byteArrayToStringArray(mPendingAcceptedRequest.get(requestID)
                .getData());
    }

    public boolean getPendingAcceptedRequestisConsumedForIndex(String requestID) {
        mLog.debug("PlayGameServicesImpl.getPendingAcceptedRequestisConsumedForIndex("
                + requestID + ")");
        return mPendingAcceptedRequest.get(requestID).isConsumed("");
    }

    public String[] getPendingAcceptedRequestIds() {
        mLog.debug("PlayGameServicesImpl.getPendingAcceptedRequestIds()");
        // Gives an empty array while the pending map has not been created yet.
        return (mPendingAcceptedRequest == null) ? (new String[] {}) : (Arrays
                .copyOf(mPendingAcceptedRequest.keySet().toArray(),
                        mPendingAcceptedRequest.keySet().size(),
                        String[].class));
    }

    public void viewGiftingInbox() {
        mLog.debug("PlayGameServicesImpl.viewGiftingInbox()");
        // The inbox result comes back through RC_SHOW_INBOX and fills the pending map in
        // onActivityResult.
        mPlatformEnvironment
                .getCurrentActivity()
                .startActivityForResult(
                        Games.Requests.getInboxIntent(getApiClient()),
                        ASocial.RC_SHOW_INBOX);
    }

    private void handleInboxRequests(final ArrayList<GameRequest> requests) {
        mLog.debug("PlayGameServicesImpl.handleInboxRequests(" + requests + ")");
        // A null list is only logged.
        if (requests == null) {
            mLog.debug("PlayGameServicesImpl.handleInboxRequests(): request == null!!!");
        } else {
            // Every request in the list is accepted at once, without asking the user.
            acceptRequests(requests);
        }
    }

    // Ask the user whether to accept the given requests
    private void handleRequests(final ArrayList<GameRequest> requests) {
        mLog.debug("PlayGameServicesImpl.handleRequests(" + requests + ")");
        if (requests == null) {
            mLog.debug("PlayGameServicesImpl.handleRequests(): request == null!!!");
        } else {
            // Asks the user first: the positive button accepts every listed request, and the
            // negative button closes the dialog without changes.
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    mPlatformEnvironment.getCurrentActivity());
            // The dialog text comes from getRequestsString, which words it by the number of
            // requests.
            builder.setMessage(getRequestsString(requests))
                    .setPositiveButton("Absolutely!",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    acceptRequests(requests);
                                }
                            })
                    .setNegativeButton("No thanks",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {

                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    // inbound requests of all types, expiring soonest first
    private void queryRequest() {
        // The result lands in mLoadRequestsCallback.
        Games.Requests.loadRequests(getApiClient(), 0, 65535, 0)
                .setResultCallback(mLoadRequestsCallback);
    }

    /**
     * Adds inbox gifts and then wishes from one load result into their maps, skipping IDs already
     * held, and calls the handler for each kind whose map is non-empty.
     */
    private final ResultCallback<Requests.LoadRequestsResult> mLoadRequestsCallback = new ResultCallback<Requests.LoadRequestsResult>() {
        @Override
        public void onResult(Requests.LoadRequestsResult result) {
            // Gifts are read first; the same variable is reused for the wish buffer below.
            GameRequestBuffer requests = result
                    .getRequests(GameRequest.TYPE_GIFT);
            try {
                if (requests != null) {
                    mLog.debug("PlayGameServicesImpl.ResultCallback<Requests.LoadRequestsResult>.onResult(): Processing Gifts");
                    // The map may have been set to null, so it is created again before use.
                    if (null == mGiftsFromInbox) {
                        mGiftsFromInbox = new HashMap<String, GameRequest>();
                    }
                    for (int i = 0; i < requests.getCount(); i++) {
                        // Known IDs are skipped, so requests from the live listener are not
                        // replaced.
                        if (!mGiftsFromInbox.containsKey(requests.get(i)
                                .getRequestId())) {
                            mLog.debug("PlayGameServicesImpl.ResultCallback<Requests.LoadRequestsResult>.onResult(): Adding Gift RequestID="
                                    + requests.get(i).getRequestId());
                            // freeze stores a copy that stays valid after the buffer is closed
                            // below.
                            mGiftsFromInbox.put(requests.get(i).getRequestId(),
                                    requests.get(i).freeze());
                        }
                    }
                    // Fires whenever the map is non-empty, even if this load added nothing new.
                    if (mGiftsFromInbox.size() > 0) {
                        mCallbacksHandler.onNewGiftsReceived();
                    }
                }
                if (requests != null) {
                    // The gift buffer is closed before the variable is reused for wishes; finally
                    // then closes the wish buffer, or the gift buffer if an error struck before
                    // the reuse.
                    requests.close();
                }

                // Wishes follow the same rules as gifts.
                requests = result.getRequests(GameRequest.TYPE_WISH);
                if (requests != null) {
                    mLog.debug("PlayGameServicesImpl.ResultCallback<Requests.LoadRequestsResult>.onResult(): Processing Wishes");
                    if (null == mWishesFromInbox) {
                        mWishesFromInbox = new HashMap<String, GameRequest>();
                    }
                    for (int i = 0; i < requests.getCount(); i++) {
                        if (!mWishesFromInbox.containsKey(requests.get(i)
                                .getRequestId())) {
                            mLog.debug("PlayGameServicesImpl.ResultCallback<Requests.LoadRequestsResult>.onResult(): Adding Wish RequestID="
                                    + requests.get(i).getRequestId());
                            mWishesFromInbox.put(requests.get(i).getRequestId(),
                                    requests.get(i).freeze());
                        }
                    }

                    if (mWishesFromInbox.size() > 0) {
                        mCallbacksHandler.onNewWishesReceived();
                    }
                }
            } finally {
                // Closes whichever buffer the variable holds at this point.
                if (requests != null) {
                    requests.close();
                }
            }
        }
    };

    private void updatePendingAcceptedRequest(
            final ArrayList<GameRequest> requests) {
        mLog.debug("PlayGameServicesImpl.updatePendingAcceptedRequest("
                + requests + ")");
        // A null list is a no-op; otherwise the map is created on first use and only unseen IDs
        // are added.
        if (requests != null) {
            if (null == mPendingAcceptedRequest) {
                mPendingAcceptedRequest = new HashMap<String, GameRequest>();
            }
            for (GameRequest request : requests) {
                // A request already pending keeps its first stored entry.
                if (!mPendingAcceptedRequest.containsKey(request.getRequestId())) {
                    mLog.debug("PlayGameServicesImpl.updatePendingAcceptedRequest() - Adding requestID = "
                            + request.getRequestId());
                    mPendingAcceptedRequest.put(request.getRequestId(), request);
                }
            }
        }
    }

    private void acceptRequests(final ArrayList<GameRequest> requests) {
        // Collects the IDs for one batch call and keeps each request by ID, so the result callback
        // can find its type, payload and sender.
        ArrayList<String> ids = new ArrayList<String>();
        final GoogleApiClient client = getApiClient();
        final HashMap<String, GameRequest> acceptedRequests = new HashMap<String, GameRequest>();
        for (GameRequest r : requests) {
            String requestId = r.getRequestId();
            ids.add(requestId);
            acceptedRequests.put(requestId, r);
            mLog.debug("Processing request " + requestId);
        }
        // The callback counts successes per type and forwards each accepted request's payload and
        // sender name to the handler.
        Games.Requests.acceptRequests(client, ids).setResultCallback(
                new ResultCallback<Requests.UpdateRequestsResult>() {
                    @Override
                    public void onResult(Requests.UpdateRequestsResult result) {
                        int giftCount = 0;
                        int wishCount = 0;
                        for (String requestId : result.getRequestIds()) {
                            // Failed outcomes, and IDs this call did not send, are skipped.
                            if (acceptedRequests.containsKey(requestId)
                                    && result.getRequestOutcome(requestId) == Requests.REQUEST_UPDATE_OUTCOME_SUCCESS) {
                                // Types other than gift and wish are accepted on the server but
                                // produce no handler call.
                                switch (acceptedRequests.get(requestId)
                                        .getType()) {
                                case GameRequest.TYPE_GIFT:
                                    giftCount += 1;
                                    mCallbacksHandler
                                            .onGiftAccepted(
                                                    acceptedRequests.get(
                                                            requestId).getData(),
                                                    acceptedRequests.get(
                                                            requestId)
                                                            .getSender()
                                                            .getDisplayName());
                                    break;
                                case GameRequest.TYPE_WISH:
                                    wishCount += 1;
                                    mCallbacksHandler
                                            .onWishAccepted(
                                                    acceptedRequests.get(
                                                            requestId).getData(),
                                                    acceptedRequests.get(
                                                            requestId)
                                                            .getSender()
                                                            .getDisplayName());
                                    break;
                                }
                            }
                        }
                        // Reloads the inbox only when at least one gift or wish was accepted.
                        if (giftCount != 0 || wishCount != 0) {
                            queryRequest();
                        }
                    }
                });
    }

    private String getRequestsString(ArrayList<GameRequest> requests) {
        String toRequest = "";

        // Three wordings: none, one request naming its sender, or a list with one line per
        // request.
        if (requests.size() == 0) {
            toRequest = "You have no requests to accept.";
        } else if (requests.size() == 1) {
            toRequest = "Do you want to accept this request from "
                    + requests.get(0).getSender().getDisplayName() + "?";
        } else {
            // In the list form each line says "gift" for gift requests and "game request" for
            // every other type.
            StringBuffer sb = new StringBuffer(
                    "Do you want to accept the following requests?\n\n");
            for (GameRequest r : requests) {
                sb.append("  \ufffd A "
                        + ((r.getType() == GameRequest.TYPE_GIFT) ? "gift"
                                : "game request") + " from "
                        + r.getSender().getDisplayName() + "\n");
            }
            toRequest = sb.toString();
        }
        return toRequest;
    }

    public void getOpenQuestsCount() {
        mLog.debug("Every quest that is open or accepted.");
        // Loads quests that are open or accepted; the result lands in mLoadQuestsCallback.
        loadAndListQuests(new int[] { Quest.STATE_OPEN, Quest.STATE_ACCEPTED });
    }

    public void showQuestList() {
        mLog.debug("Show every quest in all states");
        int[] questSelections = new int[] { 2, 3, 4, 101, 1, 102, 5, 6 };
        // Opens the quest screen for the listed selections; its result comes back through
        // QUEST_STATUS to handleQuestStatusResult.
        Intent questIntent = Games.Quests.getQuestsIntent(getApiClient(), questSelections);
        mPlatformEnvironment.getCurrentActivity().startActivityForResult(questIntent, ASocial.QUEST_STATUS);
    }

    public void loadAndListQuests(int[] questSelections) {
        // Force-reloads from the server.
        Games.Quests.load(mHelper.getApiClient(), questSelections,
                1, true)
                .setResultCallback(mLoadQuestsCallback);
    }

    ResultCallback<Quests.LoadQuestsResult> mLoadQuestsCallback = new ResultCallback<Quests.LoadQuestsResult>() {
        @Override
        public void onResult(Quests.LoadQuestsResult questResult) {
            int statusCode = questResult.getStatus().getStatusCode();
            if (statusCode == GamesStatusCodes.STATUS_OK) {
                QuestBuffer questBuffer = questResult.getQuests();
                // Reset first, so a load with no accepted quest reports "".
                mTimeLeft = "";
                mQuestCount = questBuffer.getCount();
                for (int i = 0; i < mQuestCount; i++) {
                    // The first accepted quest in buffer order wins; later ones are not looked at.
                    if (questBuffer.get(i).getState() == Quest.STATE_ACCEPTED) {
                        // The end timestamp is formatted with the default locale's date and time
                        // format.
                        mTimeLeft = DateFormat.getDateTimeInstance().format(
                                questBuffer.get(i).getEndTimestamp());
                        mLog.debug("Quest ending soon timestamp : " + mTimeLeft);
                        break;
                    }
                }

                // The buffer is closed after every value needed from it has been copied out.
                questBuffer.close();
                // Both callbacks run after each successful load; a failed load produces neither.
                mCallbacksHandler.onQuestEndingSoon(mTimeLeft);
                mCallbacksHandler.onQuestsLoaded(mQuestCount);
            }
        }
    };

    public void showSingleQuest() {
        // Uses the quest the game helper holds; nothing happens when it holds none.
        QuestEntity questEntity = mHelper
                .getQuestEntity();
        if (questEntity != null) {
            if (questEntity.getState() == Quest.STATE_OPEN) {
                // Only an open quest is shown, and only once, because mQuestIntent is set after
                // the first launch.
                if (!mQuestIntent) {
                    Intent intent = Games.Quests.getQuestIntent(
                            mHelper.getApiClient(),
                            questEntity.getQuestId());
                    mPlatformEnvironment
                            .getCurrentActivity()
                            .startActivityForResult(intent, ASocial.QUEST_STATUS);
                    mQuestIntent = true;
                }
            }
        }
    }

    public void onQuestRewardConfirm(String questID, String rewardID) {
        // The claim result lands in mClaimMilestoneResultCallback.
        Games.Quests.claim(mHelper.getApiClient(), questID, rewardID)
                .setResultCallback(mClaimMilestoneResultCallback);
    }

    ResultCallback<Quests.ClaimMilestoneResult> mClaimMilestoneResultCallback = new ResultCallback<Quests.ClaimMilestoneResult>() {

        @Override
        public void onResult(Quests.ClaimMilestoneResult claimResult) {

            int statusCode = claimResult.getStatus().getStatusCode();

            // Success and an earlier claim each have a handler callback; any other status is
            // ignored.
            if (statusCode == GamesStatusCodes.STATUS_OK) {
                mCallbacksHandler.onQuestRewardClaimed();
            } else if (statusCode == GamesStatusCodes.STATUS_MILESTONE_CLAIMED_PREVIOUSLY) {
                // the milestone reward was already claimed
                mCallbacksHandler.onQuestRewardPreviouslyClaimed();
            }

        }
    };

    public void getQuestRewardUnclaimed() {
        mLog.debug("Get every quest that is completed but reward is unclaimed.");
        // Selects quests that are completed but whose reward has not been claimed.
        int[] questSelections = new int[] { Quests.SELECT_COMPLETED_UNCLAIMED };

        // Force-reloads from the server; the result lands in mRewardUnclaimedQuestCallback.
        Games.Quests.load(mHelper.getApiClient(), questSelections, 0, true)
                .setResultCallback(mRewardUnclaimedQuestCallback);
    }

    ResultCallback<Quests.LoadQuestsResult> mRewardUnclaimedQuestCallback = new ResultCallback<Quests.LoadQuestsResult>() {
        @Override
        public void onResult(Quests.LoadQuestsResult questResult) {
            int statusCode = questResult.getStatus().getStatusCode();
            if (statusCode == GamesStatusCodes.STATUS_OK) {

                QuestBuffer questBuffer = questResult.getQuests();

                for (int i = 0; i < questBuffer.getCount(); i++) {
                    // Each unclaimed quest is replayed through onQuestCompleted, so each gets a
                    // toast and an onQuestCompleted callback.
                    onQuestCompleted(questBuffer.get(i));
                }

                questBuffer.close();
            }
        }
    };

    public byte[] getServerCoverImage() {
        mLog.debug("Return server snapshot cover image.");
        // Empty until a save conflict has delivered a server image.
        return mServerCoverImage;
    }

    public byte[] getLocalCoverImage() {
        mLog.debug("Return local snapshot cover image.");
        return mLocalCoverImage;
    }

    private byte[] getByteArrayFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // A null bitmap gives an empty array; otherwise the result comes from the PNG encoding
        // below.
        byte[] hiResImage = bitmap != null ? null : new byte[0];
        try {
            if (bitmap != null) {
                // PNG is lossless, so the quality argument does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                hiResImage = stream.toByteArray();
            }
        } finally {
            // Closing a ByteArrayOutputStream does nothing, so the catch is only a formality.
            try {
                stream.close();
            } catch (IOException ioE) {
                mLog.error("Failed to close ByteArrayOutputStream", ioE);
            }
        }
        // Guarantees a non-null result on every path.
        if(hiResImage == null)
            hiResImage = new byte[0];
        return hiResImage;
    }

    public void ClosePersonBuffer() {
        mLog.debug("PlayGameServicesImpl.ClosePersonBuffer()");
        // The buffer is closed only when one was loaded; mFriendsList still holds entries that
        // came from it.
        if (mPersonBuffer != null) {
            mPersonBuffer.close();
        }
    }

    // Formats a duration in milliseconds as HH:MM:SS, with days folded into the hours
    public static String getDurationBreakdown(long millis) {
        // Worked example: 90061000 ms is 1 day, 1 hour, 1 minute and 1 second, which gives
        // "25:01:01".
        StringBuilder sb = new StringBuilder(64);
        // Each unit is taken off in turn, so the lower units only see the remainder; leftover
        // milliseconds under a second are dropped.
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        millis -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        millis -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        // Days are folded into the hours, so the hours can exceed two digits, for example 5 days
        // gives "120:00:00".
        sb.append(String.format("%02d", 24L * days + hours));
        sb.append(":");
        sb.append(String.format("%02d", minutes));
        sb.append(":");
        sb.append(String.format("%02d", seconds));
        return sb.toString();
    }
}
