// Stand-in for Play Games (the service can't be had here): a leaderboard in memory and the
// intents that open its screens.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.leaderboard.Leaderboards;

public class Games {
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final AchievementsApi Achievements = new AchievementsApi();

    public static class AchievementsApi {
        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }
    }
}
