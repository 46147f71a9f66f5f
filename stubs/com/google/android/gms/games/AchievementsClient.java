// Stand-in for Google Play Games (not served by any registry here): keeps the achievements
// unlocked and revealed, so that a test can see what a round sent.
package com.google.android.gms.games;

import android.content.Intent;

import java.util.LinkedHashSet;
import java.util.Set;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
    public static final Set<String> unlocked = new LinkedHashSet<>();
    public static final Set<String> revealed = new LinkedHashSet<>();

    AchievementsClient() {
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }

    public void unlock(String id) {
        // Only recorded here; the real client sends the unlock to Play Games.
        unlocked.add(id);
    }

    public void reveal(String id) {
        revealed.add(id);
    }
}
