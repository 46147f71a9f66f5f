/*
 * Base for the app's Robolectric tests. It resets shared state before each test, and launch()
 * starts MainActivity past its first-run dialogs. Its helpers read and preset the board through
 * each cell's R.id.MARK tag, tap cells and wait for the app's worker thread, and carry the
 * multiplayer dialog there and back. They also exchange newline-ended messages with the app and
 * click buttons of the latest AlertDialog. View helpers read the main field, so launch() must come
 * first, and returnResult needs the multiRequest that openMultiDialog stores. Every wait idles the
 * main looper, so that work posted to the main thread runs before the next assertion.
 */
package com.solrovik.tictactoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Launches the app as its launcher activity and drives its views and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Compared with each cell's MARK tag; the first-run test expects EMPTY on all nine cells of a
     * fresh board.
     */
    static final int EMPTY = 99, CROSS = 0, NOUGHT = 1;
    /**
     * Index i names the i-th cell, filled row by row, so 0-2 is the top row and 4 the centre, as
     * the win lines in the tests assume.
     */
    static final int[] CELLS = {R.id.Cell1, R.id.Cell2, R.id.Cell3, R.id.Cell4, R.id.Cell5, R.id.Cell6, R.id.Cell7, R.id.Cell8, R.id.Cell9};

    Application app;
    ActivityController<MainActivity> controller;
    MainActivity main;
    /**
     * Kept by openMultiDialog so that returnResult delivers the dialog's result against the same
     * intent the app started it with.
     */
    Intent multiRequest;

    @Before
    public void setUpApp() {
        // The application object is new for each test under Robolectric, so it is fetched again
        // rather than kept in a static.
        app = RuntimeEnvironment.getApplication();
        // The stand-ins keep their state in statics, which outlive a test
        GoogleSignIn.signInForTest(null);
        AchievementsClient.unlocked.clear();
        AchievementsClient.revealed.clear();
        LeaderboardsClient.scores.clear();
    }

    /**
     * The same preferences file the app uses, so tests can seed keys before launch and check them
     * afterwards.
     */
    SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** Starts the app as it starts after a first run, with no dialog shown. */
    MainActivity launch() {
        // The version key is written only when absent, so launch skips the first-run dialogs yet
        // keeps an older value a test stored, such as "3.0". commit() writes synchronously, so the
        // activity sees the value while it is being created.
        if (!prefs().contains(app.getString(R.string.key_currentVer)))
            prefs().edit().putString(app.getString(R.string.key_currentVer), "4.0").commit();
        // The controller is kept so that a test can recreate the activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        return main;
    }

    ImageView cell(int i) {
        return main.findViewById(CELLS[i]);
    }

    int mark(int i) {
        // The unboxing cast needs a tag already set on the cell, as the app sets on a fresh board
        // or preset sets.
        return (Integer) cell(i).getTag(R.id.MARK);
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Places marks as on a board written "XO.X.O...": X cross, O nought, '.' empty. */
    void preset(String board) {
        for (int i = 0; i < 9; i++) {
            char c = board.charAt(i);
            cell(i).setTag(R.id.MARK, c == 'X' ? CROSS : c == 'O' ? NOUGHT : EMPTY);
        }
    }

    int count(int mark) {
        int n = 0;
        for (int i = 0; i < 9; i++) if (mark(i) == mark) n++;
        return n;
    }

    /** Taps a cell and waits for the app's 200 ms worker to hand its result to the main thread. */
    void tap(int i) {
        // Threads alive before the click are remembered. Afterwards, each new thread with the
        // default "Thread-" name is joined for up to 5 s, and only then is the looper idled, so
        // the result that the worker posts is already queued and runs here.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        cell(i).performClick();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            try {
                if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(5000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Interruption is rethrown unchecked, so lambdas and callers need no throws clause.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The condition is checked before each 10 ms sleep, so one that already holds returns at once.
     * Otherwise the main looper is idled on every pass so that posted work can make it true, and
     * the test fails once 10 s have passed.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the multiplayer dialog from its button, as the app starts it. */
    MultiDialogActivity openMultiDialog() {
        main.findViewById(R.id.btnMulti).performClick();
        // Request code 2 is the one the app starts the multiplayer dialog with; the assertion
        // fails if the click started something else first.
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        multiRequest = started.intent;
        // The dialog is built from the started intent, so it sees whatever extras the app sent.
        return Robolectric.buildActivity(MultiDialogActivity.class, started.intent).setup().get();
    }

    /** Hands the finished dialog's result back to the main screen, as the system does. */
    void returnResult(MultiDialogActivity dialog) {
        // Only a dialog that has called finish has set its final result, so a click that left it
        // open fails here rather than delivering nothing.
        assertTrue(dialog.isFinishing());
        shadowOf(main).receiveResult(multiRequest, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reads what the app sent to the other device until it holds the expected text. */
    static String readUntil(InputStream in, String expected) throws IOException {
        StringBuilder read = new StringBuilder();
        byte[] buffer = new byte[256];
        // The check runs on everything read so far, so a message split across reads still matches.
        // Each pass waits up to 10 s for bytes and reads at most 256. The returned text can run
        // past the expected message.
        while (!read.toString().contains(expected)) {
            waitFor(expected, () -> {
                try {
                    return in.available() > 0;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            read.append(new String(buffer, 0, in.read(buffer), "UTF-8"));
        }
        return read.toString();
    }

    /** Sends as the other device does: each message ends with a newline. */
    static void send(OutputStream out, String message) throws IOException {
        // The trailing newline ends one message, so two messages can share one write, as
        // "Tapped:8\nLeft Game" does in the Bluetooth test.
        out.write((message + "\n").getBytes("UTF-8"));
        out.flush();
    }

    static AlertDialog dialog() {
        // Returns the most recently shown AlertDialog even if it has been dismissed, so callers
        // check its title or message.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        // String.valueOf turns a missing title into "null", so a comparison fails instead of
        // throwing.
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Clicks a button of the latest dialog, after checking its title. */
    static void answer(String title, int button) {
        // The title check makes sure the click goes to the intended dialog, and idling afterwards
        // runs any work the click handler posted.
        AlertDialog dialog = dialog();
        assertEquals(title, title(dialog));
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
