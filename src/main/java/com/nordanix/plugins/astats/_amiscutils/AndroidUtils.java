package com.nordanix.plugins.astats._amiscutils;

import android.app.Activity;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class AndroidUtils
{
    /**
     * Run the specified {@link Callable} on the Activity's UI thread, wait for it to complete and
     * return its result. On the UI thread it runs inline (see the ads plug-ins' AndroidUtils, which
     * does the posting and waiting). Anything the callable throws comes back as an
     * ExecutionException.
     */
    public static <V> V runOnUIThreadBlocking(Activity activity, Callable<V> callable) throws ExecutionException, InterruptedException
    {
        // The activity's UI thread is the main looper's thread, where the ads plug-ins' helper
        // runs the task.
        FutureTask<V> task = new FutureTask<V>(callable);
        com.nordanix.plugins.aads.util.AndroidUtils.runOnUIThreadBlocking(task);
        return task.get();
    }
}
