package com.nordanix.plugins.astats.nanigans;

import com.nanigans.NanigansTracker;
import com.nordanix.plugins.astats.AStatsPlatformEnvironment;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Starts Nanigans install tracking for the current activity, sent to the given app id and server.
 */
public class GluNanigans
{
    private static final XLogger sLog = XLoggerFactory.getXLogger(GluNanigans.class);

    public static void init(AStatsPlatformEnvironment platformEnvironment, String appId, String baseUrl, boolean sandbox, boolean debug)
    {
        sLog.entry(platformEnvironment, appId, baseUrl, sandbox, debug);
        NanigansTracker.start(platformEnvironment.getCurrentActivity(), appId, baseUrl, sandbox, debug);
    }
}
