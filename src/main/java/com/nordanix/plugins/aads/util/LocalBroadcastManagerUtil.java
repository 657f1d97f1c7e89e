/*
 * Wraps LocalBroadcastManager so that receivers registered through it can also be unregistered all
 * at once. Instances are kept per key in a static map and are created lazily under a lock on
 * DEFAULT_KEY. Each registerReceiver call records the receiver in a weak-keyed set and returns a
 * Disposable that unregisters just that receiver. unregisterAll unregisters whatever is still
 * recorded, which means every receiver that was never disposed.
 */
package com.nordanix.plugins.aads.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * LocalBroadcastManager wrapper to solve leak problems.
 */
public class LocalBroadcastManagerUtil
{
    private static final XLogger _log = XLoggerFactory.getXLogger(LocalBroadcastManagerUtil.class);

    /**
     * Key used by the no-argument getInstance, and also the lock that guards sManagers.
     */
    private static final Object DEFAULT_KEY = new Object();
    private static final Map<Object,LocalBroadcastManagerUtil> sManagers = new HashMap<Object,LocalBroadcastManagerUtil>();
    /**
     * Used as a set, so the values are always null. The weak keys do not hold the receivers
     * strongly by themselves.
     */
    private final Map<BroadcastReceiver,Object> _receivers;
    /**
     * Replaced on each registerReceiver call. unregisterAll does nothing until at least one
     * registration has happened.
     */
    private LocalBroadcastManager _lbm;

    private LocalBroadcastManagerUtil()
    {
        _receivers = new WeakHashMap<BroadcastReceiver,Object>();
    }

    public static LocalBroadcastManagerUtil getInstance()
    {
        return getInstance(DEFAULT_KEY);
    }

    public static LocalBroadcastManagerUtil getInstance(Object key)
    {
        // Entries are never removed, so a key maps to the same instance for the life of the
        // process.
        synchronized (DEFAULT_KEY)
        {
            LocalBroadcastManagerUtil lbm = sManagers.get(key);
            if (lbm == null)
            {
                lbm = new LocalBroadcastManagerUtil();
                sManagers.put(key, lbm);
            }
            return lbm;
        }
    }

    public Disposable registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter)
    {
        _lbm = LocalBroadcastManager.getInstance(context);

        synchronized (_receivers)
        {
            _receivers.put(receiver, null);
        }
        _lbm.registerReceiver(receiver, filter);

        return new Disposable(receiver);
    }

    public void unregisterAll()
    {
        if (_lbm != null)
        {
            synchronized (_receivers)
            {
                Iterator<BroadcastReceiver> iter = _receivers.keySet().iterator();
                while (iter.hasNext())
                {
                    BroadcastReceiver receiver = iter.next();
                    // A receiver still in the set was registered without a matching dispose, hence
                    // the leak hint in the log.
                    _log.debug("Unregistering {} - leaked?", receiver);
                    _lbm.unregisterReceiver(receiver);
                }

                _receivers.clear();
            }
        }
    }

    public class Disposable
    {
        private BroadcastReceiver _receiver;

        private Disposable(BroadcastReceiver registered)
        {
            _receiver = registered;
        }

        public void dispose()
        {
            // Clearing _receiver below makes a second dispose call a no-op.
            if (_receiver != null)
            {
                synchronized (_receivers)
                {
                    _receivers.remove(_receiver);
                }
                _lbm.unregisterReceiver(_receiver);
                _receiver = null;
            }
        }
    }
}
