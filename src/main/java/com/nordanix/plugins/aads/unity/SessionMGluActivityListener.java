/*
 * Forwards activity lifecycle calls to SessionM and decides whether back-key events are consumed.
 * A back key-down is consumed only when SessionM handles the back press, and the next key-up is
 * then consumed too. _backKeyHandled carries that decision from key-down to key-up, and is cleared
 * on resume.
 */
package com.nordanix.plugins.aads.unity;

import android.content.Context;
import android.view.KeyEvent;

import com.nordanix.plugins.aads.sessionm.SessionM;
import com.google.common.base.Preconditions;

class SessionMGluActivityListener
{
    //
    // MEMBERS
    //

    private boolean _backKeyHandled;
    private SessionM _sessionm;

    //
    // METHODS
    //

    public SessionMGluActivityListener(SessionM sessionm)
    {
        _sessionm = Preconditions.checkNotNull(sessionm, "sessionm == null");
    }

    public boolean onKeyDown(Context context, int keyCode, KeyEvent event)
    {
        boolean result = false;

        // Because of the short-circuit, onBackPressed is only asked about the back key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && _sessionm.onBackPressed())
        {
            _backKeyHandled = true;
            result = true;
        }

        return result;
    }

    public boolean onKeyUp(Context context, int keyCode, KeyEvent event)
    {
        boolean result = false;

        // The key code is not checked here: the first key-up after a consumed back key-down is
        // consumed whatever key it is. The flag is then cleared, so only one key-up is swallowed.
        if (_backKeyHandled)
        {
            _backKeyHandled = false;
            result = true;
        }

        return result;
    }

    public void onPause(Context context)
    {
        _sessionm.onPause(context);
    }

    public void onResume(Context context)
    {
        // Cleared so that a key-down consumed before a pause cannot make the first key-up after
        // resuming report handled.
        _backKeyHandled = false;

        _sessionm.onResume(context);
    }

    public void onStart(Context context)
    {
        _sessionm.onStart(context);
    }

    public void onStop(Context context)
    {
        _sessionm.onStop(context);
    }
}
