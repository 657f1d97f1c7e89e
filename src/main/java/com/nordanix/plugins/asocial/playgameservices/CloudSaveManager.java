/*
 * Implements the save manager over the app state API, where every request reads or writes one slot
 * and reports its outcome asynchronously through the shared Callbacks. updateCore packs the data
 * with the metadata description and loadCore unpacks what is stored; both first pass their results
 * through handleConflict. A conflict is kept in mConflict until resolveConflictCore sends back the
 * server or local bytes with the conflict's resolved version. A resolve can itself return a new
 * conflict, which replaces the old one. handleConflict and resolveConflictCore both lock the
 * manager around mConflict.
 */
package com.nordanix.plugins.asocial.playgameservices;

import com.nordanix.plugins.asocial.SaveMetadata;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.appstate.AppStateStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Saves through the older cloud save (app state) under state key 0. The stored bytes hold the
 * serialized pair { description, data }, so the description survives a round trip; images are
 * not kept.
 */
public class CloudSaveManager extends AbstractSaveManager {
    private static final int STATE_KEY = 0;

    /**
     * This goes through the static helper because the constructor must hand a logger to super
     * before instance fields exist.
     */
    private final XLogger mLog = getLogger();
    private final GoogleApiClient mClient;
    private AppStateManager.StateConflictResult mConflict;

    public CloudSaveManager(GoogleApiClient client, Callbacks callbacks) {
        super(getLogger(), callbacks);
        mClient = client;
    }

    private static XLogger getLogger() {
        return XLoggerFactory.getXLogger(CloudSaveManager.class);
    }

    private static byte[] pack(byte[] data, SaveMetadata metadata) {
        // A null metadata stores a null description. For example, description "Level 3" with 5
        // data bytes becomes the serialized array { "Level 3", those 5 bytes }.
        return SerializationUtils.serialize(new Object[] { metadata != null ? metadata.getDescription() : null, data });
    }

    private static SaveMetadata unpackMetadata(byte[] stored) {
        Object[] pair = SerializationUtils.deserialize(stored);
        // Index 0 holds the description written by pack; no image is restored. Bytes that hold no
        // serialized object make deserialize throw IllegalStateException.
        return new SaveMetadata((String) pair[0]);
    }

    private static byte[] unpackData(byte[] stored) {
        Object[] pair = SerializationUtils.deserialize(stored);
        return (byte[]) pair[1];
    }

    /**
     * True if the result was a conflict, which is then kept and reported.
     */
    private synchronized boolean handleConflict(AppStateManager.StateResult result) {
        // Both the local and the server copy are unpacked, so both must have been written by pack.
        AppStateManager.StateConflictResult conflict = result.getConflictResult();
        if (conflict == null) {
            return false;
        }
        // Kept so that a later resolveConflictCore knows which version and bytes to resolve. A
        // newer conflict overwrites an older one that was never resolved.
        mConflict = conflict;
        getCallbacks().onDataConflict(unpackMetadata(conflict.getLocalData()), unpackMetadata(conflict.getServerData()));
        return true;
    }

    @Override
    protected void updateCore(byte[] data, SaveMetadata metadata) {
        mLog.debug("Updating cloud save, dataLen={}", data != null ? data.length : 0);
        // The write is sent at once, and its outcome arrives only through the callback below.
        AppStateManager.updateImmediate(mClient, STATE_KEY, pack(data, metadata)).setResultCallback(
                new ResultCallback<AppStateManager.StateResult>() {
                    @Override
                    public void onResult(AppStateManager.StateResult result) {
                        if (handleConflict(result)) {
                            return;
                        }
                        int statusCode = result.getStatus().getStatusCode();
                        if (statusCode == AppStateStatusCodes.STATUS_OK) {
                            getCallbacks().onDataSaved();
                        } else {
                            getCallbacks().onDataSaveFailed(new Exception("Failed to save cloud data. Status: " + statusCode));
                        }
                    }
                });
    }

    @Override
    protected void loadCore() {
        mLog.debug("Loading cloud save");
        AppStateManager.load(mClient, STATE_KEY).setResultCallback(new ResultCallback<AppStateManager.StateResult>() {
            @Override
            public void onResult(AppStateManager.StateResult result) {
                if (handleConflict(result)) {
                    return;
                }
                int statusCode = result.getStatus().getStatusCode();
                if (statusCode == AppStateStatusCodes.STATUS_OK) {
                    byte[] stored = result.getLoadedResult().getLocalData();
                    getCallbacks().onDataLoaded(unpackData(stored), unpackMetadata(stored));
                } else if (statusCode == AppStateStatusCodes.STATUS_STATE_KEY_NOT_FOUND) {
                    // Nothing was ever saved: an empty load, not a failure.
                    getCallbacks().onDataLoaded(null, new SaveMetadata(null));
                } else {
                    getCallbacks().onDataLoadFailed(new Exception("Failed to load cloud data. Status: " + statusCode));
                }
            }
        });
    }

    @Override
    protected synchronized void resolveConflictCore(final ConflictResolution resolution) {
        // Resolving when no conflict is stored, or resolving the same conflict twice, only logs a
        // warning and reports nothing to the callbacks.
        if (mConflict == null) {
            mLog.warn("No cloud save conflict to resolve");
            return;
        }
        // Any resolution other than SERVER, null included, keeps the local bytes.
        final byte[] chosen = resolution == ConflictResolution.SERVER ? mConflict.getServerData() : mConflict.getLocalData();
        String resolvedVersion = mConflict.getResolvedVersion();
        // Cleared before the resolve call so that a second resolution cannot reuse it. If the
        // result is again a conflict, handleConflict stores the new one.
        mConflict = null;
        AppStateManager.resolve(mClient, STATE_KEY, resolvedVersion, chosen).setResultCallback(
                new ResultCallback<AppStateManager.StateResult>() {
                    @Override
                    public void onResult(AppStateManager.StateResult result) {
                        if (handleConflict(result)) {
                            return;
                        }
                        int statusCode = result.getStatus().getStatusCode();
                        if (statusCode == AppStateStatusCodes.STATUS_OK) {
                            // The chosen bytes are in packed form, so they are unpacked into data
                            // and metadata for the callback.
                            getCallbacks().onDataConflictResolved(resolution, unpackData(chosen), unpackMetadata(chosen));
                        } else {
                            // A failed resolve is reported through the load-failure callback.
                            getCallbacks().onDataLoadFailed(new Exception("Failed to resolve cloud conflict. Status: " + statusCode));
                        }
                    }
                });
    }
}
