package com.nordanix.plugins.aads.util;

import android.os.SystemClock;

/**
 * A one-shot countdown without a callback: running from start() until the time has passed or
 * cancel() is called. Safe to use from any thread.
 */
public class KitchenTimer
{
    private long _endTime;

    public synchronized void start(long timeoutMs)
    {
        _endTime = SystemClock.elapsedRealtime() + timeoutMs;
    }

    public synchronized void cancel()
    {
        _endTime = 0;
    }

    public synchronized boolean isRunning()
    {
        return SystemClock.elapsedRealtime() < _endTime;
    }
}
