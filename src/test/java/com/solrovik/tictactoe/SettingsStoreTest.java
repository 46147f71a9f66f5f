/*
 * Checks the one-time move of settings from an old key=value text file in the app's files folder
 * into the preferences that SettingsStore reads. A file with every value present is converted and
 * then deleted, and its values show on the main screen. A file with an empty value is left in
 * place, and the preferences keep their defaults.
 */
package com.solrovik.tictactoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

public class SettingsStoreTest extends AppTestBase {

    /**
     * Writes the text as UTF-8 under the old file name; FileOutputStream replaces any file already
     * there.
     */
    private File writeLegacyFile(String text) throws IOException {
        File file = new File(app.getFilesDir(), app.getString(R.string.old_preference_file_key));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    @Test
    public void legacySettingsFileIsConvertedOnceThenDeleted() throws IOException {
        File legacy = writeLegacyFile("PlayerName=Ace\nSound=false\nVersion=2.1\nMyMark=1\nRated=true\n");
        launch();

        assertFalse(legacy.exists());
        assertEquals("Ace: 0", text(R.id.lblPlayerScore));
        assertEquals("a 2.1 file asks for sign-in after What's new", "Google Play Sign In", title(dialog()));
        SettingsStore settings = new SettingsStore(main);
        assertEquals("Ace", settings.getPlayerName());
        assertFalse(settings.isSound());
        assertEquals(1, settings.getMark());
        assertTrue(settings.isRated());
        // After conversion the stored version is 4.0, not the file's 2.1.
        assertEquals("4.0", settings.getVersion());
    }

    @Test
    public void legacyLineWithoutValueLeavesTheFileAndUsesPreferences() throws IOException {
        // PlayerName has no value, so the whole conversion is given up: the file stays, and even
        // Sound=false is not applied, leaving sound on.
        File legacy = writeLegacyFile("PlayerName=\nSound=false\n");
        launch();

        assertTrue(legacy.exists());
        assertEquals("Player: 0", text(R.id.lblPlayerScore));
        assertTrue(new SettingsStore(main).isSound());
    }
}
