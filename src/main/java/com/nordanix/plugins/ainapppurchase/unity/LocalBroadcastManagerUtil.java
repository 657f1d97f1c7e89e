/*
 * Keeps named registries of receivers on the app-local broadcast bus so they can be unregistered
 * one at a time or all at once. getInstance hands out one shared instance per key and creates it
 * on first request. registerReceiver records the receiver and registers it with the
 * LocalBroadcastManager of the given context. It returns a Disposable that undoes that single
 * registration, while unregisterAll sweeps up whatever receivers are still recorded.
 */
package com.nordanix.plugins.ainapppurchase.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class LocalBroadcastManagerUtil {
    private final static XLogger _log = XLoggerFactory.getXLogger(LocalBroadcastManagerUtil.class);
    /**
     * Serves both as the key used by the no-argument getInstance and as the lock guarding
     * sManagers.
     */
    private final static Object DEFAULT_KEY = new Object();
    private final static Map<Object, LocalBroadcastManagerUtil> sManagers = new HashMap<Object, LocalBroadcastManagerUtil>();
    /**
     * Receivers are weak keys with null values, so an entry disappears once its receiver is no
     * longer strongly reachable elsewhere, and unregisterAll sees only the ones still alive.
     */
    private final Map<BroadcastReceiver, Object> _receivers = new WeakHashMap<BroadcastReceiver, Object>();
    /**
     * Replaced on every registerReceiver call and null until the first one, which is why
     * unregisterAll checks it.
     */
    private LocalBroadcastManager _lbm;

    public class Disposable {
        private BroadcastReceiver _receiver;

        private Disposable(final BroadcastReceiver receiver) {
            _receiver = receiver;
        }

        public void dispose() {
            // Clearing _receiver below makes a second dispose call do nothing.
            if (_receiver != null) {
                synchronized (_receivers) {
                    _receivers.remove(_receiver);
                }
                _lbm.unregisterReceiver(_receiver);
                _receiver = null;
            }
        }
    }

    private LocalBroadcastManagerUtil() {
    }

    public static LocalBroadcastManagerUtil getInstance() {
        return getInstance(DEFAULT_KEY);
    }

    /**
     * Keys are matched by equals and hashCode, so equal keys share one instance, and instances are
     * never removed from sManagers.
     */
    public static LocalBroadcastManagerUtil getInstance(final Object key) {
        synchronized (DEFAULT_KEY) {
            LocalBroadcastManagerUtil instance = sManagers.get(key);
            if (instance == null) {
                instance = new LocalBroadcastManagerUtil();
                sManagers.put(key, instance);
            }
            return instance;
        }
    }

    public Disposable registerReceiver(final Context context, final BroadcastReceiver receiver,
            final IntentFilter filter) {
        _lbm = LocalBroadcastManager.getInstance(context);
        synchronized (_receivers) {
            _receivers.put(receiver, null/* "no need for a value in a WeakHashMap" */);
        }
        _lbm.registerReceiver(receiver, filter);
        return new Disposable(receiver);
    }

    public void unregisterAll() {
        if (_lbm != null) {
            synchronized (_receivers) {
                // Iterating and clearing inside the same lock keeps dispose and registerReceiver
                // from changing the map mid-loop.
                for (BroadcastReceiver receiver : _receivers.keySet()) {
                    _log.debug("Unregistering {} - leaked?", receiver);
                    _lbm.unregisterReceiver(receiver);
                }
                _receivers.clear();
            }
        }
    }
}
