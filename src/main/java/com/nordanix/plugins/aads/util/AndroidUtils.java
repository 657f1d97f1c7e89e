package com.nordanix.plugins.aads.util;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class AndroidUtils
{
    /**
     * Returns {@code true} if the calling thread is the Android UI thread.
     */
    private static boolean isOnUIThread()
    {
        // True only when the caller runs on the thread that owns the main looper.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Run the specified {@link Runnable} on the Activity's UI thread.
     */
    public static ListenableFuture<Object> runFutureOnUIThread(Runnable runnable)
    {
        // The future completes with null after the runnable has run. Anything the runnable throws
        // comes back from get() as an ExecutionException.
        ListenableFutureTask<Object> task = ListenableFutureTask.create(runnable, null);
        runOnUIThread(task);
        return task;
    }

    /**
     * Run the specified {@link Runnable} on the Activity's UI thread.
     */
    public static <V> ListenableFuture<V> runFutureOnUIThread(Runnable runnable, V returnValue)
    {
        ListenableFutureTask<V> task = ListenableFutureTask.create(runnable, returnValue);
        runOnUIThread(task);
        return task;
    }

    /**
     * Run the specified {@link Callable} on the Activity's UI thread.
     */
    public static <V> ListenableFuture<V> runFutureOnUIThread(Callable<V> callable)
    {
        ListenableFutureTask<V> task = ListenableFutureTask.create(callable);
        runOnUIThread(task);
        return task;
    }

    /**
     * Run the specified {@link Runnable} on the Activity's UI thread.
     */
    public static void runOnUIThread(Runnable runnable)
    {
        Preconditions.checkNotNull(runnable, "runnable == null");
        runOnUIThreadImpl(runnable);
    }

    /**
     * Run the specified {@link Runnable} on the Activity's UI thread and wait for it to complete.
     */
    @Deprecated
    public static void runOnUIThreadBlocking(Runnable runnable) throws ExecutionException, InterruptedException
    {
        Preconditions.checkNotNull(runnable, "runnable == null");

        // On the UI thread the runnable runs inline. Posting it and then blocking in get() would
        // wait forever, because this thread could never run the posted task.
        if (isOnUIThread())
        {
            runnable.run();
        }
        else
        {
            FutureTask<Object> task = new FutureTask<Object>(runnable, null);
            runOnUIThreadImpl(task);
            // Blocks until the task has run, and rethrows its failure wrapped in
            // ExecutionException.
            task.get();
        }
    }

    private static void runOnUIThreadImpl(Runnable runnable)
    {
        // post returns false when the main looper is quitting. Throwing here stops callers from
        // holding a future that never completes.
        boolean posted = new Handler(Looper.getMainLooper()).post(runnable);
        if (!posted)
        {
            throw new IllegalStateException("Failed to post runnable");
        }
    }
}
