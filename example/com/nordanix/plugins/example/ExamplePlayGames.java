/*
 * Exercises the Play Games glue as a Unity host would. It supplies an environment that returns the
 * activity and a dynamic proxy for the callbacks that prints each call, constructs
 * PlayGameServicesGlu and from then on calls only its static methods. It signs in by answering the
 * sign-in screen with RESULT_OK, unlocks and loads an achievement, submits and loads scores, and
 * saves and reloads a cloud save. Last, it stops the activity and reopens it with an invitation
 * hint. The main looper is drained after each step that posts work, so the callback lines print
 * before the getters are read.
 */
package com.nordanix.plugins.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.basegameutils.GameHelper;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesCallbacks;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Unity's part for Play Games: the host hands in the environment and a proxy of the callbacks
 * (here printing each call), then signs in, unlocks an achievement, reads a score back and reads
 * a cloud save back, and opens the game again from a notification of an invitation.
 */
public class ExamplePlayGames {
    public static void run(ActivityController<? extends Activity> unity) {
        final Activity activity = unity.get();
        System.out.println("== asocial: Play Games sign-in, achievement, score, cloud save");
        // The environment is given as a lambda, its single method always returning this activity.
        ASocialPlatformEnvironment environment = () -> activity;
        PlayGameServicesCallbacks callbacks = (PlayGameServicesCallbacks) Proxy.newProxyInstance(
                PlayGameServicesCallbacks.class.getClassLoader(), new Class<?>[] { PlayGameServicesCallbacks.class },
                (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder("callback " + method.getName() + "(");
                    // A proxy handler gets null args for a method with no parameters, hence the
                    // null check. byte[] arguments print as UTF-8 text so cloud data is readable.
                    for (int i = 0; args != null && i < args.length; i++) {
                        call.append(i > 0 ? ", " : "").append(args[i] instanceof byte[]
                                ? "\"" + new String((byte[]) args[i], StandardCharsets.UTF_8) + "\"" : args[i]);
                    }
                    System.out.println(call.append(")"));
                    // Every callback call returns null, which Java accepts for void and reference
                    // return types.
                    return null;
                });
        // The instance is not kept; every later call goes through the static methods.
        new PlayGameServicesGlu(environment, callbacks);
        PlayGameServicesGlu.Init(GameHelper.CLIENT_ALL);

        PlayGameServicesGlu.SignIn();
        idle();
        // The sign-in screen comes up; the player signs in.
        ShadowActivity.IntentForResult signInScreen = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("screen " + signInScreen.intent.getAction() + " rc=" + signInScreen.requestCode + " -> RESULT_OK");
        // receiveResult delivers RESULT_OK to the activity's onActivityResult for this request.
        // From there AUnityInstallerActivity passes it to its listeners and its ON_ACTIVITY_RESULT
        // broadcast, the same path a real screen's result takes.
        shadowOf(activity).receiveResult(signInScreen.intent, Activity.RESULT_OK, null);
        idle();
        System.out.println("SignedIn() = " + PlayGameServicesGlu.SignedIn() + ", GetDisplayName() = " + PlayGameServicesGlu.GetDisplayName());

        PlayGameServicesGlu.UnlockAchievement("achievement_first_win", false);
        PlayGameServicesGlu.LoadAchievements(false);
        idle();
        System.out.println("GetAchievementProgress(achievement_first_win) = "
                + PlayGameServicesGlu.GetAchievementProgress("achievement_first_win"));

        PlayGameServicesGlu.SubmitScore("leaderboard_high_scores", 1200, false);
        PlayGameServicesGlu.LoadTopScores("leaderboard_high_scores", 2, 0, 25);
        idle();
        System.out.println("GetCountForRetrievedLeaderboards(leaderboard_high_scores) = "
                + PlayGameServicesGlu.GetCountForRetrievedLeaderboards("leaderboard_high_scores"));
        System.out.println("GetLeaderboardInfoForIndex(leaderboard_high_scores, 0) = "
                + PlayGameServicesGlu.GetLeaderboardInfoForIndex("leaderboard_high_scores", 0));

        // The payload is encoded as UTF-8 and GetcloudSave is decoded the same way below, so the
        // text should read back unchanged.
        PlayGameServicesGlu.saveToCloud("Level 3, 1200 points", "level=3;score=1200".getBytes(StandardCharsets.UTF_8), null, 0, 0);
        idle();
        PlayGameServicesGlu.loadFromCloud();
        idle();
        System.out.println("GetDescriptor() = " + PlayGameServicesGlu.GetDescriptor() + ", GetcloudSave() = "
                + new String(PlayGameServicesGlu.GetcloudSave(), StandardCharsets.UTF_8));

        System.out.println("-- the player leaves the game and opens it again from the notification of Bob's invitation");
        // The hint is handed over while the activity is stopped, and only then are restart and
        // resume run, the order a reopen from the notification has.
        unity.pause().stop();
        Bundle hint = new Bundle();
        hint.putParcelable(Multiplayer.EXTRA_INVITATION, Games.Invitations.receive(new Player("friend_2", "Bob")));
        GoogleApiClient.openFromNotification(hint);
        unity.restart().resume();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
