/*
 * Extends Unity's player activity so plug-ins receive its lifecycle, key and result calls.
 * onCreate reads a comma-separated list of class names from the activity's manifest meta-data
 * under LISTENERS and builds one listener per name. Each later callback calls those listeners in
 * list order. Start, resume, pause, stop, key and result callbacks then also send a synchronous
 * local broadcast with the matching ON_* action, while restart and save-state reach listeners
 * only. Listeners and then receivers may claim a key, and only an unclaimed key reaches Unity's
 * own handling.
 */
package com.nordanix.plugins.AUnityInstaller;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * The Unity activity with the plug-ins installed: each lifecycle call goes to the listeners named
 * in the manifest, then to the local broadcasts com.nordanix.plugins.aunityinstaller.ON_*.
 */
public class AUnityInstallerActivity extends UnityPlayerActivity {
    public static final String LISTENERS = "com.nordanix.plugins.AUnityInstaller.LISTENERS";

    /**
     * The prefix is lower-case aunityinstaller, unlike the package and LISTENERS, so receivers
     * must match these constants exactly.
     */
    private static final String ACTION_PREFIX = "com.nordanix.plugins.aunityinstaller.";
    public static final String ON_START = ACTION_PREFIX + "ON_START";
    public static final String ON_STOP = ACTION_PREFIX + "ON_STOP";
    public static final String ON_RESUME = ACTION_PREFIX + "ON_RESUME";
    public static final String ON_PAUSE = ACTION_PREFIX + "ON_PAUSE";
    public static final String ON_KEY_DOWN = ACTION_PREFIX + "ON_KEY_DOWN";
    public static final String ON_KEY_UP = ACTION_PREFIX + "ON_KEY_UP";
    public static final String ON_ACTIVITY_RESULT = ACTION_PREFIX + "ON_ACTIVITY_RESULT";

    private final XLogger _log = XLoggerFactory.getXLogger(getClass());
    /**
     * Filled once in onCreate, in the order the names appear in the manifest; it stays empty if
     * onCreate finds no names.
     */
    private final List<AndroidActivityListener> _listeners = new ArrayList<AndroidActivityListener>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _log.entry(savedInstanceState);

        // Starting from "" means a missing manifest entry or missing meta-data gives no listeners
        // instead of a null to split.
        String names = "";
        try {
            Bundle metaData = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null && metaData.getString(LISTENERS) != null) {
                names = metaData.getString(LISTENERS);
            }
        } catch (PackageManager.NameNotFoundException e) {
            _log.error("No manifest entry for " + getComponentName(), e);
        }

        // Names are trimmed and blanks skipped, so "a, b,," gives two listeners. A class that is
        // not found is logged and skipped, and the remaining names still load.
        for (String name : names.split(",")) {
            if (name.trim().length() == 0) {
                continue;
            }
            try {
                _listeners.add(AndroidActivityListeners.createStaticListener(name.trim()));
            } catch (ClassNotFoundException e) {
                _log.error("No activity listener " + name, e);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Restart reaches the listeners only; there is no ON_RESTART broadcast.
        for (AndroidActivityListener listener : _listeners) {
            listener.onRestart(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (AndroidActivityListener listener : _listeners) {
            listener.onStart(this);
        }
        broadcast(new Intent(ON_START));
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (AndroidActivityListener listener : _listeners) {
            listener.onResume(this);
        }
        broadcast(new Intent(ON_RESUME));
    }

    @Override
    protected void onPause() {
        // On pause and stop the order is reversed from start and resume: plug-ins hear it before
        // the superclass runs.
        for (AndroidActivityListener listener : _listeners) {
            listener.onPause(this);
        }
        broadcast(new Intent(ON_PAUSE));
        super.onPause();
    }

    @Override
    protected void onStop() {
        for (AndroidActivityListener listener : _listeners) {
            listener.onStop(this);
        }
        broadcast(new Intent(ON_STOP));
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Listeners write to outState after the superclass has written its own state.
        for (AndroidActivityListener listener : _listeners) {
            listener.onSaveInstanceState(this, outState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (AndroidActivityListener listener : _listeners) {
            listener.onActivityResult(this, requestCode, resultCode, data);
        }
        // data may be null, as when a screen returns no intent; it goes into the broadcast as
        // given.
        broadcast(new Intent(ON_ACTIVITY_RESULT).putExtra("requestCode", requestCode)
                .putExtra("resultCode", resultCode).putExtra("data", data));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        for (AndroidActivityListener listener : _listeners) {
            // The || short-circuits, so once a listener claims the key the listeners after it are
            // not asked. The flag then seeds the broadcast, where receivers read it and may
            // overwrite it.
            handled = handled || listener.onKeyDown(this, keyCode, event);
        }
        return sendKeyBroadcast(ON_KEY_DOWN, keyCode, event, handled) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        for (AndroidActivityListener listener : _listeners) {
            handled = handled || listener.onKeyUp(this, keyCode, event);
        }
        return sendKeyBroadcast(ON_KEY_UP, keyCode, event, handled) || super.onKeyUp(keyCode, event);
    }

    /**
     * Receivers run before this returns and may claim the key by setting "handled" on the one
     * Intent they all share; returns whether a listener or a receiver claimed it.
     */
    private boolean sendKeyBroadcast(String action, int keyCode, KeyEvent event, boolean handled) {
        Intent intent = new Intent(action).putExtra("keyCode", keyCode).putExtra("keyEvent", event).putExtra("handled", handled);
        broadcast(intent);
        // Reads the flag back from the shared Intent after every receiver has run, defaulting to
        // false if the extra is gone.
        return intent.getBooleanExtra("handled", false);
    }

    private void broadcast(Intent intent) {
        // sendBroadcastSync runs every matching receiver on this thread before it returns, which
        // is what lets sendKeyBroadcast read their answer.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
    }
}
