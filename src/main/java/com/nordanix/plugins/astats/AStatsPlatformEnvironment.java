package com.nordanix.plugins.astats;

import android.app.Activity;

/**
 * What the stats plug-ins need of the program that hosts them.
 */
public interface AStatsPlatformEnvironment
{
    /**
     * Throws IllegalStateException if the host has no activity.
     */
    Activity getCurrentActivity();
}
