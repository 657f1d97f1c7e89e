/*
 * Starts AD-X tracking on the host's current activity. Because getCurrentActivity throws
 * IllegalStateException when there is no activity, init must run only after one exists.
 */
package com.nordanix.plugins.astats.adx;

import com.adx.AdXTracker;
import com.nordanix.plugins.astats.AStatsPlatformEnvironment;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Starts AD-X install and conversion tracking for the current activity.
 */
public class AdX
{
    private static final XLogger sLog = XLoggerFactory.getXLogger(AdX.class);

    public static void init(AStatsPlatformEnvironment platformEnvironment, boolean sandbox, boolean debug)
    {
        sLog.entry(platformEnvironment, sandbox, debug);
        AdXTracker.start(platformEnvironment.getCurrentActivity(), sandbox, debug);
    }
}
