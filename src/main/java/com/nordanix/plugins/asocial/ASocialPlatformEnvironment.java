package com.nordanix.plugins.asocial;

import android.app.Activity;

/**
 * What the social plug-in needs of the program that hosts it. Unity hands one in to
 * PlayGameServicesGlu.
 */
public interface ASocialPlatformEnvironment {
    /**
     * Throws IllegalStateException if the host has no activity.
     */
    Activity getCurrentActivity();
}
