/*
 * Runs the app's Bluetooth multiplayer path against Robolectric's Bluetooth shadows. The first
 * test covers choosing Bluetooth, the enable request, the location permission, the discoverable
 * request and the discovery broadcasts. It then plays a game over the socket to the first device
 * found, whose shadow streams let the test read what the app writes and write what the app reads.
 * The second test covers the permission rationale, a denial and a device whose adapter disappears.
 * Each step idles the main looper so that the app's receivers and result handlers run before the
 * next assertion.
 */
package com.solrovik.tictactoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothGameTest extends AppTestBase {
    /**
     * One array serves for checking the request, granting the permission and passing the result
     * callback.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * sendBroadcast only queues delivery; idling the looper runs the app's receivers.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the multiplayer dialog's stored choice, Bluetooth, and hands its result to the main screen. */
    private void chooseBluetooth() {
        // OK is tapped without changing anything, so the dialog returns its preselected choice,
        // which is Bluetooth on a fresh install.
        MultiDialogActivity dialog = openMultiDialog();
        dialog.findViewById(R.id.btnOK).performClick();
        returnResult(dialog);
    }

    /** Allows the discoverable request that follows the permission, so that the search starts. */
    private void allowDiscoverable() {
        // Expected to be the next started activity once the permission is granted. For a
        // discoverable request the result code is the granted duration in seconds, hence 120
        // rather than RESULT_OK.
        IntentForResult discoverable = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.intent.getAction());
        shadowOf(main).receiveResult(discoverable.intent, 120, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test(timeout = 60000)
    public void bluetoothGameFromEnablingToAMoveEachWay() throws IOException {
        launch();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        chooseBluetooth();

        IntentForResult enable = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // The adapter is enabled before RESULT_OK is delivered, so the app sees it on when
        // handling the result.
        shadowOf(adapter).setEnabled(true);
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_OK, null);

        // Robolectric does not call the permission callback itself, so the test grants the
        // permission and then calls onRequestPermissionsResult with request code 1.
        assertEquals(LOCATION[0], shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(LOCATION);
        main.onRequestPermissionsResult(1, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED});
        allowDiscoverable();
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));

        // Choosing again cancels the search under way: its discovery broadcasts reach nothing
        chooseBluetooth();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)));
        // With the adapter on and the permission granted, a second choice goes straight to the
        // discoverable request.
        allowDiscoverable();

        // Two devices found are tried one at a time: the first connects, and only once
        BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:55");
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:66")));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // The test opens this device's socket with the service UUID and uses its shadow streams:
        // the sink yields what the app writes, and the feeder supplies what the app reads.
        BluetoothSocket socket = peer.createRfcommSocketToServiceRecord(UUID.fromString("2a598ffd-f402-4a42-8590-1b6632b17f18"));
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        // Everything read is kept in sent, so that the check below can count handshakes over the
        // whole exchange.
        String sent = readUntil(fromApp, "Connected:Player:1");
        // A name that makes the handshake longer than 32 bytes arrives whole
        send(toApp, "Connected:Peer in the next room:0");
        // The trailing 0 in the peer's handshake makes the Ready message name the peer as the
        // starter, while the app's own handshake carries 1; "\r\r" separates lines in that
        // message.
        waitFor("the Ready dialog", () -> "Start Game".equals(title(dialog())));
        assertEquals("Ready!\r\rPeer in the next room Starts!", message(dialog()));
        answer("Start Game", DialogInterface.BUTTON_POSITIVE);

        // The peer starts, so its move, shown as a nought, has to arrive before the app's tap on
        // cell 0.
        send(toApp, "Tapped:4");
        waitFor("the peer's move", () -> mark(4) == NOUGHT);
        tap(0);
        sent += readUntil(fromApp, "Tapped:0");
        // indexOf equals lastIndexOf only when "Connected:" occurs exactly once, so a handshake
        // sent to the second device found would fail here.
        assertEquals("one handshake", sent.indexOf("Connected:"), sent.lastIndexOf("Connected:"));

        // Two messages in one write: the move, then "Left Game", which ends the game here
        send(toApp, "Tapped:8\nLeft Game");
        waitFor("the leaving toast", () -> "Peer in the next room has left the game.".equals(ShadowToast.getTextOfLatestToast()));
        // The move that shares a write with "Left Game" is still applied before the game ends.
        assertEquals(NOUGHT, mark(8));
        try {
            // A write that does not throw means the stream is still open, and fail reports it.
            send(toApp, "Tapped:1");
            fail("the app still reads the connection");
        } catch (IOException closed) {
            // killConnections closed the streams
        }
    }

    @Test
    public void locationExplanationRefusalAndMissingAdapter() {
        launch();
        // With the adapter already on, no enable request comes first; with the rationale flag set,
        // the app explains the permission before asking.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
        chooseBluetooth();

        // Even the negative button leads on to the permission request, as the next assertion
        // shows.
        answer("Permission Required", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(LOCATION[0], shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(1, LOCATION, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Location permission denied - Bluetooth game canceled.", ShadowToast.getTextOfLatestToast());

        // The adapter is gone once Bluetooth was chosen
        MultiDialogActivity dialog = openMultiDialog();
        // Support is switched off after the dialog has opened, so the dialog still returns
        // Bluetooth but the main screen finds no adapter when it handles the result.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        dialog.findViewById(R.id.btnOK).performClick();
        returnResult(dialog);
        assertEquals("Bluetooth not supported on this device - Bluetooth game canceled.", ShadowToast.getTextOfLatestToast());

        // With no adapter the dialog offers Network, and OK returns that
        dialog = openMultiDialog();
        assertFalse(dialog.findViewById(R.id.radBluetooth).isEnabled());
        assertTrue(((RadioButton) dialog.findViewById(R.id.radWiFi)).isChecked());
        dialog.findViewById(R.id.btnOK).performClick();
        // Mode 2 is the Network value, the same one the dialog returns when Network is chosen by
        // hand.
        assertEquals(2, shadowOf(dialog).getResultIntent().getIntExtra("mode", 0));
    }
}
