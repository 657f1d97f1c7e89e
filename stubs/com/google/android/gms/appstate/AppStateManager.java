// Stand-in for Google Play services (the older cloud save, app state): the local player's state keys, kept in memory: the
// version on the server and the one this device last saw. They differ when another device wrote the key
// (writeFromAnotherDevice, called by the host in its place); the next load or update of that key then answers with a
// conflict holding both versions, until a resolve names the server's version it saw.
package com.google.android.gms.appstate;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Arrays;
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

    private static final Map<Integer, byte[]> sServer = new HashMap<>();
    private static final Map<Integer, byte[]> sLocal = new HashMap<>();

    private AppStateManager() {
    }

    private static String version(byte[] server) {
        return Integer.toHexString(Arrays.hashCode(server));
    }

    private static PendingResult<StateResult> result(final int statusCode, final byte[] data, final StateConflictResult conflict) {
        return new PendingResult<StateResult>(new StateResult() {
            public Status getStatus() {
                return new Status(statusCode);
            }

            public StateConflictResult getConflictResult() {
                return conflict;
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

    private static PendingResult<StateResult> conflict(final byte[] local, final byte[] server) {
        return result(AppStateStatusCodes.STATUS_OK, null, new StateConflictResult() {
            public String getResolvedVersion() {
                return version(server);
            }

            public byte[] getLocalData() {
                return local.clone();
            }

            public byte[] getServerData() {
                return server.clone();
            }
        });
    }

    public static synchronized PendingResult<StateResult> load(GoogleApiClient client, int stateKey) {
        byte[] server = sServer.get(stateKey);
        byte[] local = sLocal.get(stateKey);
        if (local != null && local != server) {
            return conflict(local, server);
        }
        sLocal.put(stateKey, server);
        return result(server != null ? AppStateStatusCodes.STATUS_OK : AppStateStatusCodes.STATUS_STATE_KEY_NOT_FOUND, server, null);
    }

    public static synchronized PendingResult<StateResult> updateImmediate(GoogleApiClient client, int stateKey, byte[] data) {
        byte[] server = sServer.get(stateKey);
        if (sLocal.get(stateKey) != server) {
            return conflict(data, server);
        }
        byte[] stored = data.clone();
        sServer.put(stateKey, stored);
        sLocal.put(stateKey, stored);
        return result(AppStateStatusCodes.STATUS_OK, data, null);
    }

    /** Writes the chosen data if resolvedVersion is still the server's; a newer one answers with a new conflict. */
    public static synchronized PendingResult<StateResult> resolve(GoogleApiClient client, int stateKey, String resolvedVersion,
            byte[] resolvedData) {
        byte[] server = sServer.get(stateKey);
        if (version(server).equals(resolvedVersion)) {
            sLocal.put(stateKey, server);
        }
        return updateImmediate(client, stateKey, resolvedData);
    }

    /** Another device of the local player writes this state key. */
    public static synchronized void writeFromAnotherDevice(int stateKey, byte[] data) {
        sServer.put(stateKey, data.clone());
    }
}
