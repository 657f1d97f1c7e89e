package com.nordanix.plugins.aads.util;

import android.os.SystemClock;

/**
 * A one-shot countdown without a callback: running from start() until the time has passed or
 * cancel() is called. Safe to use from any thread.
 */
public class KitchenTimer
{
    private boolean _running;
    private long _endTime;

    public synchronized void start(long timeoutMs)
    {
        _endTime = SystemClock.elapsedRealtime() + timeoutMs;
        _running = true;
    }

    public synchronized void cancel()
    {
        _running = false;
    }

    public synchronized boolean isRunning()
    {
        if (_running && SystemClock.elapsedRealtime() >= _endTime)
        {
            _running = false;
        }
        return _running;
    }
}
