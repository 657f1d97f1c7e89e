/*
 * Limits how often interstitials are shown by storing the time of the last one in
 * SharedPreferences under a per-adapter key. canShow allows a show once timeoutMs has passed since
 * onShown last recorded a time, and the stored value carries over between runs.
 */
package com.nordanix.plugins.aads.util;

import android.content.SharedPreferences;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class SimpleAdTimer extends AdTimer
{
    private final XLogger _log = XLoggerFactory.getXLogger(getClass());
    private final SharedPreferences _prefs;
    private final String _name;
    private final long _timeoutMs;

    private long _lastInterstitialTimestamp;

    public SimpleAdTimer(SharedPreferences prefs, String adapterName, long timeoutMs)
    {
        _prefs = prefs;
        // For example, the adapter name "myAdapter" gives the key
        // MYADAPTER_LAST_INTERSTITIAL_TIMESTAMP.
        _name = String.format("%s_LAST_INTERSTITIAL_TIMESTAMP", adapterName.toUpperCase());
        _timeoutMs = timeoutMs;

        load();
    }

    private void load()
    {
        try
        {
            // Defaults to 0 when nothing is stored. If the stored value is not a long, the field
            // keeps its default of 0, so showing is allowed.
            _lastInterstitialTimestamp = _prefs.getLong(_name, 0L);
        }
        catch (ClassCastException e)
        {
            _log.error("Failed to read timestamp", e);
        }
    }

    private void save()
    {
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putLong(_name, _lastInterstitialTimestamp);
        editor.commit();
    }

    @Override
    public boolean canShow(@SuppressWarnings("unused") String placement)
    {
        long timeSinceLast = System.currentTimeMillis() - _lastInterstitialTimestamp;
        // A negative elapsed time, from a clock moved backwards, also allows a show. Example: with
        // a timeout of 60000, a last show at 1000 and now at 30000, the elapsed 29000 blocks the
        // show; at 61000 the elapsed 60000 allows it.
        return timeSinceLast < 0 || timeSinceLast >= _timeoutMs;
    }

    @Override
    public void onShown(@SuppressWarnings("unused") String placement)
    {
        _lastInterstitialTimestamp = System.currentTimeMillis();
        save();
    }
}
