/*
 * Checks the Play Games features of the main screen against the sign-in and games stubs: the
 * first-run sign-in, the leaderboard and achievements screens, reporting a win, signing out and
 * back in from the menu, and the rate item. Sign-in state sits in two places that the tests set
 * and read: the account given to GoogleSignIn.signInForTest and the sign-in flag in the
 * preferences. The login item's check mark is expected to follow them. Results from other screens
 * are handed back with receiveResult, and each dialog is answered by its title before the next
 * step.
 */
package com.solrovik.tictactoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class PlayGamesTest extends AppTestBase {

    private MenuItem loginItem() {
        return shadowOf(main).getOptionsMenu().findItem(R.id.action_login);
    }

    /** Selects the options menu's own item, as a tap on it does. */
    private void select(int id) {
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(id));
        // Idling the main looper runs whatever the selection left queued on the main thread before
        // the test checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean savedSignedIn() {
        // False when the flag was never written.
        return prefs().getBoolean(app.getString(R.string.key_signin), false);
    }

    @Test
    public void firstRunSignInWithoutAccountShowsGenericErrorAndStaysSignedOut() {
        // Main is built directly rather than through launch, and it is expected to open with the
        // sign-in prompt.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        answer("Google Play Sign In", DialogInterface.BUTTON_POSITIVE);

        // Sign-in is started with request code 7. Handing back RESULT_CANCELED with no data while
        // no account is signed in makes the result fail with no message, so the generic error is
        // expected.
        IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(7, signIn.requestCode);
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);

        assertEquals(app.getString(R.string.signin_other_error), message(dialog()));
        assertFalse(loginItem().isChecked());
        assertFalse(savedSignedIn());
    }

    @Test
    public void signedInPlayerReachesLeaderboardAndAchievementsAndAWinIsReported() {
        GoogleSignIn.signInForTest(new GoogleSignInAccount());
        // Nine games played and nine won: one more win brings both to 10, the counts the score and
        // achievements below rely on.
        prefs().edit().putBoolean(app.getString(R.string.key_signin), true)
                .putInt(app.getString(R.string.key_gamesPlayed), 9).putInt(app.getString(R.string.key_gamesWon), 9).commit();
        launch();
        assertTrue(loginItem().isChecked());

        select(R.id.action_leaderboard);
        IntentForResult shown = shadowOf(main).getNextStartedActivityForResult();
        // The leaderboard screen is started with request code 9004 and names the games-won board
        // in its extra; the achievements screen uses 9003.
        assertEquals(9004, shown.requestCode);
        assertEquals(app.getString(R.string.leaderboard_games_won), shown.intent.getStringExtra("leaderboard"));
        select(R.id.action_achievements);
        assertEquals(9003, shadowOf(main).getNextStartedActivityForResult().requestCode);

        preset("XX.......");
        // With the top row preset to two crosses, the tap on cell 2 completes it. That win makes
        // games played and won both 10.
        tap(2);
        // The games-won board gets 10, the new count. The 10-game and beginner-winner achievements
        // unlock, and the next ones, 50 games and super winner, are only revealed.
        assertEquals(Long.valueOf(10), LeaderboardsClient.scores.get(app.getString(R.string.leaderboard_games_won)));
        assertTrue(AchievementsClient.unlocked.contains(app.getString(R.string.achievement_10_games)));
        assertTrue(AchievementsClient.unlocked.contains(app.getString(R.string.achievement_beginner_winner)));
        assertTrue(AchievementsClient.revealed.contains(app.getString(R.string.achievement_50_games)));
        assertTrue(AchievementsClient.revealed.contains(app.getString(R.string.achievement_super_winner)));
        answer("Game Over", DialogInterface.BUTTON_POSITIVE);

        // Sign out from the menu; the leaderboard then asks to sign in again
        select(R.id.action_login);
        assertFalse(loginItem().isChecked());
        assertFalse(savedSignedIn());
        assertEquals("Signed out of Google Play Games.", ShadowToast.getTextOfLatestToast());
        select(R.id.action_leaderboard);
        // Once signed out, the leaderboard asks first; answering yes starts sign-in again with
        // request code 7.
        answer("Not Logged In", DialogInterface.BUTTON_POSITIVE);
        assertEquals(7, shadowOf(main).getNextStartedActivityForResult().requestCode);

        // The login item signs in again once an account is there
        GoogleSignIn.signInForTest(new GoogleSignInAccount());
        // No sign-in screen result is handed back here, so the account set just above is all this
        // sign-in has to go on.
        select(R.id.action_login);
        assertTrue(loginItem().isChecked());
        assertTrue(savedSignedIn());
    }

    @Test
    public void rateOpensTheStoreOrItsWebPageAndRemembersIt() {
        launch();
        String web = "http://play.google.com/store/apps/details?id=com.solrovik.tictactoe";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        // No store app is registered, and only a browser resolves the web address. checkActivities
        // makes starting an intent that nothing resolves fail, so the store intent cannot be the
        // one started.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(app).checkActivities(true);

        select(R.id.action_rateme);
        assertEquals("no store app: the web page", web, shadowOf(main).getNextStartedActivity().getDataString());
        // The first visit sets the rated flag.
        assertTrue(prefs().getBoolean(app.getString(R.string.key_rated), false));

        select(R.id.action_rateme);
        // On a later visit an Already Rated dialog comes first, and yes still opens the same web
        // page.
        answer("Already Rated", DialogInterface.BUTTON_POSITIVE);
        assertEquals(web, shadowOf(main).getNextStartedActivity().getDataString());
    }
}
