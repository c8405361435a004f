/*
 * Stand-in for Google Play services' Games: achievements and scores are kept by the client they go
 * through; the achievements and leaderboard screens are plain intents.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

/**
 * Keeps unlocks and scores in the client's public fields rather than sending them, so a later,
 * lower submitScore replaces an earlier one, while the Play Games leaderboards keep each player's
 * best.
 */
public final class Games
{
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final class Achievements
    {
        public static void unlock(GoogleApiClient client, String id)
        {
            client.unlockedAchievements.add(id);
        }

        public static Intent getAchievementsIntent(GoogleApiClient client)
        {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }
    }

    public static final class Leaderboards
    {
        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
        {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", leaderboardId);
        }

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score)
        {
            client.submittedScores.put(leaderboardId, score);
        }
    }
}
