/*
 * Drives PlayGameServicesGlu's static API as Unity does. setUp builds the installer activity,
 * wraps the callbacks interface in a proxy that records each call as its method name followed by
 * its arguments, builds the glue on the activity and runs Init. Screens that the Games API starts
 * for result are answered through answer, which checks their action and request code first. Games,
 * AppStateManager, Requests and Plus keep their data in shared objects, which tests seed with
 * define, receive or writeFromAnotherDevice to play the server and other players. Because those
 * objects and the glue's instances outlive a test, tearDown signs out and resets them by
 * reflection.
 */
package com.nordanix.plugins.asocial.playgameservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.nordanix.plugins.AUnityInstaller.AUnityInstallerActivity;
import com.nordanix.plugins.asocial.basegameutils.GameHelper;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.quest.QuestEntity;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.Plus;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Play Games as Unity drives it: the installer activity (with ASocial as its listener) and a
 * proxy of the callbacks, as the host hands one in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGameServicesGluTest {
    /**
     * Holds the files that real-time messages are spooled to.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Recorded callback calls, for example "onQuestsLoaded 1". Tests usually clear it and compare
     * whole lists in order.
     */
    private final List<String> calls = new ArrayList<String>();
    /**
     * The activity controller, used to pause, stop, restart and resume the game.
     */
    private ActivityController<AUnityInstallerActivity> unity;
    private Activity activity;

    @Before
    public void setUp() {
        unity = Robolectric.buildActivity(AUnityInstallerActivity.class).setup();
        activity = unity.get();
        // The proxy returns null for every call, which suits void methods. A callback with a
        // primitive return type would make the proxy throw a NullPointerException.
        PlayGameServicesCallbacks callbacks = (PlayGameServicesCallbacks) Proxy.newProxyInstance(
                PlayGameServicesCallbacks.class.getClassLoader(), new Class<?>[] { PlayGameServicesCallbacks.class },
                (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(method.getName());
                    // args is null for methods without parameters. Byte arrays become UTF-8 text,
                    // so payloads such as "100 gems" read as text in the expected strings.
                    for (Object arg : args != null ? args : new Object[0]) {
                        call.append(' ').append(arg instanceof byte[] ? new String((byte[]) arg, StandardCharsets.UTF_8) : arg);
                    }
                    calls.add(call.toString());
                    return null;
                });
        // The instance is not kept; from here on the glue is used only through static methods.
        new PlayGameServicesGlu(() -> activity, callbacks);
        PlayGameServicesGlu.Init(GameHelper.CLIENT_ALL);
    }

    /** One impl per process is the design; each test starts its own, signed out, with no saves or requests on the service. */
    @After
    public void tearDown() throws Exception {
        PlayGameServicesGlu.SignOut();
        idle();
        // Both fields are static, so setting them with a null receiver clears them and the next
        // Init builds a fresh impl.
        for (Field field : new Field[] { PlayGameServicesGlu.class.getDeclaredField("pgsHandle"),
                PlayGameServicesImpl.class.getDeclaredField("instance") }) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // Clears the current and the older cloud save stores, so no save from one test appears as
        // a conflict in the next.
        for (Field field : new Field[] { Snapshots.class.getDeclaredField("mServer"), Snapshots.class.getDeclaredField("mLocal"),
                AppStateManager.class.getDeclaredField("sServer"), AppStateManager.class.getDeclaredField("sLocal") }) {
            field.setAccessible(true);
            ((Map<?, ?>) field.get(Games.Snapshots)).clear();
        }
        // Empties the request inbox so gifts and wishes do not leak into later tests.
        Field inbox = Requests.class.getDeclaredField("mInbox");
        inbox.setAccessible(true);
        ((Map<?, ?>) inbox.get(Games.Requests)).clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the Games screen started last with the result the player chooses. */
    private Intent answer(String action, int requestCode, int resultCode, Intent data) {
        // Removes the screen from the queue; if none was started, the null result makes the next
        // line throw.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, screen.intent.getAction());
        assertEquals(requestCode, screen.requestCode);
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        idle();
        // Returned so callers can read the screen's extras or pass the intent on to
        // Requests.receive.
        return screen.intent;
    }

    private void signIn() {
        PlayGameServicesGlu.SignIn();
        idle();
        answer("com.google.android.gms.SIGN_IN", 9001, Activity.RESULT_OK, null);
        // Cleared so tests see only the calls made after sign-in.
        calls.clear();
    }

    @Test
    public void signInSignOutAndSignInAgainOnStart() {
        PlayGameServicesGlu.SignIn();
        idle();
        // A cancelled sign-in screen reports onConnectionFailedToPGS and leaves the player signed
        // out.
        answer("com.google.android.gms.SIGN_IN", 9001, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("onConnectionFailedToPGS"), calls);
        assertFalse(PlayGameServicesGlu.SignedIn());

        calls.clear();
        signIn();
        PlayGameServicesGlu.Init(GameHelper.CLIENT_ALL);
        assertTrue("a second Init keeps the signed-in impl", PlayGameServicesGlu.SignedIn());
        // The default here is false, so the assertion passes only if sign-in actually stored true.
        assertTrue(activity.getSharedPreferences("asocial", Context.MODE_PRIVATE).getBoolean("GGS_AutoLogin", false));

        // Stopping the activity disconnects. With the auto-login preference set, restart and
        // resume are expected to reconnect and report onConnectedToPGS.
        unity.pause().stop();
        assertFalse(PlayGameServicesGlu.SignedIn());
        unity.restart().resume();
        idle();
        assertTrue(PlayGameServicesGlu.SignedIn());
        assertTrue(calls.contains("onConnectedToPGS"));

        PlayGameServicesGlu.SignOut();
        idle();
        assertFalse(PlayGameServicesGlu.SignedIn());
        // Here the default is true, so the assertion passes only if sign-out stored false.
        assertFalse(activity.getSharedPreferences("asocial", Context.MODE_PRIVATE).getBoolean("GGS_AutoLogin", true));
    }

    @Test
    public void achievementsUnlockUpdateAndProgress() {
        Games.Achievements.define("CgkIachievementCollector", 10);
        signIn();
        PlayGameServicesGlu.UnlockAchievement("achievement_first_win", false);
        // The second update has a lower value and must leave progress at 50, neither 30 nor 80.
        PlayGameServicesGlu.UpdateAchievement("achievement_collector", 50.0f, false);
        PlayGameServicesGlu.UpdateAchievement("achievement_collector", 30.0f, false);
        PlayGameServicesGlu.LoadAchievements(false);
        idle();
        // Unlocks and updates send no callbacks; only the load does.
        assertEquals(Arrays.asList("onAchievementsRetrievalComplete"), calls);
        assertEquals(100.0f, PlayGameServicesGlu.GetAchievementProgress("achievement_first_win"), 0.0f);
        assertEquals(50.0f, PlayGameServicesGlu.GetAchievementProgress("achievement_collector"), 0.0f);

        PlayGameServicesGlu.onShowAchievementsRequested();
        // Achievements and leaderboards share request code 9002.
        answer("com.google.android.gms.games.VIEW_ACHIEVEMENTS", 9002, Activity.RESULT_OK, null);
    }

    @Test
    public void leaderboardsKeepTheBestScoreAndDescribeIt() {
        signIn();
        // Of the three scores, only the best, 1200, is expected in the retrieved entry.
        for (int score : new int[] { 900, 1200, 1000 }) {
            PlayGameServicesGlu.SubmitScore("leaderboard_high_scores", score, false);
        }
        PlayGameServicesGlu.LoadTopScores("leaderboard_high_scores", 1, 0, 10);
        // An unknown leaderboard reports a retrieval failure instead of throwing.
        PlayGameServicesGlu.PlayerCenteredScores("leaderboard_unknown", 2, 0, 10);
        idle();
        assertEquals(Arrays.asList("onLeaderboardScoresRetrievalComplete leaderboard_high_scores 1",
                "onLeaderboardScoresRetrievalFailed 1"), calls);
        assertEquals(1, PlayGameServicesGlu.GetCountForRetrievedLeaderboards("leaderboard_high_scores"));
        assertEquals("leaderboard_high_scores|CgkIleaderboardHighScores|1|1200|1|" + System.getProperty("user.name") + "|local",
                PlayGameServicesGlu.GetLeaderboardInfoForIndex("leaderboard_high_scores", 0));

        PlayGameServicesGlu.onShowLeaderboardsRequested();
        answer("com.google.android.gms.games.VIEW_LEADERBOARDS", 9002, Activity.RESULT_OK, null);
    }

    @Test
    public void questsAcceptCompleteAndClaimOnce() {
        // One day ahead: 24 × 60 × 60 × 1000 = 86,400,000 ms.
        long end = System.currentTimeMillis() + 86400000L;
        Games.Quests.define("quest_coins", "Coin collector", "CgkIeventCoinsCollected", 10, "100 gems".getBytes(StandardCharsets.UTF_8), end);
        signIn();
        PlayGameServicesGlu.QuestsList();
        // The screen's result carries the quest accepted in the Quests store, as the quests screen
        // would return it.
        answer("com.google.android.gms.games.SHOW_QUESTS", 10005, Activity.RESULT_OK,
                new Intent().putExtra("quest", Games.Quests.accept("quest_coins")));
        PlayGameServicesGlu.CountOpenQuests();
        idle();
        // The ending-soon time is the end formatted with the default date-time format, so the
        // expectation holds in any locale.
        assertEquals(Arrays.asList("onQuestAccepted", "onQuestEndingSoon " + DateFormat.getDateTimeInstance().format(end),
                "onQuestsLoaded 1"), calls);

        calls.clear();
        // 4 + 6 = 10, which matches the 10 given to define. The first completion callback is
        // expected only after the second increment.
        PlayGameServicesGlu.IncrementEventProgress("event_coins_collected", 4);
        idle();
        PlayGameServicesGlu.IncrementEventProgress("event_coins_collected", 6);
        idle();
        // The reward is still unclaimed, so this reports the same completed quest again.
        PlayGameServicesGlu.QuestRewardUnclaimed();
        idle();
        PlayGameServicesGlu.ConfirmQuestReward("quest_coins", "quest_coins_m1");
        idle();
        // Claiming the same milestone twice reports onQuestRewardPreviouslyClaimed the second
        // time.
        PlayGameServicesGlu.ConfirmQuestReward("quest_coins", "quest_coins_m1");
        idle();
        String completed = "onQuestCompleted Coin collector quest_coins quest_coins_m1 100 gems";
        assertEquals(Arrays.asList(completed, completed, "onQuestRewardClaimed", "onQuestRewardPreviouslyClaimed"), calls);
    }

    @Test
    public void realTimeMatchesCarryMessagesToTheOtherParticipant() throws Exception {
        signIn();
        // Received messages are written to this prefix plus a counter and ".txt", and Unity gets
        // the path rather than the bytes.
        String spool = folder.getRoot() + "/msg_";
        PlayGameServicesGlu.SetMPMessageDataPath(spool);
        PlayGameServicesGlu.AutoMatch(1, 1);
        idle();
        // The auto-matching message carries a generated room id, so it is checked by prefix and
        // removed before the rest are compared.
        assertTrue(calls.remove(1).startsWith("onRoomAutoMatching Room room_"));
        assertEquals(Arrays.asList("onRoomCreated p_local", "onRoomConnecting", "onPeersConnected [p_auto_1]", "onConnectedToRoom",
                "onRoomConnected"), calls);
        // The room holds the local player plus one auto-matched opponent; index 0 is the local
        // player and the room's creator.
        assertEquals(2, PlayGameServicesGlu.GetParticipantsCount());
        assertEquals("p_local", PlayGameServicesGlu.GetParticipantID());
        assertEquals("Auto-match 1", PlayGameServicesGlu.GetParticipantsDisplayNameAtIndex(1));
        assertTrue(PlayGameServicesGlu.IsParticipantAtIndexTheRoomCreator(0));

        calls.clear();
        // One message goes to all reliably and one to a single participant unreliably. Both
        // arrive, as files 0 and 1.
        PlayGameServicesGlu.SendMessage("move e2e4".getBytes(StandardCharsets.UTF_8), true);
        PlayGameServicesGlu.SendMessage("move e7e5".getBytes(StandardCharsets.UTF_8), "p_auto_1", false);
        idle();
        assertEquals(Arrays.asList("onReceivedMessage " + spool + "0.txt", "onReceivedMessage " + spool + "1.txt"), calls);
        assertEquals("move e7e5", new String(Files.readAllBytes(new File(spool + "1.txt").toPath()), StandardCharsets.UTF_8));
        PlayGameServicesGlu.LeaveMatch();
        idle();
        // Calls 0 and 1 are the two receives, so leaving the room is the third.
        assertEquals("onLeftRoom", calls.get(2));

        calls.clear();
        PlayGameServicesGlu.MPInviteStart(1, 1);
        // Cancelling opponent selection reports onUserCancelledInvitingFriends.
        answer("com.google.android.gms.games.SELECT_OPPONENTS", 10000, Activity.RESULT_CANCELED, null);
        // An invitation from another player; the idle below delivers onInvitationReceived.
        Invitation invitation = Games.Invitations.receive(new Player("friend_2", "Bob"));
        idle();
        PlayGameServicesGlu.ViewMPInvites();
        // Accepting joins the inviter's room, so the inviter is its creator and the first
        // participant.
        answer("com.google.android.gms.games.SHOW_INVITATIONS", 10001, Activity.RESULT_OK,
                new Intent().putExtra("invitation", invitation));
        assertEquals(Arrays.asList("onUserCancelledInvitingFriends 0", "onInvitationReceived " + invitation, "onJoinedRoom",
                "onRoomConnecting", "onPeersConnected [p_friend_2]", "onConnectedToRoom", "onRoomConnected"), calls);
        assertEquals("p_friend_2", PlayGameServicesGlu.GetRoomCreatorID());
        assertEquals("Bob", PlayGameServicesGlu.GetParticipantsDisplayNameAtIndex(0));

        // The inbox hands back an invitation that is no longer open: the join fails and the wait dialog goes.
        PlayGameServicesGlu.SetWaitDialogDisplay(true);
        PlayGameServicesGlu.ViewMPInvites();
        answer("com.google.android.gms.games.SHOW_INVITATIONS", 10001, Activity.RESULT_OK, new Intent().putExtra("invitation", invitation));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void giftsReachTheMapsAndLeaveThemWhenAccepted() throws Exception {
        signIn();
        // The payload array travels with the request. The send screen's intent is returned so the
        // test can deliver it to other players.
        PlayGameServicesGlu.sendGiftingRequest(GameRequest.TYPE_GIFT, "Fifty coins for you", "", new String[] { "coins", "50" }, 7);
        Intent send = answer("com.google.android.gms.games.SHOW_SEND_REQUEST", 10003, Activity.RESULT_OK, null);
        String gift = Games.Requests.receive(send, new Player("friend_3", "Carol")).getRequestId();
        // A copy received by the signed-in player is not expected among the new gifts, which hold
        // only the one from Carol.
        Games.Requests.receive(send, Games.Players.getCurrentPlayer(null));
        // This wish's data is a serialized Integer rather than a string array, so it has no
        // payload and its getter returns null.
        Intent wish = new Intent().putExtra("type", GameRequest.TYPE_WISH).putExtra("data", SerializationUtils.serialize(42));
        String badWish = Games.Requests.receive(wish, new Player("friend_4", "Eve")).getRequestId();
        idle();
        // One callback per request type, not per request.
        assertEquals(Arrays.asList("onNewGiftsReceived", "onNewWishesReceived"), calls);
        assertArrayEquals(new String[] { gift }, PlayGameServicesGlu.getNewGiftRequestIds());
        assertArrayEquals(new String[] { "coins", "50" }, PlayGameServicesGlu.getNewGiftRequestPayloadForRequestID(gift));
        assertEquals("Carol", PlayGameServicesGlu.getNewGiftRequestSenderDisplayNameForRequestID(gift));
        assertNull(PlayGameServicesGlu.getNewWishRequestPayloadForRequestID(badWish));

        calls.clear();
        // Choosing the gift in the inbox moves it to the pending accepted list.
        PlayGameServicesGlu.viewGiftingInbox();
        answer("com.google.android.gms.games.SHOW_REQUEST_INBOX", 10002, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("requests", new ArrayList<String>(Arrays.asList(gift))));
        assertArrayEquals(new String[] { gift }, PlayGameServicesGlu.getPendingAcceptedRequestIds());
        // Accepting removes the gift from both the new and the pending lists and sends
        // onNewGiftsReceived again.
        PlayGameServicesGlu.acceptPendingRequest(gift);
        idle();
        assertEquals(Arrays.asList("onNewGiftsReceived"), calls);
        assertArrayEquals(new String[0], PlayGameServicesGlu.getNewGiftRequestIds());
        assertArrayEquals(new String[0], PlayGameServicesGlu.getPendingAcceptedRequestIds());
    }

    @Test
    public void giftsAndWishesWaitingAtSignInCanBeReadAfterTheLoad() {
        Intent send = new Intent().putExtra("type", GameRequest.TYPE_GIFT).putExtra("data", SerializationUtils.serialize(50));
        String gift = Games.Requests.receive(send, new Player("friend_3", "Carol")).getRequestId();
        // The same intent is reused with its type changed to wish. Both requests wait in the inbox
        // before sign-in, and the sign-in load makes their senders readable.
        String wish = Games.Requests.receive(send.putExtra("type", GameRequest.TYPE_WISH), new Player("friend_4", "Eve")).getRequestId();
        signIn();
        assertEquals("Carol", PlayGameServicesGlu.getNewGiftRequestSenderDisplayNameForRequestID(gift));
        assertEquals("Eve", PlayGameServicesGlu.getNewWishRequestSenderDisplayNameForRequestID(wish));
    }

    /** The player leaves the game and comes back to it, through a Play Games notification carrying this hint (or none). */
    private void openFromNotification(Bundle hint) {
        unity.pause().stop();
        idle();
        comeBack(hint);
    }

    private void comeBack(Bundle hint) {
        // The hint is set before the restart, so the reconnect after resume finds it. calls is
        // cleared so only what the return produces is compared.
        GoogleApiClient.openFromNotification(hint);
        calls.clear();
        unity.restart().resume();
        idle();
    }

    @Test
    public void notificationsOpenTheGameAtTheirInvitationQuestOrRequests() {
        QuestEntity quest = Games.Quests.define("quest_coins", "Coin collector", "CgkIeventCoinsCollected", 10,
                "100 gems".getBytes(StandardCharsets.UTF_8), System.currentTimeMillis() + 86400000L);
        signIn();
        // While the game is stopped, an arriving invitation must not reach Unity.
        unity.pause().stop();
        calls.clear();
        Bundle hint = new Bundle();
        Invitation invitation = Games.Invitations.receive(new Player("friend_2", "Bob"));
        hint.putParcelable(Multiplayer.EXTRA_INVITATION, invitation);
        idle();
        assertTrue(calls.isEmpty());
        comeBack(hint);
        // On return, the invitation is reported exactly once, with its id.
        assertEquals("onInvitationReceived " + invitation.getInvitationId(), calls.get(0));
        assertEquals(1, calls.stream().filter(c -> c.startsWith("onInvitationReceived")).count());
        // A later return without a hint must not report the same invitation again.
        openFromNotification(null);
        assertTrue(calls.contains("onConnectedToPGS"));
        assertFalse(calls.stream().anyMatch(c -> c.startsWith("onInvitationReceived")));

        hint = new Bundle();
        hint.putParcelable(Quests.EXTRA_QUEST, quest);
        // A quest hint makes ShowAcceptQuestUI open that quest's screen, and the returned intent
        // names the quest.
        openFromNotification(hint);
        PlayGameServicesGlu.ShowAcceptQuestUI();
        assertEquals("quest_coins", answer("com.google.android.gms.games.SHOW_QUEST", 10005, Activity.RESULT_CANCELED, null)
                .getStringExtra("quest_id"));

        Intent send = new Intent().putExtra("type", GameRequest.TYPE_GIFT).putExtra("data", SerializationUtils.serialize(50));
        String gift = Games.Requests.receive(send, new Player("friend_3", "Carol")).getRequestId();
        hint = new Bundle();
        hint.putStringArrayList(Requests.EXTRA_REQUESTS, new ArrayList<String>(Arrays.asList(gift)));
        // A requests hint puts the named gift in the pending accepted list, ready to be accepted
        // just as one chosen in the inbox.
        openFromNotification(hint);
        assertArrayEquals(new String[] { gift }, PlayGameServicesGlu.getPendingAcceptedRequestIds());
        PlayGameServicesGlu.acceptPendingRequest(gift);
        idle();
        assertArrayEquals(new String[0], PlayGameServicesGlu.getPendingAcceptedRequestIds());
    }

    private void awaitCall(String prefix) throws InterruptedException {
        // Polls every 20 ms for up to 250 tries, about 5 s, idling each time for work finishing on
        // other threads. On timeout it returns quietly and the next assertion fails.
        for (int i = 0; i < 250 && calls.stream().noneMatch(c -> c.startsWith(prefix)); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void cloudSaveRoundTripAndConflict() throws Exception {
        signIn();
        // No snapshot yet: the load migrates from the older cloud save, and the next save goes there, then to the snapshot.
        PlayGameServicesGlu.loadFromCloud();
        idle();
        PlayGameServicesGlu.saveToCloud("Level 3", "level=3".getBytes(StandardCharsets.UTF_8), new int[] { 0xff00ff00, 0xff00ff00 }, 1, 2);
        idle();
        PlayGameServicesGlu.loadFromCloud();
        idle();
        assertEquals(Arrays.asList("onCloudSaveData 0 0 null", "onCloudPushSuccess 0 0 null", "onCloudLoadSuccess 0 0 level=3"), calls);
        assertEquals("Level 3", PlayGameServicesGlu.GetDescriptor());

        calls.clear();
        // Another device writes a newer snapshot, so the next load finds a conflict.
        Games.Snapshots.writeFromAnotherDevice("Save", SerializationUtils.serialize("level=5".getBytes(StandardCharsets.UTF_8)),
                "Level 5 on the tablet", 0);
        PlayGameServicesGlu.loadFromCloud();
        awaitCall("onCloudConflict");
        // The conflict reports the local descriptor first and the server's second.
        assertEquals(Arrays.asList("onCloudConflict 0 null Level 3 Level 5 on the tablet"), calls);
        // The local save was given an image array and the server save was not, so the server cover
        // is expected empty.
        assertTrue(PlayGameServicesGlu.LocalCoverImage().length > 0);
        assertEquals(0, PlayGameServicesGlu.ServerCoverImage().length);
        // Saves pause with the game: a resolution asked for meanwhile runs at resume, before the client is back, and fails.
        PlayGameServicesGlu.onPause();
        PlayGameServicesGlu.ResolveConflict(true);
        openFromNotification(null);
        assertEquals("onCloudLoadNetworkError 0 0 null", calls.get(0));
        calls.clear();
        PlayGameServicesGlu.loadFromCloud();
        awaitCall("onCloudConflict");
        PlayGameServicesGlu.ResolveConflict(true);
        idle();
        // Call 0 is the conflict, so the resolution's result is call 1, and it carries the
        // server's data.
        assertEquals("onCloudLoadSuccessPostConflictResolution 0 0 level=5", calls.get(1));
        assertEquals("level=5", new String(PlayGameServicesGlu.GetcloudSave(), StandardCharsets.UTF_8));

        // A failed load must not leave the save manager stuck in LOADING.
        calls.clear();
        PlayGameServicesGlu.SignOut();
        idle();
        // Signed out, this load fails; the load after signing in must still succeed.
        PlayGameServicesGlu.loadFromCloud();
        idle();
        signIn();
        PlayGameServicesGlu.loadFromCloud();
        idle();
        assertEquals(Arrays.asList("onCloudLoadSuccess 0 0 level=5"), calls);
    }

    /** The player's tablet writes the older cloud save, packed as the game packs it. */
    private static void writeFromTheTablet(int level) {
        // Slot 0 gets a serialized pair of descriptor and data, and conflict callbacks show that
        // descriptor.
        AppStateManager.writeFromAnotherDevice(0, SerializationUtils.serialize(
                new Object[] { "Level " + level + " on the tablet", ("level=" + level).getBytes(StandardCharsets.UTF_8) }));
    }

    /** Saves this level over the tablet's, then resolves the conflict as chosen and loads. */
    private void saveOverTheTabletAndResolve(int level, int tabletLevel, boolean preferServer) {
        // The tablet writes before this save, so the save meets a conflict that ResolveConflict
        // then settles.
        writeFromTheTablet(tabletLevel);
        PlayGameServicesGlu.saveToCloud("Level " + level, ("level=" + level).getBytes(StandardCharsets.UTF_8), null, 0, 0);
        idle();
        PlayGameServicesGlu.ResolveConflict(preferServer);
        idle();
        PlayGameServicesGlu.loadFromCloud();
        idle();
    }

    @Test
    public void olderCloudSaveConflictsAreResolvedEitherWay() throws Exception {
        // With Play services below 5000000, an impl started anew saves through the older cloud save.
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        services.versionCode = 4452000;
        shadowOf(activity.getPackageManager()).installPackage(services);
        // tearDown resets the impl, so the Init below starts anew and sees the installed Play
        // services version.
        tearDown();
        PlayGameServicesGlu.Init(GameHelper.CLIENT_ALL);
        signIn();
        PlayGameServicesGlu.saveToCloud("Level 3", "level=3".getBytes(StandardCharsets.UTF_8), null, 0, 0);
        idle();
        writeFromTheTablet(5);
        PlayGameServicesGlu.loadFromCloud();
        idle();
        // Preferring the server takes the tablet's level 5.
        PlayGameServicesGlu.ResolveConflict(true);
        idle();
        assertEquals(Arrays.asList("onCloudPushSuccess 0 0 null", "onCloudConflict 0 null Level 3 Level 5 on the tablet",
                "onCloudLoadSuccessPostConflictResolution 0 0 level=5"), calls);

        calls.clear();
        // Preferring the local save keeps level 6 over the tablet's 7.
        saveOverTheTabletAndResolve(6, 7, false);
        assertEquals(Arrays.asList("onCloudConflict 0 null Level 6 Level 7 on the tablet", "onCloudLoadSuccess 0 0 level=6"), calls);
    }

    @Test
    public void aConflictWhileMigratingToSnapshotsIsResolvedIntoTheSnapshot() {
        signIn();
        // The first load, with no snapshot yet, reports onCloudSaveData, and the tablet's save
        // then arrives while the migration is under way.
        PlayGameServicesGlu.loadFromCloud();
        idle();
        saveOverTheTabletAndResolve(3, 5, true);
        assertEquals(Arrays.asList("onCloudSaveData 0 0 null", "onCloudConflict 0 null Level 3 Level 5 on the tablet",
                "onCloudPushSuccess 0 0 null", "onCloudLoadSuccess 0 0 level=5"), calls);
        // Resolving toward the server writes the tablet's save into the snapshot, so its
        // descriptor is now current.
        assertEquals("Level 5 on the tablet", PlayGameServicesGlu.GetDescriptor());
    }

    @Test
    public void googlePlusFriendsSharesAndPrompts() {
        // A connected person who plays the app; the test reads back the id, display name and name.
        Plus.PeopleApi.addConnected("g_1", "Dana");
        signIn();
        PlayGameServicesGlu.GetPeoplePlayingApp();
        idle();
        assertEquals(Arrays.asList("onPeopleLoaded success"), calls);
        assertEquals(1, PlayGameServicesGlu.GetFriendsCount());
        assertEquals("g_1 Dana Dana", PlayGameServicesGlu.GetFriendsIDAtIndex(0) + " " + PlayGameServicesGlu.GetFriendsDisplayNameAtIndex(0)
                + " " + PlayGameServicesGlu.GetFriendsNameAtIndex(0));

        // The install invite and the shared post each start an intent for result carrying the
        // given text.
        PlayGameServicesGlu.InviteToInstallApp("Come and play", "https://example.com/install", "https://example.com/game");
        Intent invite = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Come and play", invite.getStringExtra(Intent.EXTRA_TEXT));
        PlayGameServicesGlu.ShareAPost("New high score!", "https://example.com/score");
        assertEquals("New high score!", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals(0, PlayGameServicesGlu.IsPlayGameServicesAvailable());
        assertEquals("Sign in", PlayGameServicesGlu.GetStringUsingResourceName("sign_in"));
        // A missing string resource yields an empty string rather than null or an exception.
        assertEquals("", PlayGameServicesGlu.GetStringUsingResourceName("no_such_string"));
        PlayGameServicesGlu.SignOut();
        idle();
        // While signed out, the prompt shows a dialog. Its positive button starts the sign-in
        // screen, and answering OK signs the player in.
        PlayGameServicesGlu.DisplaySignInMessage();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Google+ sign-in", shadowOf(prompt).getTitle());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        answer("com.google.android.gms.SIGN_IN", 9001, Activity.RESULT_OK, null);
        assertTrue(PlayGameServicesGlu.SignedIn());
    }
}
