// Stand-in for Play Games' leaderboards (the service can't be had here): the scores submitted
// while connected are kept per leaderboard, and loadTopScores returns them best first.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Play Games, loadTopScores ignores timeSpan and collection, so every score submitted while
 * connected is ranked together, and getDisplayScore gives the raw number without the leaderboard's
 * formatting.
 */
public class Leaderboards {
    private final Map<String, List<Long>> scores = new HashMap<String, List<Long>>();

    public static class LeaderboardScore {
        private final long value;

        LeaderboardScore(long value) {
            this.value = value;
        }

        public String getDisplayScore() {
            return String.valueOf(value);
        }
    }

    public static class LoadScoresResult implements Result {
        private final Status status;
        private final List<LeaderboardScore> top;

        LoadScoresResult(Status status, List<LeaderboardScore> top) {
            this.status = status;
            this.top = top;
        }

        public Status getStatus() {
            return status;
        }

        public LoadScoresResult getScores() {
            return this;
        }

        public int getCount() {
            return top.size();
        }

        public LeaderboardScore get(int index) {
            return top.get(index);
        }

        /**
         * Does nothing in this stub, whereas the real result's release frees its score buffer.
         */
        public void release() {
        }
    }

    public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        if (client == null || !client.isConnected()) return;
        List<Long> list = scores.get(leaderboardId);
        if (list == null) {
            list = new ArrayList<Long>();
            scores.put(leaderboardId, list);
        }
        list.add(score);
    }

    public synchronized PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId,
            int timeSpan, int collection, int maxResults) {
        if (client == null || !client.isConnected()) {
            return new PendingResult<LoadScoresResult>(new LoadScoresResult(
                    new Status(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED), new ArrayList<LeaderboardScore>()));
        }
        List<Long> sorted = new ArrayList<Long>();
        if (scores.containsKey(leaderboardId)) sorted.addAll(scores.get(leaderboardId));
        Collections.sort(sorted, Collections.reverseOrder());
        List<LeaderboardScore> top = new ArrayList<LeaderboardScore>();
        for (int i = 0; i < sorted.size() && i < maxResults; i++) top.add(new LeaderboardScore(sorted.get(i)));
        return new PendingResult<LoadScoresResult>(new LoadScoresResult(new Status(GamesStatusCodes.STATUS_OK), top));
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId, int timeSpan, int collection) {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboard", leaderboardId);
    }
}
