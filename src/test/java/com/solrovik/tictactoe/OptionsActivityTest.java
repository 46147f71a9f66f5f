/*
 * Drives the options screen from the main screen and checks that its changes reach the stored
 * settings, the device's music volume and the main screen. openOptions taps the settings button,
 * takes the intent main started, pauses main through controller and builds OptionsActivity from
 * that same intent, so both tests launch first. Main is resumed by hand only after options
 * finishes, and the main screen is checked only after that resume.
 */
package com.solrovik.tictactoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OptionsActivityTest extends AppTestBase {

    /**
     * Fails at once if the settings button started any activity other than OptionsActivity, before
     * that activity is built.
     */
    private OptionsActivity openOptions() {
        main.findViewById(R.id.btnSettings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OptionsActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing main stands for it going behind the options screen; the matching
        // controller.resume() comes once options has finished.
        controller.pause();
        return Robolectric.buildActivity(OptionsActivity.class, intent).setup().get();
    }

    @Test
    public void optionsChangeNameSoundVolumeAndMarkAndMainScreenFollows() {
        launch();
        // A move is made before the options are opened, so the later count of one cross shows that
        // the board was reset and not kept.
        tap(4);
        OptionsActivity options = openOptions();
        EditText name = options.findViewById(R.id.txtPlayerName);
        CheckBox sound = options.findViewById(R.id.chkSound);
        SeekBar volume = options.findViewById(R.id.seekVol);
        // Defaults on a fresh start: the name is Player, sound is on with the volume bar enabled,
        // and the mark is a cross.
        assertEquals("Player", name.getText().toString());
        assertTrue(sound.isChecked());
        assertTrue(volume.isEnabled());
        assertTrue(((RadioButton) options.findViewById(R.id.radCross)).isChecked());

        name.setText("Ace");
        volume.setProgress(3);
        // setProgress from code gives no touch events, so onStopTrackingTouch is called by hand
        // before the volume is read back from AudioManager.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals(3, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        sound.performClick();
        // Turning sound off disables the volume bar.
        assertFalse(volume.isEnabled());

        // No reverts the radio, Yes keeps the new mark
        RadioButton nought = options.findViewById(R.id.radNought);
        nought.performClick();
        answer("Change Mark?", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(((RadioButton) options.findViewById(R.id.radCross)).isChecked());
        nought.performClick();
        answer("Change Mark?", DialogInterface.BUTTON_POSITIVE);

        // Back is sent as a down and then an up event, because the default key handling acts on
        // the up only after it has seen the matching down.
        options.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        options.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(options.isFinishing());
        controller.resume();

        assertEquals("Ace: 0", text(R.id.lblPlayerScore));
        assertEquals(R.drawable.sound_off, shadowOf(((ImageView) main.findViewById(R.id.imgSound)).getDrawable()).getCreatedFromResId());
        assertEquals("a new game: only the device's opening cross", 1, count(CROSS));
        assertEquals(0, count(NOUGHT));
        // Scans from cell 0 to the first empty cell; with one cross on the board there is always
        // one.
        int free = 0;
        while (mark(free) != EMPTY) free++;
        tap(free);
        // The player's tap now places a nought, the mark chosen with Yes.
        assertEquals(NOUGHT, mark(free));
    }

    @Test
    public void upSavesAndGoesBack() {
        launch();
        OptionsActivity options = openOptions();
        ((EditText) options.findViewById(R.id.txtPlayerName)).setText("Ace");
        // The default handling navigates up to the manifest's parent
        assertTrue(shadowOf(options).clickMenuItem(android.R.id.home));
        // The name was never confirmed by a back press, so finding it in the store shows that the
        // up action saved it.
        assertEquals("Ace", new SettingsStore(main).getPlayerName());
        assertEquals(MainActivity.class.getName(), options.getParentActivityIntent().getComponent().getClassName());
    }
}
