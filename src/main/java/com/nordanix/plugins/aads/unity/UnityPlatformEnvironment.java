package com.nordanix.plugins.aads.unity;

import android.app.Activity;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.unity3d.player.UnityPlayer;

/**
 * Supplies the current activity from the Unity player. Nothing is read at construction, because
 * UnityAdsFactory builds one before Unity has an activity.
 */
public class UnityPlatformEnvironment implements AAdsPlatformEnvironment {
    @Override
    public Activity getCurrentActivity() {
        // Read on every call, because the Unity player can replace its current activity.
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            throw new IllegalStateException("Unity activity is dead");
        }
        return activity;
    }
}
