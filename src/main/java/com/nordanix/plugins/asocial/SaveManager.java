package com.nordanix.plugins.asocial;

/**
 * Keeps one save game in the cloud. Every request answers through Callbacks.
 */
public interface SaveManager {
    enum ConflictResolution {
        LOCAL,
        SERVER,
    }

    interface Callbacks {
        void onDataLoaded(byte[] data, SaveMetadata metadata);

        void onDataLoadFailed(Throwable throwable);

        void onDataSaved();

        void onDataSaveFailed(Throwable throwable);

        /**
         * The cloud holds another version than this device. Answer with resolveConflict.
         */
        void onDataConflict(SaveMetadata local, SaveMetadata server);

        void onDataConflictResolved(ConflictResolution resolution, byte[] data, SaveMetadata metadata);
    }

    void update(byte[] data, SaveMetadata metadata);

    void load();

    void resolveConflict(ConflictResolution resolution);
}
