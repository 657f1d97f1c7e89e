/*
 * Holds save, load and conflict-resolution requests while the activity is paused and passes them
 * to the subclass otherwise. Each public request is wrapped in a Runnable and handed to run. Under
 * the object's lock, run either appends the Runnable to the held list or lets it run at once
 * outside the lock. resume clears the paused flag, copies and empties the held list under the
 * lock, then runs the copy in arrival order.
 */
package com.nordanix.plugins.asocial.playgameservices;

import com.nordanix.plugins.asocial.SaveMetadata;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.ext.XLogger;

/**
 * Base of the save managers. Requests made while paused are held and run in order on resume;
 * otherwise they go straight to the subclass's *Core methods, which may be re-entered from
 * inside a callback.
 */
public abstract class AbstractSaveManager implements ResumableSaveManager {
    private final XLogger mLog;
    private final Callbacks mCallbacks;
    private final List<Runnable> mHeldRequests = new ArrayList<Runnable>();
    private boolean mPaused = false;

    protected AbstractSaveManager(XLogger log, Callbacks callbacks) {
        mLog = log;
        mCallbacks = callbacks;
    }

    protected Callbacks getCallbacks() {
        return mCallbacks;
    }

    protected abstract void updateCore(byte[] data, SaveMetadata metadata);

    protected abstract void loadCore();

    protected abstract void resolveConflictCore(ConflictResolution resolution);

    @Override
    public void update(final byte[] data, final SaveMetadata metadata) {
        run(new Runnable() {
            public void run() {
                updateCore(data, metadata);
            }
        });
    }

    @Override
    public void load() {
        run(new Runnable() {
            public void run() {
                loadCore();
            }
        });
    }

    @Override
    public void resolveConflict(final ConflictResolution resolution) {
        run(new Runnable() {
            public void run() {
                resolveConflictCore(resolution);
            }
        });
    }

    @Override
    public synchronized void pause() {
        mLog.debug("Save manager paused");
        mPaused = true;
    }

    @Override
    public void resume() {
        List<Runnable> held;
        synchronized (this) {
            mPaused = false;
            // The copy lets the held requests run outside the lock. A request that calls update,
            // load or resolveConflict again therefore goes through run without blocking; it runs
            // at once, or is held afresh if pause is called during the replay.
            held = new ArrayList<Runnable>(mHeldRequests);
            mHeldRequests.clear();
        }
        mLog.debug("Save manager resumed, {} held requests", held.size());
        for (Runnable request : held) {
            request.run();
        }
    }

    private void run(Runnable request) {
        synchronized (this) {
            if (mPaused) {
                mHeldRequests.add(request);
                return;
            }
        }
        // This runs after the lock is released, so a slow or re-entrant core call does not hold
        // the monitor that pause and resume need.
        request.run();
    }
}
