/*
 * Exercises FacebookImpl as Unity calls it, with the installer activity as host. Login and
 * permission screens are started for result and answered through the shadow activity, so each
 * result travels back through the activity and ASocial to the session. Messages to Unity are
 * recorded by the UnityMessages rule and begin with the name given to Init. LocalGraph supplies
 * friends and stores posts and requests, which FQL queries then read back. tearDown clears the
 * FacebookImpl singleton, the active session and ASocial's bundle, which are static and would
 * otherwise carry a session into the next test.
 */
package com.nordanix.plugins.asocial.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.LocalGraph;
import com.facebook.Session;
import com.nordanix.plugins.AUnityInstaller.AUnityInstallerActivity;
import com.nordanix.plugins.UnityMessages;
import com.nordanix.plugins.asocial.ASocial;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookImplTest {
    @Rule
    public UnityMessages unity = new UnityMessages();

    /**
     * Kept so tests can drive the activity's lifecycle, such as saving its state.
     */
    private ActivityController<AUnityInstallerActivity> controller;
    private Activity activity;
    /**
     * The expected user id. Posts are expected to be named with this id, an underscore and a
     * counter starting at 1.
     */
    private final String me = String.valueOf(android.os.Process.myUid());

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(AUnityInstallerActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        FacebookImpl.mInstance = null;
        Session.setActiveSession(null);
        ASocial.SetBundleInstance(null);
    }

    /** The login or permission screen answers through the activity (and so ASocial and FacebookGlu). */
    private void answerScreen(int resultCode) {
        // Removes the screen from the queue, so each call answers a different screen; a call with
        // no screen waiting gets null and throws a NullPointerException.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ASocial.FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1, started.requestCode);
        // receiveResult hands the result to the activity's onActivityResult with the request code
        // it was started with. idle then delivers the posted state changes.
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Leaves four messages recorded: OPENING, OPENED, the friends list and the user info. This is
     * why later tests slice from index 4.
     */
    private FacebookImpl loggedIn() {
        FacebookImpl facebook = new FacebookImpl();
        facebook.Init("FB");
        facebook.Login();
        idle();
        answerScreen(Activity.RESULT_OK);
        return facebook;
    }

    /**
     * Takes alternating keys and values; an odd count reads past the end and throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Bundle bundle(String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return bundle;
    }

    @Test
    public void loginSendsEachStateThenFriendsAndUserInfo() {
        // Only the friend added with true is expected in the friends list sent to Unity.
        LocalGraph.addFriend(activity, "1001", "Ana", true);
        LocalGraph.addFriend(activity, "1002", "Bo", false);
        FacebookImpl facebook = loggedIn();

        assertEquals(Arrays.asList("FB onFacebookLoginComplete OPENING", "FB onFacebookLoginComplete OPENED",
                "FB onFacebookFriendsListRetreived [{\"name\":\"Ana\",\"uid\":\"1001\"}]", "FB onUserInfoRetreivalSuccess "),
                unity.messages());
        assertEquals(me, facebook.GetUserInfo("id"));
        assertEquals(System.getProperty("user.name"), facebook.GetUserInfo("name"));
        assertEquals("123456789012345", facebook.GetAppID());
    }

    @Test
    public void sessionStatesReachUnityOncePerChange() {
        FacebookImpl facebook = new FacebookImpl();
        facebook.Init("FB");
        facebook.Login();
        idle();
        // A cancelled login screen ends in CLOSED_LOGIN_FAILED, and the onResume after it must not
        // send that state again.
        answerScreen(Activity.RESULT_CANCELED);
        facebook.onResume();
        idle();
        assertEquals(Arrays.asList("FB onFacebookLoginComplete OPENING", "FB onFacebookLoginComplete CLOSED_LOGIN_FAILED"), unity.messages());

        // A closed session is replaced by a new one on the next Login; its token is cached, so a
        // later Init opens without the login screen.
        facebook.Login();
        idle();
        answerScreen(Activity.RESULT_OK);
        Session.setActiveSession(null);
        new FacebookImpl().Init("FB");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Messages 2 to 8 are the second login's four, then three for the reopened session. The
        // reopened session sends no OPENING because it never shows the screen.
        assertEquals(Arrays.asList("FB onFacebookLoginComplete OPENING", "FB onFacebookLoginComplete OPENED",
                "FB onFacebookFriendsListRetreived []", "FB onUserInfoRetreivalSuccess ", "FB onFacebookLoginComplete OPENED",
                "FB onFacebookFriendsListRetreived []", "FB onUserInfoRetreivalSuccess "), unity.messages().subList(2, 9));
    }

    @Test
    public void postAsksForPublishPermissionThenPostsAndQueriesReadItBack() {
        FacebookImpl facebook = loggedIn();
        // Without publish permission, the post first starts a permission screen. Answering it
        // sends OPENED_TOKEN_UPDATED and then publishes the waiting post as id _1.
        facebook.Post(bundle("message", "Level 3 done"), false);
        idle();
        answerScreen(Activity.RESULT_OK);
        FacebookImpl.FQLQuery("SELECT post_id, message FROM stream WHERE actor_id = me()");
        // With true, a dialog is shown instead. The positive button publishes the post as _2 and
        // the negative one reports cancelled.
        facebook.Post(bundle("name", "High score", "description", "1200 points"), true);
        idle();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        facebook.Post(bundle("name", "Another"), true);
        idle();
        clickDialog(AlertDialog.BUTTON_NEGATIVE);

        // The friends list and user info are expected again after the token update. The FQL result
        // follows them because no idle runs between the query and the next post.
        assertEquals(Arrays.asList("FB onFacebookLoginComplete OPENED_TOKEN_UPDATED", "FB onFacebookPostFeedComplete success|" + me + "_1",
                "FB onFacebookFriendsListRetreived []", "FB onUserInfoRetreivalSuccess ",
                "FB onFQLQueryComplete [{\"post_id\":\"" + me + "_1\",\"message\":\"Level 3 done\"}]",
                "FB onFacebookPostFeedComplete success|" + me + "_2", "FB onFacebookPostFeedComplete cancelled"),
                unity.messages().subList(4, 11));
    }

    @Test
    public void requestDialogSendsSucceedsCancelsOrFailsWithoutSession() {
        FacebookImpl facebook = new FacebookImpl();
        facebook.Init("FB");
        // Before login, the request dialog fails at once with the session-not-open exception,
        // which becomes message 0.
        facebook.Request(false, bundle("message", "Come play"));
        idle();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        facebook.Login();
        idle();
        answerScreen(Activity.RESULT_OK);
        // After the login's four messages, the send, the cancel and the FQL read are messages 5, 6
        // and 7. The read returns only the request that was actually sent.
        facebook.Request(false, bundle("message", "Come play", "to", "42"));
        idle();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        facebook.Request(false, bundle("message", "Again"));
        idle();
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        FacebookImpl.FQLQuery("SELECT message, to FROM apprequest WHERE sender_uid = me()");
        idle();

        assertEquals(Arrays.asList("FB onFacebookRequestComplete failed|com.facebook.FacebookException: Attempted to use a session that was not open.",
                "FB onFacebookRequestComplete success", "FB onFacebookRequestComplete cancelled",
                "FB onFQLQueryComplete [{\"message\":\"Come play\",\"to\":\"42\"}]"), Arrays.asList(unity.messages().get(0),
                unity.messages().get(5), unity.messages().get(6), unity.messages().get(7)));
    }

    @Test
    public void beforeLoginPostAndPermissionWaitAndAFailedQueryIsQuiet() {
        FacebookImpl facebook = new FacebookImpl();
        facebook.Init("FB");
        // None of these may start a screen or send a message while no session is open.
        facebook.Post(bundle("message", "Too early"), false);
        facebook.RequestPermission("publish_actions");
        FacebookImpl.FQLQuery("SELECT uid FROM user WHERE uid = me()");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Collections.emptyList(), unity.messages());
    }

    @Test
    public void initFromUnitysThreadMigratesAnOldTokenAndForwardsTheLifecycle() throws Exception {
        // An access token stored under access_token in the shared preferences is expected to open
        // the session at Init without a login screen.
        activity.getSharedPreferences(ASocial.SHAREDPREF_NAME, 0).edit().putString("access_token", "old-token").commit();
        final FacebookImpl facebook = new FacebookImpl();
        // Init runs on a separate thread, as Unity's calls do; get waits for it and rethrows any
        // exception it threw.
        FutureTask<Void> init = new FutureTask<Void>(new Runnable() {
            public void run() {
                facebook.Init("FB");
            }
        }, null);
        new Thread(init).start();
        init.get();
        // Work that Init posted to the main thread runs here.
        idle();
        // These lifecycle calls and the state save must not throw or change the token.
        facebook.onResume();
        facebook.onPause();
        controller.saveInstanceState(new Bundle());
        assertEquals("old-token", facebook.GetAccessToken());
        assertEquals("FB onFacebookLoginComplete OPENED", unity.messages().get(0));
    }

    @Test
    public void permissionsLogoutAndUserInfoGetters() {
        // Requesting publish_actions starts a permission screen. Once it is answered the
        // permission is held, no toast is shown and the token is unchanged.
        FacebookImpl facebook = loggedIn();
        String token = facebook.GetAccessToken();
        assertFalse(facebook.HasPermission("publish_actions"));
        facebook.RequestPermission("publish_actions");
        idle();
        answerScreen(Activity.RESULT_OK);
        assertTrue(facebook.HasPermission("publish_actions"));
        assertNull(ShadowToast.getLatestToast());
        assertEquals(token, facebook.GetAccessToken());

        // Logout sends CLOSED as the last message. After that the getters return empty or null,
        // and no permission is reported.
        facebook.Logout();
        idle();
        assertEquals("FB onFacebookLoginComplete CLOSED", unity.messages().get(unity.messages().size() - 1));
        assertEquals("", facebook.GetAppID());
        assertNull(facebook.GetAccessToken());
        assertNull(facebook.GetUserInfo("name"));
        assertFalse(facebook.HasPermission("publish_actions"));
    }

    @Test
    public void activityResultsAndSavedStateReachFacebookThroughASocial() {
        // Static entry points called before any FacebookImpl exists must not throw.
        ASocial.onActivityResult(ASocial.FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1, Activity.RESULT_OK, null);
        ASocial.onSaveInstanceState(new Bundle());

        FacebookImpl facebook = loggedIn();
        facebook.Post(bundle("message", "Saved across"), false);
        idle();
        // While the post waits for permission, saving state records pendingPublishReauthorization,
        // and ASocial keeps the very bundle it was given.
        Bundle outState = new Bundle();
        controller.saveInstanceState(outState);
        assertTrue(outState.getBoolean("pendingPublishReauthorization"));
        assertSame(outState, ASocial.mSavedInstanceState);

        // Answering the screen after the save still publishes the waiting post.
        answerScreen(Activity.RESULT_OK);
        assertTrue(unity.messages().contains("FB onFacebookPostFeedComplete success|" + me + "_1"));
    }
}
