// Stand-in for Google Play services (Play Games): leaderboards of the local player, kept in memory: the
// best score submitted to each. A leaderboard no score was submitted to is unknown (status
// STATUS_INTERNAL_ERROR), as no console sets it up here.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Players;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Leaderboards {
    public interface LoadScoresResult extends Result {
        Leaderboard getLeaderboard();

        LeaderboardScoreBuffer getScores();
    }

    private final Map<String, Long> mBestScores = new HashMap<>();

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
    }

    public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        Long best = mBestScores.get(leaderboardId);
        if (best == null || score > best) {
            mBestScores.put(leaderboardId, score);
        }
    }

    public synchronized PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span,
            int leaderboardCollection, int maxResults, boolean forceReload) {
        final Long best = mBestScores.get(leaderboardId);
        final Leaderboard leaderboard = best == null ? null : new Leaderboard(leaderboardId, span);
        final LeaderboardScoreBuffer scores = new LeaderboardScoreBuffer(best == null || maxResults < 1
                ? Collections.<LeaderboardScore>emptyList()
                : Collections.singletonList(new LeaderboardScore(1, best, Players.LOCAL)));
        return new PendingResult<LoadScoresResult>(new LoadScoresResult() {
            public Status getStatus() {
                return new Status(best == null ? GamesStatusCodes.STATUS_INTERNAL_ERROR : GamesStatusCodes.STATUS_OK);
            }

            public Leaderboard getLeaderboard() {
                return leaderboard;
            }

            public LeaderboardScoreBuffer getScores() {
                return scores;
            }
        });
    }

    /** With the local player the only one, the scores around them are the top scores. */
    public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span,
            int leaderboardCollection, int maxResults, boolean forceReload) {
        return loadTopScores(client, leaderboardId, span, leaderboardCollection, maxResults, forceReload);
    }
}
