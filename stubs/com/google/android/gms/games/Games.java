// Stand-in for Google Play Games (not served by any registry here): hands out the clients.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Games {

    public static AchievementsClient a(Context context, GoogleSignInAccount account) {
        return new AchievementsClient();
    }

    public static GamesClient b(Context context, GoogleSignInAccount account) {
        return new GamesClient();
    }

    public static LeaderboardsClient c(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient();
    }
}
