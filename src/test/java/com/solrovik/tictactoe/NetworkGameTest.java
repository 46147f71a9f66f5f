/*
 * Covers the app's network multiplayer path. The multiplayer dialog's controls, its result and its
 * stored choices are checked first. In two games the test acts as the host on loopback: it
 * announces over UDP, accepts the app's TCP connection, exchanges newline-ended messages and
 * checks both the app's replies and its screen. The last test skips sockets and feeds messages
 * straight to receiveMessage to check the Ready handshake between rounds. hostAGameThatTheAppJoins
 * needs launch() first and the sockets from the try block, and it returns the connection only
 * after the app's handshake has been read.
 */
package com.solrovik.tictactoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class NetworkGameTest extends AppTestBase {

    /** Chooses Network with a typed address and taps OK. */
    private MultiDialogActivity chooseManualNetwork(String address) {
        // Order matters: the manual box is disabled until Network is chosen, and the address field
        // until manual is checked.
        MultiDialogActivity dialog = openMultiDialog();
        dialog.findViewById(R.id.radWiFi).performClick();
        dialog.findViewById(R.id.chkManual).performClick();
        ((EditText) dialog.findViewById(R.id.txtOtherIP)).setText(address);
        dialog.findViewById(R.id.btnOK).performClick();
        return dialog;
    }

    @Test
    public void multiplayerDialogReturnsTheChoicesAndTheTypedAddress() {
        launch();
        MultiDialogActivity dialog = openMultiDialog();
        // Any four dotted decimal groups match; the value itself is not checked.
        assertTrue(((TextView) dialog.findViewById(R.id.txtMyIP)).getText().toString().matches("My IP: \\d+\\.\\d+\\.\\d+\\.\\d+"));
        assertTrue(((RadioButton) dialog.findViewById(R.id.radBluetooth)).isChecked());
        CheckBox manual = dialog.findViewById(R.id.chkManual);
        EditText address = dialog.findViewById(R.id.txtOtherIP);
        // The manual box stays disabled while Bluetooth is chosen.
        assertFalse(manual.isEnabled());
        dialog.findViewById(R.id.radWiFi).performClick();
        assertTrue(manual.isEnabled());
        assertFalse(address.isEnabled());
        manual.performClick();
        assertTrue(address.isEnabled());
        address.setText("127.0.0.1");
        dialog.findViewById(R.id.btnOK).performClick();

        // The result carries mode 2 for Network, the manual flag and the typed address as extras.
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        Intent result = shadowOf(dialog).getResultIntent();
        assertEquals(2, result.getIntExtra("mode", 0));
        assertTrue(result.getBooleanExtra("manual", false));
        assertEquals("127.0.0.1", result.getStringExtra("IP"));
        // The same choices are saved, which is why the next dialog reopens with Network and an
        // enabled address field.
        SettingsStore settings = new SettingsStore(main);
        assertEquals(2, settings.getMultimode());
        assertTrue(settings.isManual());
        assertEquals("127.0.0.1", settings.getOtherIp());

        dialog = openMultiDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.radWiFi)).isChecked());
        assertTrue(((EditText) dialog.findViewById(R.id.txtOtherIP)).isEnabled());
        dialog.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        // Cancel returns RESULT_CANCELED with an intent that has no extras.
        assertNull(shadowOf(dialog).getResultIntent().getExtras());
    }

    /**
     * Announces a game as the host on loopback (UDP to 13130, TCP on 13131) until the app, in
     * manual mode, joins it once and sends its handshake.
     */
    private Socket hostAGameThatTheAppJoins(ServerSocket host, DatagramSocket udp) throws Exception {
        // Manual mode with the loopback address; returnResult hands the result to the main screen,
        // which starts looking for the game.
        returnResult(chooseManualNetwork("127.0.0.1"));
        Socket peer = null;
        byte[] announce = "TTT Server".getBytes("UTF-8");
        // Up to four rounds, each one announcement followed by a 2.5 s wait for a connection,
        // about 10 s in all. An announcement sent before the app is listening is lost, hence the
        // repeats, and the loop stops as soon as a peer connects.
        for (int i = 0; peer == null && i < 4; i++) {
            // Sent to port 13130 at the UDP socket's own loopback address.
            udp.send(new DatagramPacket(announce, announce.length, udp.getLocalAddress(), 13130));
            host.setSoTimeout(2500);
            try {
                peer = host.accept();
            } catch (SocketTimeoutException e) {
                // the app was not listening yet: announce again
            }
        }
        assertNotNull("the app joined the announced game", peer);
        // The app's handshake carries 1, and reading it here lets callers start after it.
        readUntil(peer.getInputStream(), "Connected:Player:1");
        // The later announcements must not make the app connect again, so a second accept has to
        // time out within 500 ms.
        host.setSoTimeout(500);
        try {
            host.accept();
            fail("the app connected a second time");
        } catch (SocketTimeoutException once) {
            // one connection a game
        }
        return peer;
    }

    private static ServerSocket hostSocket() throws Exception {
        ServerSocket host = new ServerSocket();
        // SO_REUSEADDR is set before bind so that the fixed port binds again in the next test
        // while the old socket may still be in TIME_WAIT.
        host.setReuseAddress(true);
        host.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 13131));
        return host;
    }

    /** The test is the other device, hosting on loopback the game that the app joins. */
    @Test(timeout = 60000)
    public void networkGameInManualModeOnLoopback() throws Exception {
        launch();
        // Try-with-resources closes both sockets even when an assertion fails, freeing the port
        // for the next test.
        try (ServerSocket host = hostSocket(); DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            Socket peer = hostAGameThatTheAppJoins(host, udp);
            InputStream in = peer.getInputStream();
            OutputStream out = peer.getOutputStream();
            // A name that makes the handshake longer than 32 bytes arrives whole
            send(out, "Connected:Host in the next room:0");
            waitFor("the Ready dialog", () -> "Start Game".equals(title(dialog())));
            assertEquals("Ready!\r\rHost in the next room Starts!", message(dialog()));
            answer("Start Game", DialogInterface.BUTTON_POSITIVE);
            // The host starts, so the app's cells stay disabled until its first move.
            assertFalse(cell(0).isEnabled());

            // The host's noughts on 4, 8 and 3 never make a line, while the app's taps on 0, 1 and
            // 2 complete the top row on the third move.
            int[] hostMoves = {4, 8, 3};
            for (int i = 0; i < 3; i++) {
                int move = hostMoves[i];
                send(out, "Tapped:" + move);
                waitFor("the host's move", () -> mark(move) == NOUGHT);
                assertTrue(cell(i).isEnabled());
                tap(i);
                // The winning move is followed at once by "You Lose"
                assertTrue(readUntil(in, i < 2 ? "Tapped:" + i : "You Lose").startsWith("Tapped:" + i));
            }
            assertEquals("You Win!\n\nPlay Again?", message(dialog()));
            assertEquals("Player: 1", text(R.id.lblPlayerScore));

            // The next round waits for both Ready messages, and the app opens it
            answer("Game Over", DialogInterface.BUTTON_POSITIVE);
            // Yes makes the app send Ready and show "New Game", keeping the old board until the
            // host is ready too.
            readUntil(in, "Ready");
            assertEquals("New Game", String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
            // Cell 0 still holds last round's cross.
            assertEquals(CROSS, mark(0));
            send(out, "Ready");
            // The host's Ready clears the board, and the app opens this round because the host
            // opened the last one.
            waitFor("the new round", () -> mark(0) == EMPTY);
            assertTrue(cell(0).isEnabled());

            // Restart tells the host and leaves the game
            main.findViewById(R.id.btnRestart).performClick();
            answer("Restart", DialogInterface.BUTTON_POSITIVE);
            readUntil(in, "Left Game");
            // The timeout makes read end with -1 or an exception instead of blocking forever.
            peer.setSoTimeout(5000);
            assertEquals("the app closed the connection", -1, in.read());
            // Leaving adds nothing to the other side's score.
            assertEquals("Device: 0", text(R.id.lblOtherScore));
        }
    }

    @Test(timeout = 60000)
    public void theAppClosesWhenTheHostGoesAndLeavesWhenThePlayerExits() throws Exception {
        launch();
        try (ServerSocket host = hostSocket(); DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // The host goes without a word: the app closes its end instead of reading on
            Socket peer = hostAGameThatTheAppJoins(host, udp);
            // Both fields are private and read by reflection, so renaming network or socket breaks
            // this test.
            Field network = MainActivity.class.getDeclaredField("network");
            Field socket = WifiGameConnector.class.getDeclaredField("socket");
            network.setAccessible(true);
            socket.setAccessible(true);
            Socket appEnd = (Socket) socket.get(network.get(main));
            peer.close();
            // Socket.isClosed turns true only when the app closes its own end; the peer closing
            // does not set it.
            waitFor("the app to close its end", appEnd::isClosed);

            // Exit during a game tells the host and closes the connection
            peer = hostAGameThatTheAppJoins(host, udp);
            send(peer.getOutputStream(), "Connected:Host:0");
            waitFor("the Ready dialog", () -> "Start Game".equals(title(dialog())));
            // Back is pressed while the Start Game dialog is still open.
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            answer("Exit", DialogInterface.BUTTON_POSITIVE);
            assertTrue(main.isFinishing());
            readUntil(peer.getInputStream(), "Left Game");
            peer.setSoTimeout(5000);
            assertEquals("the app closed the connection", -1, peer.getInputStream().read());
        }
    }

    @Test
    public void readyHandshakeStartsTheRoundOnlyOnceBothSidesAreReady() {
        launch();
        // Fed straight to receiveMessage with no connection; the trailing 1 makes the app the
        // starter, with the opponent named Peer.
        main.receiveMessage("Connected:Peer:1");
        assertEquals("Ready!\r\rYou Start!", message(dialog()));
        answer("Start Game", DialogInterface.BUTTON_POSITIVE);
        preset("XX.......");
        tap(2);

        // The opponent is ready first: the local Yes starts the round, which the opponent opens
        main.receiveMessage("Ready");
        // The old board stays until the local Yes.
        assertEquals(CROSS, mark(0));
        answer("Game Over", DialogInterface.BUTTON_POSITIVE);
        assertEquals(EMPTY, mark(0));
        // The round has started but the opponent opens it, so the cells stay disabled.
        assertFalse(cell(0).isEnabled());

        main.receiveMessage("Tapped:4");
        assertEquals(NOUGHT, mark(4));
        // The opponent's move hands the turn to the app and enables its cells.
        assertTrue(cell(0).isEnabled());
        main.receiveMessage("You Lose");
        // The message and the score label use the opponent's name from the handshake.
        assertEquals("You lost to Peer!\r\rPlay Again?", message(dialog()));
        assertEquals("Peer: 1", text(R.id.lblOtherScore));

        // Ready here first: the round starts when the opponent's Ready arrives, and the app opens it
        answer("Game Over", DialogInterface.BUTTON_POSITIVE);
        // This time the local Yes comes first and leaves the old board in place.
        assertEquals(NOUGHT, mark(4));
        main.receiveMessage("Ready");
        assertEquals(EMPTY, mark(4));
        // The opponent opened the last round, so the app opens this one and its cells are enabled.
        assertTrue(cell(0).isEnabled());

        main.receiveMessage("Tie");
        // A Tie message alone raises the tie count.
        assertEquals("Tie: 1", text(R.id.lblTieScore));
    }
}
