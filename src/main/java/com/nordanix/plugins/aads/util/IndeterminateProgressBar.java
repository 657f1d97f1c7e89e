/*
 * Shows a full-screen overlay with a spinning progress bar over an activity and removes it again.
 * The overlay blocks touches to the views beneath it. start builds the overlay and posts the
 * attach step to the UI thread, and stop posts the detach step the same way. Both methods are
 * synchronized on the instance and use _view as the on/off flag, so a repeated start or stop does
 * nothing until the other method has run.
 */
package com.nordanix.plugins.aads.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class IndeterminateProgressBar
{
    private final Activity _activity;
    private View _view;

    public IndeterminateProgressBar(Activity activity)
    {
        _activity = activity;
    }

    public synchronized void start()
    {
        // A second start while the overlay is already up does nothing.
        if (_view == null)
        {
            final LinearLayout layout = new LinearLayout(_activity);

            // Disable interactions
            layout.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(@SuppressWarnings("unused") View view, @SuppressWarnings("unused") MotionEvent event)
                {
                    // Consuming every touch keeps taps from reaching the views beneath the
                    // overlay.
                    return true;
                }
            });

            layout.setGravity(Gravity.CENTER);
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            ProgressBar progressBar = new ProgressBar(_activity);
            progressBar.setIndeterminate(true);

            layout.addView(progressBar);

            // Set before the UI post, so a stop called right after start still finds the overlay.
            // Both posts go to the main looper's queue in lock order, so the removal is queued
            // behind the add.
            _view = layout;

            AndroidUtils.runOnUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Window window = _activity.getWindow();
                    window.addContentView(layout, window.getAttributes());
                }
            });
        }
    }

    public synchronized void stop()
    {
        if (_view != null)
        {
            // Assigned to final local variable to make Java happy
            final View view = _view;
            _view = null;

            AndroidUtils.runOnUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The removal is skipped when the view has no parent.
                    ViewGroup group = (ViewGroup)view.getParent();
                    if (group != null)
                    {
                        group.removeView(view);
                    }
                }
            });
        }
    }
}
