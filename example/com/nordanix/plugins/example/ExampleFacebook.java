package com.nordanix.plugins.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.LocalGraph;
import com.nordanix.plugins.asocial.facebook.FacebookImpl;

import org.robolectric.shadows.ShadowActivity;

/**
 * Unity's part for Facebook: makes the plug-in and logs in (the user accepts the login screen;
 * the friends who play are listed), reads the user info, posts to the feed (the user grants the
 * publish permission) and reads the post back with FQL, then logs out.
 */
public class ExampleFacebook {
    public static void run(Activity activity) {
        System.out.println("== asocial: Facebook login, user info, a post read back");
        FacebookImpl facebook = new FacebookImpl();
        facebook.Init("FacebookManager");
        LocalGraph.addFriend(activity, "1001", "Ana", true); // friends on the service, one of them plays
        LocalGraph.addFriend(activity, "1002", "Bo", false);
        facebook.Login();
        userAccepts(activity, "login");
        System.out.println("GetUserInfo(\"name\") = " + facebook.GetUserInfo("name") + ", GetAppID() = " + facebook.GetAppID());

        Bundle story = new Bundle();
        story.putString("message", "I reached level 3!");
        facebook.Post(story, false);
        userAccepts(activity, "publish permission");
        FacebookImpl.FQLQuery("SELECT post_id, message FROM stream WHERE actor_id = me()");
        idle();

        facebook.Logout();
        idle();
    }

    /** Facebook's screen was started for a result; the user accepts it. */
    private static void userAccepts(Activity activity, String screen) {
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("Facebook " + screen + " screen (request code " + started.requestCode + "): the user accepts");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
