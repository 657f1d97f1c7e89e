// Stand-in for Google Play services (Play Games): the local player's request inbox, kept in memory. The
// send screen's intent carries the request; another player's request comes in through receive(),
// which the host (example or test) calls in their place with such an intent. The inbox screen
// and the connection hint hand back the chosen request ids in the extra "requests".
package com.google.android.gms.games.request;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class Requests {
    public static final int REQUEST_UPDATE_OUTCOME_SUCCESS = 0;
    public static final int REQUEST_UPDATE_OUTCOME_FAIL = 1;
    public static final String EXTRA_REQUESTS = "requests";

    public interface LoadRequestsResult extends Result {
        GameRequestBuffer getRequests(int type);
    }

    public interface UpdateRequestsResult extends Result {
        Set<String> getRequestIds();

        int getRequestOutcome(String requestId);
    }

    private final Map<String, GameRequest> mInbox = new LinkedHashMap<>();
    private OnRequestReceivedListener mListener;
    private int mNextId = 1;

    /**
     * The client argument is ignored in this stub, and no connection is needed; a second call
     * replaces the listener kept so far.
     */
    public synchronized void registerRequestListener(GoogleApiClient client, OnRequestReceivedListener listener) {
        mListener = listener;
    }

    /**
     * The icon and client are ignored here, and the intent carries no icon, whereas the real send
     * screen shows the given icon with the request.
     */
    public Intent getSendIntent(GoogleApiClient client, int type, byte[] data, int requestLifetimeDays, Bitmap icon,
            String description) {
        return new Intent("com.google.android.gms.games.SHOW_SEND_REQUEST").putExtra("type", type).putExtra("data", data)
                .putExtra("lifetime_days", requestLifetimeDays).putExtra("description", description);
    }

    public Intent getInboxIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.SHOW_REQUEST_INBOX");
    }

    /** The request of a send intent reaches the local player from another player. */
    public synchronized GameRequest receive(Intent sendIntent, Player sender) {
        long now = System.currentTimeMillis();
        final GameRequest request = new GameRequest("req_" + mNextId++, sender, sendIntent.getIntExtra("type", 0),
                sendIntent.getByteArrayExtra("data"), now, now + TimeUnit.DAYS.toMillis(sendIntent.getIntExtra("lifetime_days", 0)));
        mInbox.put(request.getRequestId(), request);
        final OnRequestReceivedListener listener = mListener;
        if (listener != null) {
            PendingResult.deliver(() -> listener.onRequestReceived(request));
        }
        return request;
    }

    private synchronized ArrayList<GameRequest> lookUp(List<String> requestIds) {
        if (requestIds == null) {
            return null;
        }
        ArrayList<GameRequest> requests = new ArrayList<>();
        for (String requestId : requestIds) {
            if (mInbox.containsKey(requestId)) {
                requests.add(mInbox.get(requestId));
            }
        }
        return requests;
    }

    public ArrayList<GameRequest> getGameRequestsFromInboxResponse(Intent response) {
        return lookUp(response.getStringArrayListExtra(EXTRA_REQUESTS));
    }

    public ArrayList<GameRequest> getGameRequestsFromBundle(Bundle bundle) {
        return lookUp(bundle.getStringArrayList(EXTRA_REQUESTS));
    }

    /**
     * Direction and sort order are ignored in this stub, so only the inbox's received requests
     * come back, in arrival order; the real call can load sent requests and sort them.
     */
    public synchronized PendingResult<LoadRequestsResult> loadRequests(GoogleApiClient client, int requestDirection, int types,
            int sortOrder) {
        final Map<Integer, List<GameRequest>> byType = new HashMap<>();
        for (GameRequest request : mInbox.values()) {
            if (!request.mConsumed && (request.getType() & types) != 0) {
                byType.computeIfAbsent(request.getType(), t -> new ArrayList<>()).add(request);
            }
        }
        return new PendingResult<LoadRequestsResult>(new LoadRequestsResult() {
            public Status getStatus() {
                return new Status(GamesStatusCodes.STATUS_OK);
            }

            public GameRequestBuffer getRequests(int type) {
                return new GameRequestBuffer(byType.getOrDefault(type, Collections.<GameRequest>emptyList()));
            }
        });
    }

    public PendingResult<UpdateRequestsResult> acceptRequest(GoogleApiClient client, String requestId) {
        return acceptRequests(client, Collections.singletonList(requestId));
    }

    public synchronized PendingResult<UpdateRequestsResult> acceptRequests(GoogleApiClient client, List<String> requestIds) {
        final Map<String, Integer> outcomes = new HashMap<>();
        for (String requestId : requestIds) {
            GameRequest request = mInbox.get(requestId);
            boolean accepted = request != null && !request.mConsumed;
            if (accepted) {
                request.mConsumed = true;
            }
            outcomes.put(requestId, accepted ? REQUEST_UPDATE_OUTCOME_SUCCESS : REQUEST_UPDATE_OUTCOME_FAIL);
        }
        return new PendingResult<UpdateRequestsResult>(new UpdateRequestsResult() {
            public Status getStatus() {
                return new Status(GamesStatusCodes.STATUS_OK);
            }

            public Set<String> getRequestIds() {
                return outcomes.keySet();
            }

            public int getRequestOutcome(String requestId) {
                return outcomes.get(requestId);
            }
        });
    }
}
