// Stand-in for Google Play services (the older cloud save, app state): the local player's state keys, kept in memory. With one
// device there is never another version, so no conflict arises here.
package com.google.android.gms.appstate;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class AppStateManager {
    public static final Api API = new Api();

    public interface StateResult extends Result {
        StateConflictResult getConflictResult();

        StateLoadedResult getLoadedResult();
    }

    public interface StateConflictResult {
        String getResolvedVersion();

        byte[] getLocalData();

        byte[] getServerData();
    }

    public interface StateLoadedResult {
        byte[] getLocalData();
    }

    private static final Map<Integer, byte[]> sStates = new HashMap<>();

    private AppStateManager() {
    }

    private static PendingResult<StateResult> result(final int statusCode, final byte[] data) {
        return new PendingResult<StateResult>(new StateResult() {
            public Status getStatus() {
                return new Status(statusCode);
            }

            public StateConflictResult getConflictResult() {
                return null;
            }

            public StateLoadedResult getLoadedResult() {
                return new StateLoadedResult() {
                    public byte[] getLocalData() {
                        return data;
                    }
                };
            }
        });
    }

    public static synchronized PendingResult<StateResult> load(GoogleApiClient client, int stateKey) {
        byte[] data = sStates.get(stateKey);
        return result(data != null ? AppStateStatusCodes.STATUS_OK : AppStateStatusCodes.STATUS_STATE_KEY_NOT_FOUND, data);
    }

    public static synchronized PendingResult<StateResult> updateImmediate(GoogleApiClient client, int stateKey, byte[] data) {
        sStates.put(stateKey, data.clone());
        return result(AppStateStatusCodes.STATUS_OK, data);
    }

    public static PendingResult<StateResult> resolve(GoogleApiClient client, int stateKey, String resolvedVersion, byte[] resolvedData) {
        return updateImmediate(client, stateKey, resolvedData);
    }
}
