package com.nordanix.plugins.aads;

import android.app.Activity;

/**
 * What the ads plug-in needs of the program that hosts it.
 */
public interface AAdsPlatformEnvironment {
    /**
     * Throws IllegalStateException if the host has no activity.
     */
    Activity getCurrentActivity();
}
