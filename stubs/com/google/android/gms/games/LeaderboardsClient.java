// Stand-in for Google Play Games (not served by any registry here): keeps each leaderboard's
// submitted score, so that a test can see what a round sent.
package com.google.android.gms.games;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    public static final Map<String, Long> scores = new HashMap<>();

    LeaderboardsClient() {
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboard", leaderboardId));
    }

    public void submitScore(String leaderboardId, long score) {
        // Overwrites any earlier score and sends nothing; the real client submits it to Play
        // Games.
        scores.put(leaderboardId, score);
    }
}
