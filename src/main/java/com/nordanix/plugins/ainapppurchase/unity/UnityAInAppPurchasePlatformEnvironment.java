/*
 * Supplies the purchase library with the Android activity and build properties taken from Unity's
 * player. The constructor needs a live current activity, otherwise the IllegalStateException from
 * getCurrentActivity propagates. Properties are built once from the application context and the
 * given directory.
 */
package com.nordanix.plugins.ainapppurchase.unity;

import android.app.Activity;
import android.content.Context;

import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.PropertiesReader;
import com.nordanix.plugins.ainapppurchase.common.PropertiesHelper;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class UnityAInAppPurchasePlatformEnvironment implements AInAppPurchasePlatformEnvironment {
    private PropertiesReader properties;
    
    public UnityAInAppPurchasePlatformEnvironment(File externalPublicDirectory) {
        Activity activity = getCurrentActivity();
        Context applicationContext = activity.getApplicationContext();
        properties = new PropertiesHelper(applicationContext, externalPublicDirectory);
    }
    
    @Override
    public PropertiesReader getBuildProperties() {
        return properties;
    }

    @Override
    public Activity getCurrentActivity() {
        // Read fresh on every call, so it returns whichever activity Unity currently holds.
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            throw new IllegalStateException("Unity activity is dead");
        }
        return activity;
    }
}
