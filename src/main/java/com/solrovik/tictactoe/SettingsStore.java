/*
 * Holds every app setting and game statistic in memory, filled once by the constructor and written
 * back only by save(). Construction first looks in the app's files directory for an older settings
 * file; if one is read successfully, its key=value lines are merged with values from shared
 * preferences, saved in the new format and the file deleted, otherwise all fields are read from
 * shared preferences with resource defaults. Callers change fields through the setters and then
 * must call save(), or the changes are lost with the instance. Each instance loads on its own, so
 * two live instances do not see each other's unsaved changes.
 */
package com.solrovik.tictactoe;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

// Handle loading and saving application settings
class SettingsStore {

    private boolean sound;
    private String playerName;
    private int mark;
    private int multimode;
    private String otherIp;
    private boolean manual;
    private String version;
    private int gamesPlayed, gamesWon, gamesLost, gamesTied, winStreak, lossStreak;
    private boolean signedIn;
    private boolean rated;
    private SharedPreferences prefs;
    private Context context;
    // The two marks, also the index of each mark's images
    static final int NOUGHT = 1;
    static final int CROSS = 0;

    SettingsStore(Activity activity) {
        // Only the application context is kept, so the store holds no reference to the activity
        // passed in.
        context = activity.getApplicationContext();
        // The preference file name comes from a string resource; changing that resource points
        // every instance at a different, initially empty file.
        prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        if (!loadLegacyFile()) {
            // No legacy file to convert, so load from shared preferences
            loadDefaults();
        }
    }

    // Handle loading / converting settings from the legacy settings file
    private boolean loadLegacyFile() {
        File[] files = context.getFilesDir().listFiles();
        FileInputStream inputStream;
        // Only one read of up to 512 bytes is made; the unused tail of the buffer stays zero, and
        // trim() below strips those NUL characters because it removes every char at or below
        // U+0020.
        byte[] buffer = new byte[512];

        for (File file : files) {
            if (file.getName().equals(context.getString(R.string.old_preference_file_key))) {
                try {
                    inputStream = new FileInputStream(file);
                    inputStream.read(buffer);
                    Log.i("FILE SIZE", String.valueOf(file.length()));
                    inputStream.close();
                    String xml = new String(buffer, "UTF-8").trim();
                    // Each line is split on '=' and index 1 taken, so "Sound=true" yields "true";
                    // a line with a known key but no '=' throws and ends the conversion.
                    String[] lines = xml.split("\n");

                    // parse the lines into the variables
                    for (int i = 0; i < lines.length; i++) {
                        Log.i("LINE " + i, lines[i]);
                        // The checks run in this order and use contains(), so a line matching
                        // several keys is taken by the first match; a line holding both "Rated"
                        // and "Sound" sets only rated.
                        if (lines[i].contains("PlayerName")) {
                            playerName = lines[i].split("=")[1];
                            Log.i("PLAYERNAME", playerName);
                        } else if (lines[i].contains("Rated")) {
                            // Boolean.valueOf gives true only for "true" in any letter case; any
                            // other text gives false.
                            rated = Boolean.valueOf(lines[i].split("=")[1]);
                            Log.i("RATED", String.valueOf(rated));
                        } else if (lines[i].contains("Sound")) {
                            sound = Boolean.valueOf(lines[i].split("=")[1]);
                            Log.i("SOUND", String.valueOf(sound));
                        } else if (lines[i].contains("Version")) {
                            version = lines[i].split("=")[1];
                            Log.i("VERSION", version);
                        } else if (lines[i].contains("MyMark")) {
                            // Non-numeric text makes Integer.valueOf throw NumberFormatException,
                            // which abandons the conversion through the catch below.
                            mark = Integer.valueOf(lines[i].split("=")[1]);
                            Log.i("MARK", String.valueOf(mark));
                        }
                    }

                    // Fields the legacy file does not carry are read as in loadDefaults; winStreak
                    // and lossStreak are not read here, so they keep their Java default of 0 and
                    // save() writes 0 for both.
                    multimode = prefs.getInt(context.getString(R.string.key_multimode), context.getResources().getInteger(R.integer.default_multimode));
                    otherIp = prefs.getString(context.getString(R.string.key_otherIP), context.getResources().getString(R.string.default_otherIP));
                    manual = prefs.getBoolean(context.getString(R.string.key_manual), context.getResources().getBoolean(R.bool.default_manual));
                    gamesPlayed = prefs.getInt(context.getString(R.string.key_gamesPlayed), context.getResources().getInteger(R.integer.default_played));
                    gamesWon = prefs.getInt(context.getString(R.string.key_gamesWon), context.getResources().getInteger(R.integer.default_won));
                    gamesLost = prefs.getInt(context.getString(R.string.key_gamesLost), context.getResources().getInteger(R.integer.default_lost));
                    gamesTied = prefs.getInt(context.getString(R.string.key_gamesTied), context.getResources().getInteger(R.integer.default_tied));
                    signedIn = prefs.getBoolean(context.getString(R.string.key_signin), context.getResources().getBoolean(R.bool.default_signin));

                    // Save in new format in new location
                    save();
                    file.delete();  // File is now saved in new format, can delete old settings file
                    return true;
                } catch (Exception e) {
                    Log.d("FILEINPUT", e.toString());
                }
            }
        }
        return false;
    }

    // Load settings from shared preferences, falling back to defaults
    private void loadDefaults() {
        // A key absent from the preference file yields the resource default, so on a first run
        // every field takes its default.
        sound = prefs.getBoolean(context.getString(R.string.key_sound), context.getResources().getBoolean(R.bool.default_sound));
        playerName = prefs.getString(context.getString(R.string.key_player_name), context.getResources().getString(R.string.default_player_name));
        mark = prefs.getInt(context.getString(R.string.key_mark), context.getResources().getInteger(R.integer.default_mark));
        multimode = prefs.getInt(context.getString(R.string.key_multimode), context.getResources().getInteger(R.integer.default_multimode));
        otherIp = prefs.getString(context.getString(R.string.key_otherIP), context.getResources().getString(R.string.default_otherIP));
        manual = prefs.getBoolean(context.getString(R.string.key_manual), context.getResources().getBoolean(R.bool.default_manual));
        version = prefs.getString(context.getString(R.string.key_currentVer), context.getResources().getString(R.string.default_currentVer));
        gamesPlayed = prefs.getInt(context.getString(R.string.key_gamesPlayed), context.getResources().getInteger(R.integer.default_played));
        gamesWon = prefs.getInt(context.getString(R.string.key_gamesWon), context.getResources().getInteger(R.integer.default_won));
        gamesLost = prefs.getInt(context.getString(R.string.key_gamesLost), context.getResources().getInteger(R.integer.default_lost));
        gamesTied = prefs.getInt(context.getString(R.string.key_gamesTied), context.getResources().getInteger(R.integer.default_tied));
        winStreak = prefs.getInt(context.getString(R.string.key_winStreak), context.getResources().getInteger(R.integer.default_winStreak));
        lossStreak = prefs.getInt(context.getString(R.string.key_lossStreak), context.getResources().getInteger(R.integer.default_lossStreak));
        signedIn = prefs.getBoolean(context.getString(R.string.key_signin), context.getResources().getBoolean(R.bool.default_signin));
        rated = prefs.getBoolean(context.getString(R.string.key_rated), context.getResources().getBoolean(R.bool.default_rated));
    }

    /**
     * Getters
     */
    String getVersion() {
        return version;
    }

    boolean isManual() {
        return manual;
    }

    int getGamesLost() {
        return gamesLost;
    }

    int getGamesPlayed() {
        return gamesPlayed;
    }

    String getOtherIp() {
        return otherIp;
    }

    boolean isRated() {
        return rated;
    }

    int getGamesTied() {
        return gamesTied;
    }

    boolean isSignedIn() {
        return signedIn;
    }

    String getPlayerName() {
        return playerName;
    }

    int getWinStreak() {
        return winStreak;
    }

    int getGamesWon() {
        return gamesWon;
    }

    boolean isSound() {
        return sound;
    }

    int getLossStreak() {
        return lossStreak;
    }

    int getMark() {
        return mark;
    }

    int getMultimode() {
        return multimode;
    }

    /**
     * Setters
     */
    void setVersion(String ver) {
        // Setters change only this instance; nothing is persisted until save() is called.
        version = ver;
    }

    void setManual(boolean manual) {
        this.manual = manual;
    }

    void setOtherIp(String ip) {
        otherIp = ip;
    }

    void setRated(boolean rated) {
        this.rated = rated;
    }

    void setSignedIn(boolean signedIn) {
        this.signedIn = signedIn;
    }

    void setGamesLost(int val) {
        gamesLost = val;
    }

    void setPlayerName(String name) {
        playerName = name;
    }

    void setWinStreak(int winStreak) {
        this.winStreak = winStreak;
    }

    void setGamesPlayed(int val) {
        gamesPlayed = val;
    }

    void setGamesTied(int val) {
        gamesTied = val;
    }

    void setLossStreak(int lossStreak) {
        this.lossStreak = lossStreak;
    }

    void setGamesWon(int val) {
        gamesWon = val;
    }

    void setSound(boolean on) {
        sound = on;
    }

    void setMark(int val) {
        mark = val;
    }

    void setMultimode(int mode) {
        multimode = mode;
    }

    // Save settings to the shared preferences file
    void save() {
        // Every field is written, so a save stores the whole in-memory state and overwrites values
        // another instance saved after this one loaded.
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(context.getString(R.string.key_sound), sound);
        editor.putString(context.getString(R.string.key_player_name), playerName);
        editor.putInt(context.getString(R.string.key_mark), mark);
        editor.putInt(context.getString(R.string.key_multimode), multimode);
        editor.putString(context.getString(R.string.key_otherIP), otherIp);
        editor.putBoolean(context.getString(R.string.key_manual), manual);
        editor.putString(context.getString(R.string.key_currentVer), version);
        editor.putInt(context.getString(R.string.key_gamesPlayed), gamesPlayed);
        editor.putInt(context.getString(R.string.key_gamesWon), gamesWon);
        editor.putInt(context.getString(R.string.key_gamesLost), gamesLost);
        editor.putInt(context.getString(R.string.key_gamesTied), gamesTied);
        editor.putInt(context.getString(R.string.key_winStreak), winStreak);
        editor.putInt(context.getString(R.string.key_lossStreak), lossStreak);
        editor.putBoolean(context.getString(R.string.key_signin), signedIn);
        editor.putBoolean(context.getString(R.string.key_rated), rated);

        // apply() updates the shared in-memory preferences at once and writes to disk in the
        // background, so a SettingsStore created right afterwards already reads the new values.
        editor.apply();
    }
}
