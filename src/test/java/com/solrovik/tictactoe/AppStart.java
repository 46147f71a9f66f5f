/*
 * Finds the activity that the manifest marks with the LAUNCHER category, runs it through
 * Robolectric's full setup, and prints the three score labels and a 3x3 sketch of the board to
 * standard output. launcherActivity reads the manifest by a path relative to the working
 * directory, so the run must start from the module root. start then looks views up by id, which
 * only works once setup has inflated the layout.
 */
package com.solrovik.tictactoe;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The README's start command (mvn -B test -Dtest=AppStart), not a test: Robolectric is the app's
 * host here. It launches the activity that the manifest names as MAIN/LAUNCHER and prints what its
 * main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so the views exist before
        // findViewById is called.
        Activity activity = Robolectric.buildActivity(launcherActivity()).setup().get();
        System.out.println("Started " + activity.getClass().getName());
        for (int id : new int[] {R.id.lblPlayerScore, R.id.lblOtherScore, R.id.lblTieScore})
            System.out.println(((TextView) activity.findViewById(id)).getText());
        int[] cells = {R.id.Cell1, R.id.Cell2, R.id.Cell3, R.id.Cell4, R.id.Cell5, R.id.Cell6, R.id.Cell7, R.id.Cell8, R.id.Cell9};
        StringBuilder board = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            ImageView cell = activity.findViewById(cells[i]);
            // An empty cell (no drawable) prints "." and a marked one "#"; i % 3 == 2 ends a row
            // at indexes 2, 5 and 8, so an empty board prints ". . ." three times, one row per
            // line.
            board.append(cell.getDrawable() == null ? "." : "#").append(i % 3 == 2 ? "\n" : " ");
        }
        System.out.print(board);
    }

    /**
     * Walks activity elements in document order and returns the first one that has any category
     * named LAUNCHER. The default DocumentBuilderFactory is not namespace aware, so "android:name"
     * is matched as a literal attribute name.
     */
    private static Class<? extends Activity> launcherActivity() throws Exception {
        Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getDocumentElement();
        NodeList activities = manifest.getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            NodeList categories = activity.getElementsByTagName("category");
            for (int j = 0; j < categories.getLength(); j++) {
                if ("android.intent.category.LAUNCHER".equals(((Element) categories.item(j)).getAttribute("android:name"))) {
                    String name = activity.getAttribute("android:name");
                    // A name starting with "." is relative to the manifest's package attribute, so
                    // ".MainActivity" under package com.solrovik.tictactoe becomes
                    // com.solrovik.tictactoe.MainActivity; asSubclass throws ClassCastException if
                    // the class is not an Activity.
                    return Class.forName(name.startsWith(".") ? manifest.getAttribute("package") + name : name).asSubclass(Activity.class);
                }
            }
        }
        // Also reached when the manifest declares no activity elements at all.
        throw new IllegalStateException("The manifest names no launcher activity");
    }
}
