/*
 * Plays the app's single-device game under Robolectric. It covers first-run and update dialogs,
 * how the device picks its moves, win, loss and tie detection with highlighted lines, alternating
 * starters, session scores and stats, and when the interstitial is shown. It also covers the sound
 * toggle, the mail chooser, restart and the back-key exit. Positions are set with preset, which
 * writes only MARK tags, and a tap then makes the app read them, place the player's cross and,
 * unless the game has ended, the device's nought. Dialog titles and messages are read through
 * Robolectric's dialog shadows.
 */
package com.solrovik.tictactoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppTestBase {

    /**
     * getShownDialogs keeps every dialog shown since the test began, in order and including
     * dismissed ones, so each relaunch adds to the list.
     */
    private static List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) titles.add(String.valueOf(shadowOf(dialog).getTitle()));
        return titles;
    }

    /**
     * Returns the drawable resource the cell's image was created from, so it needs a cell that
     * shows a mark.
     */
    private int drawn(int i) {
        return shadowOf(cell(i).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstRunShowsEmptyBoardScoresWelcomeAndSignInPrompt() {
        // Built directly instead of through launch(), so the version key is absent and the
        // first-run path runs.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Player: 0", text(R.id.lblPlayerScore));
        assertEquals("Device: 0", text(R.id.lblOtherScore));
        assertEquals("Tie: 0", text(R.id.lblTieScore));
        for (int i = 0; i < 9; i++) {
            assertEquals(EMPTY, mark(i));
            assertNull(cell(i).getDrawable());
            assertTrue(cell(i).isEnabled());
        }
        assertEquals(R.drawable.sound_on, shadowOf(((ImageView) main.findViewById(R.id.imgSound)).getDrawable()).getCreatedFromResId());
        assertTrue(main.findViewById(R.id.adView) instanceof AdView);
        // Both first-run dialogs, in the order they were shown.
        assertEquals("[Acme Tic-Tac-Toe, Google Play Sign In]", shownTitles().toString());
        assertEquals("4.0", prefs().getString(app.getString(R.string.key_currentVer), null));
    }

    @Test
    public void updateShowsWhatsNewAndAsksSignInOnlyWhenComingFrom21() {
        // launch() keeps an existing version key, so this older value reaches the activity.
        prefs().edit().putString(app.getString(R.string.key_currentVer), "3.0").commit();
        launch();
        assertEquals("[What's new in v4.0]", shownTitles().toString());

        prefs().edit().putString(app.getString(R.string.key_currentVer), "2.1").commit();
        launch();
        // The list now covers both launches: coming from "3.0" added only what's new, while coming
        // from "2.1" adds what's new and then the sign-in prompt, and the stored version is raised
        // either way.
        assertEquals("[What's new in v4.0, What's new in v4.0, Google Play Sign In]", shownTitles().toString());
        assertEquals("4.0", prefs().getString(app.getString(R.string.key_currentVer), null));
    }

    @Test
    public void playTheDevice() {
        launch();
        tap(4);
        // tap waits for the worker, so the device's reply is already on the board: one cross and
        // one nought.
        assertEquals(CROSS, mark(4));
        assertEquals(1, count(CROSS));
        assertEquals(1, count(NOUGHT));

        // A marked cell ignores taps
        tap(4);
        assertEquals(1, count(CROSS));
        assertEquals(1, count(NOUGHT));

        // Two crosses in the top row; tapping 2 completes it, and the game ends before the device
        // moves.
        preset("XX.O.O...");
        tap(2);
        assertEquals("You Win!\n\nPlay Again?", message(dialog()));
        assertEquals("Player: 1", text(R.id.lblPlayerScore));
        // Only the winning line's cells take the crosswin image, here indexes 0, 1 and 2.
        for (int i = 0; i < 3; i++) assertEquals(R.drawable.crosswin, drawn(i));

        // Session scores survive the activity being recreated
        main = controller.recreate().get();
        assertEquals("Player: 1", text(R.id.lblPlayerScore));

        preset("XX.O.O...");
        tap(2);
        answer("Game Over", DialogInterface.BUTTON_POSITIVE);
        // Yes starts the second round, which the device opens: one nought and no cross.
        assertEquals("the device opens every second round", 1, count(NOUGHT));
        assertEquals(0, count(CROSS));

        // The player's cross on 1 does not make a line, and the device then completes the middle
        // row 3, 4, 5.
        preset("X..OO....");
        tap(1);
        assertEquals("You Lose!\n\nPlay Again?", message(dialog()));
        answer("Game Over", DialogInterface.BUTTON_NEGATIVE);
        // No leaves the finished board with every cell disabled.
        for (int i = 0; i < 9; i++) assertFalse(cell(i).isEnabled());
    }

    @Test
    public void deviceCompletesItsLineElseBlocksElseBuildsOnItsMarks() {
        launch();
        // After the tap, crosses stand on 6 and 7 while the lone nought has no line of two, so the
        // device blocks on 8.
        preset("O.....X..");
        tap(7);
        assertEquals("blocks the player's bottom row", NOUGHT, mark(8));

        // No side has two in a line after the tap; the device picks 2, which lies on the 2-4-6
        // diagonal through its nought on 6, rather than the first free cell, 1.
        preset("X.....O..");
        tap(5);
        assertEquals("builds on its corner, not the first free cell", NOUGHT, mark(2));

        // The tap leaves the player threatening 2, but the device completes 3, 4, 5 instead of
        // blocking.
        preset("X..OO....");
        tap(1);
        assertEquals("takes its own winning cell, not the block", EMPTY, mark(2));
        assertEquals(R.drawable.noughtwin, drawn(5));
        assertEquals("Device: 1", text(R.id.lblOtherScore));
        assertEquals("You Lose!\n\nPlay Again?", message(dialog()));
    }

    @Test
    public void fullBoardIsATieWhoeverStartedAndStartsAlternate() {
        launch();
        // Tapping 8 fills the last cell with no line made, so a full board counts as a tie.
        preset("XOXXOOOX.");
        tap(8);
        assertEquals("Tie!\n\nPlay Again?", message(dialog()));
        assertEquals("Tie: 1", text(R.id.lblTieScore));
        answer("Game Over", DialogInterface.BUTTON_POSITIVE);

        // The device opened this round, so its last mark fills the board
        preset("OXOOXX.O.");
        tap(6);
        // The tap leaves one free cell, 8, and the device's reply fills it.
        assertEquals(NOUGHT, mark(8));
        assertEquals("Tie!\n\nPlay Again?", message(dialog()));
        assertEquals("Tie: 2", text(R.id.lblTieScore));
        answer("Game Over", DialogInterface.BUTTON_POSITIVE);

        // Starters alternate, player, device and then player again, so the third round opens on an
        // empty board with cells enabled.
        assertEquals("the player opens the third round", 0, count(NOUGHT) + count(CROSS));
        assertTrue(cell(0).isEnabled());
    }

    @Test
    public void everyLineWinsAndTheSixthRoundRunsTheInterstitialFirst() {
        // All eight lines: three rows, three columns and two diagonals; each round presets two
        // crosses of a line and taps the third.
        int[][] lines = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 4, 8}, {2, 4, 6}};
        launch();
        for (int round = 0; round < lines.length; round++) {
            int[] line = lines[round];
            char[] board = ".........".toCharArray();
            board[line[0]] = 'X';
            board[line[1]] = 'X';
            preset(new String(board));
            // Read before the tap: a load that is gone after the tap means this round showed the
            // ad.
            boolean adLoaded = main.interstitialAd.isLoaded();
            tap(line[2]);
            assertEquals("You Win!\n\nPlay Again?", message(dialog()));
            for (int i : line) assertEquals(R.drawable.crosswin, drawn(i));
            // Five rounds played: the ad loaded after the fifth is shown before this Game Over
            assertEquals(round == 5, adLoaded && !main.interstitialAd.isLoaded());
            answer("Game Over", DialogInterface.BUTTON_POSITIVE);
        }
        // Eight rounds, eight wins.
        assertEquals("Player: 8", text(R.id.lblPlayerScore));
    }

    @Test
    public void statsKeepTotalsAndOnlyRaiseStreaks() {
        launch();
        // The second round is opened by the device, but preset overwrites its nought, so the
        // position below is exactly what the app sees.
        preset("XX.......");
        tap(2);
        answer("Game Over", DialogInterface.BUTTON_POSITIVE);
        preset("X..OO....");
        tap(1);
        answer("Game Over", DialogInterface.BUTTON_POSITIVE);

        // A win and then a loss: each streak reached 1, and the loss leaves the best win streak at
        // 1 instead of resetting it.
        String stats = "Games played: 2\nWon: 1\nLost: 1\nTied: 0\nBest win streak: 1\nWorst loss streak: 1";
        main.findViewById(R.id.btnStats).performClick();
        assertEquals(stats, message(dialog()));
        answer("Game Stats", DialogInterface.BUTTON_POSITIVE);
        // The same stats text is reachable from the options menu item as well as the button.
        shadowOf(main).clickMenuItem(R.id.action_showstats);
        assertEquals(stats, message(dialog()));
    }

    @Test
    public void restartAsksThenStartsANewBoard() {
        launch();
        // Restarting mid-round counts as a new round, so the device opens it as it would the
        // second round.
        tap(4);
        main.findViewById(R.id.btnRestart).performClick();
        assertEquals("Start a new game?", message(dialog()));
        answer("Restart", DialogInterface.BUTTON_POSITIVE);
        assertEquals("the device opens the new round", 1, count(NOUGHT));
        assertEquals(0, count(CROSS));
    }

    @Test
    public void soundButtonTogglesIconSettingAndGameSounds() throws Exception {
        launch();
        // soundPool is private and read by reflection, so renaming the field breaks this test.
        Field field = MainActivity.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(main);
        ImageView button = main.findViewById(R.id.imgSound);

        button.performClick();
        assertEquals(R.drawable.sound_off, shadowOf(button.getDrawable()).getCreatedFromResId());
        // A new SettingsStore reads the stored value, so this checks the setting was saved, not
        // just the icon.
        assertFalse(new SettingsStore(main).isSound());
        tap(0);
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.mymove));

        button.performClick();
        assertEquals(R.drawable.sound_on, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertTrue(new SettingsStore(main).isSound());
        // The device's first nought can be on any cell, so the first empty one is searched for.
        int free = 0;
        while (mark(free) != EMPTY) free++;
        tap(free);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.mymove));
    }

    @Test
    public void mailButtonOpensChooserForSupportAddress() {
        launch();
        // Checks a chooser wrapping a SENDTO mailto intent with the app's support address and
        // subject.
        main.findViewById(R.id.btnMail).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("support@tictactoe.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Tic-Tac-Toe v4.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void backAsksBeforeExit() {
        launch();
        // Only the key-down event is dispatched, and the exit dialog already appears while the
        // activity is still running.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Exit Tic-Tac-Toe?", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(main.isFinishing());
        answer("Exit", DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }
}
