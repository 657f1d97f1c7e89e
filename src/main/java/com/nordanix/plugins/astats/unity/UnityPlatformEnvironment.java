package com.nordanix.plugins.astats.unity;

import com.nordanix.plugins.astats.AStatsPlatformEnvironment;

/**
 * Supplies the current activity from the Unity player, read on every call as the ads plug-ins'
 * environment does. One instance serves every stats plug-in.
 */
public class UnityPlatformEnvironment extends com.nordanix.plugins.aads.unity.UnityPlatformEnvironment implements AStatsPlatformEnvironment {
    private static final UnityPlatformEnvironment sInstance = new UnityPlatformEnvironment();

    public static UnityPlatformEnvironment getInstance() {
        return sInstance;
    }
}
