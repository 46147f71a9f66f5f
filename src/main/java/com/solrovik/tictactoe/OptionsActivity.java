/*
 * Loads the stored player name, sound flag and mark into the options views, lets the user change
 * them, and sets the system music volume from a slider, playing a sample so the new level can be
 * heard. Edits go onto the SettingsStore object as they happen, and save() is called only when the
 * back key or the up arrow leaves the screen. A mark change goes through a Yes/No dialog before it
 * is stored. The SoundPool is built in onCreate and released in onDestroy, and the volume slider
 * needs it to play the sample.
 */
package com.solrovik.tictactoe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class OptionsActivity extends Activity {

    SettingsStore settings;
    private SoundPool soundPool;
    private int moveSoundId;

    /**
     * The slider spans 0 to the music stream's maximum and starts at the current level, so each
     * step is one volume index. It is enabled only while sound is on. A stored mark other than
     * CROSS checks the nought radio.
     */
    private void populateViews(){
        CheckBox chkSound = findViewById(R.id.chkSound);
        SeekBar seekVol = findViewById(R.id.seekVol);
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        final EditText txtPlayer = findViewById(R.id.txtPlayerName);
        final RadioButton radCross = findViewById(R.id.radCross);
        RadioButton radNought = findViewById(R.id.radNought);

        txtPlayer.setText(settings.getPlayerName());

        chkSound.setChecked(settings.isSound());
        seekVol.setEnabled(chkSound.isChecked());

        seekVol.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekVol.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));

        //Select the correct mark radio
        if(settings.getMark()==SettingsStore.CROSS) radCross.setChecked(true);
        else radNought.setChecked(true);

        //Ensure keyboard hidden
        View vw = getCurrentFocus();
        if(vw != null) vw.clearFocus();
    }

    //Confirm a mark change with the user
    private void confirmMarkChange(final int viewId){

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The dialog can't be cancelled, so the user must pick Yes or No. Dismissing it otherwise
        // would leave the tapped radio checked while the stored mark stayed the same.
        builder.setTitle("Change Mark?").setMessage("Changing your mark will start a new game. Continue?").setCancelable(false);

        //Yes - store the change
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Determine the mark
                switch(viewId){
                    // Yes stores the mark that matches the tapped radio's id.
                    case R.id.radCross:
                        settings.setMark(SettingsStore.CROSS);
                        break;
                    case R.id.radNought:
                        settings.setMark(SettingsStore.NOUGHT);
                        break;
                }
            }
        });

        //No - revert to the previous selection
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Revert to existing setting
                switch(viewId){
                    // No re-checks the radio for the mark that was stored before the tap.
                    case R.id.radCross:
                        ((RadioButton) findViewById(R.id.radNought)).setChecked(true);
                        break;
                    case R.id.radNought:
                        ((RadioButton) findViewById(R.id.radCross)).setChecked(true);
                        break;
                }
            }
        });

        builder.create().show();
    }

    //Allow for old and new soundPool
    @SuppressWarnings("deprecation")

    private void initSounds(){
        // Hardware volume keys adjust the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // initialize the sound allocation scheme
        if (Build.VERSION.SDK_INT >= 21) {
            // From API 21 the pool is built with media attributes. Both branches allow 6 streams
            // on music audio.
            Log.i("SoundPool","using builder");
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            soundPool = new SoundPool.Builder().setAudioAttributes(aa).setMaxStreams(6).build();
        } else {
            Log.i("SoundPool","using old soundpool");
            // The last argument is the sample-rate quality, left at 0.
            soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        }

        // Set up the soundpool to alert us when our particular sound is loaded
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener(){
            @Override
            public void onLoadComplete(SoundPool soundpool, int sampleId,int status) {
                Log.i("SoundPool", "Load Complete");
            }
        });

        // Associate a sound with an ID for later reference in the code
        moveSoundId = soundPool.load(this,R.raw.mymove, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);

        // Tapping the up arrow arrives in onOptionsItemSelected as android.R.id.home.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        settings = new SettingsStore(this);

        //Volume adjust
        SeekBar seekCtrl = findViewById(R.id.seekVol);
        // The listener sets the volume only when the user releases the slider, not on each step.
        seekCtrl.setOnSeekBarChangeListener(new VolumeSeekListener());

        //Get version info to display
        ((TextView)findViewById(R.id.txtAppInfo)).setText("Tic-Tac-Toe v" + "4.0");

        //Monitor text field for data changes
        EditText txtPlayerName = findViewById(R.id.txtPlayerName);
        // The name is written to settings only when the field loses focus. Back and up write it
        // again because the field may still have focus then.
        txtPlayerName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus==false){
                    //Save if changed
                    EditText txtPlayername = (EditText)v;
                    settings.setPlayerName(txtPlayername.getText().toString());
                }
            }
        });

        populateViews();
        // This must run before any slider release, because onStopTrackingTouch plays through
        // soundPool.
        initSounds();
    }

    @Override
    protected void onDestroy() {
        //Free the sample's audio resources
        soundPool.release();
        // After release the pool and its loaded sample can't be played.
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Saving happens only on the first event of a back press, so holding the key down does not
        // save again. Returning super's result lets back still close the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK)  && event.getRepeatCount() == 0) {

            //Save playername
            EditText txtPlayerName = findViewById(R.id.txtPlayerName);
            settings.setPlayerName(txtPlayerName.getText().toString());

            //Save
            settings.save();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Saves the same way as the back key, then super handles the navigation.
            case android.R.id.home:{

                //Save playername
                EditText txtPlayerName = findViewById(R.id.txtPlayerName);
                settings.setPlayerName(txtPlayerName.getText().toString());

                //Save
                settings.save();

                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener{
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            //Do nothing
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            //Set the volume

            AudioManager audiomanager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            // The slider's progress is used directly as the volume index. For example, a maximum
            // of 15 with the slider at 7 sets index 7. Flag 0 shows no system volume UI.
            audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);

            //Play sample
            soundPool.play(moveSoundId, 1.0f, 1.0f, 0, 0, 1f);
        }
    }

    public void onRadioButtonTapped(View view){
        RadioButton rb = (RadioButton)view;
        // Any id other than radCross counts as NOUGHT.
        int mark = (view.getId() == R.id.radCross) ? SettingsStore.CROSS : SettingsStore.NOUGHT;

        // The confirmation is shown only when the tap leaves this radio checked and changes the
        // mark.
        if (rb.isChecked() && mark != settings.getMark()){
            // The view id is passed on so the dialog knows which radio to store or to undo.
            confirmMarkChange(view.getId());
        }
    }

    public void onSoundTapped(View view){
        CheckBox chkSound = (CheckBox)view;
        SeekBar seekVol = findViewById(R.id.seekVol);

        // The volume slider is enabled and disabled together with the sound setting.
        seekVol.setEnabled(chkSound.isChecked());
        settings.setSound(chkSound.isChecked());
    }
}
