/*
 * Pairs a back-key press that Chartboost consumed with its key-up. onKeyDown sets a flag only for
 * KEYCODE_BACK when ChartboostGlu.onBackPressed returns true. The next onKeyUp reports handled and
 * clears the flag, and onResume clears it too.
 */
package com.nordanix.plugins.aads.chartboost;

import android.content.Context;
import android.view.KeyEvent;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

class ChartboostGluActivityListener {

    private final XLogger _log = XLoggerFactory.getXLogger(getClass());
    private boolean _chartboostBackKeyHandled;

    public boolean onKeyDown(final Context context, final int keyCode, final KeyEvent event) {
        _log.entry(context, keyCode, event);
        final boolean handled;

        if (keyCode == KeyEvent.KEYCODE_BACK && ChartboostGlu.onBackPressed()) {
            _chartboostBackKeyHandled = true;
            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    public boolean onKeyUp(final Context context, final int keyCode, final KeyEvent event) {
        _log.entry(context, keyCode, event);
        final boolean handled;

        // The flag is checked regardless of key code: after a handled back key-down, the very next
        // key-up of any key returns true.
        if (_chartboostBackKeyHandled) {
            _chartboostBackKeyHandled = false;
            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    public void onResume(final Context context) {
        _log.entry(context);
        _chartboostBackKeyHandled = false;
    }

}
