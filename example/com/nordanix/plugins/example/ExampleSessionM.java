package com.nordanix.plugins.example;

import com.nordanix.plugins.aads.unity.UnitySessionM;

import java.util.Arrays;

/**
 * SessionM as Unity calls it: a session for the app, one action logged, then the user info and the
 * achievement the action earned.
 */
public class ExampleSessionM {
    public static void run() {
        System.out.println("== aads: SessionM: a session, one action, the user info");
        UnitySessionM sessionM = new UnitySessionM("example-app-id", "SessionMListener");
        sessionM.logAction("level_complete");
        System.out.println("getUserInfo: " + Arrays.toString(sessionM.getUserInfo()));
        System.out.println("getLastUnclaimedAchievement: " + Arrays.toString(sessionM.getLastUnclaimedAchievement()));
        sessionM.destroy();
    }
}
