package com.solrovik.tictactoe;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Finds another device running the game over Bluetooth. While discovery runs it listens as a
 * server (AcceptThread), then tries each found device as a client (ConnectThread), both on
 * appUuid. Whichever connection forms first starts a ConnectedThread, which sends a handshake and
 * forwards incoming text to the activity.
 */
class BluetoothGame {

    public interface MessageListener{
        void receiveMessage(String message);
    }

    private MessageListener listener;

    private BluetoothAdapter adapter;
    private Activity activity;

    private List<BluetoothDevice> devices;

    private ProgressDialog mProgressDialog;

    private ConnectThread connectThread;
    private AcceptThread acceptThread;
    private ConnectedThread connectedThread;

    private OutputStream outputStream;
    private InputStream inputStream;

    /**
     * Both sides must use this same UUID: the server registers it and the client looks it up.
     */
    private UUID appUuid = UUID.fromString("2a598ffd-f402-4a42-8590-1b6632b17f18");

    private String playerName = "";
    /**
     * Set to true by the first connection made, server or client side, in claimConnection, so
     * that any later one is closed. connectToDevices reads it to stop trying further devices.
     */
    private boolean connected = false;
    /**
     * Set by killConnections, so that connectToDevices tries no further device.
     */
    private volatile boolean stopped = false;

    //Restore UI settings
    private void hideProgressDialog(){
        // Dialog and window changes must run on the UI thread, and these helpers are also called
        // from worker threads.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Hide the progress indicator
                if(mProgressDialog != null) mProgressDialog.dismiss();
            }
        });
    }

    private void clearKeepScreenOn(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Clear the screen on
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
         });
    }

    /**
     * ACTION_UUID is not in the filter registered by startSearch, so that branch only logs if
     * another registration delivers it.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Fetch UUIDs
                device.fetchUuidsWithSdp();
                //add to list of devices
                devices.add(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Log.i("STARTED", "DISCOVERY");
                connected = false;
                // Listening starts with discovery, so another device searching at the same time
                // can connect to this one.
                acceptThread = new AcceptThread();
                acceptThread.start();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.i("FINISHED", "DISCOVERY");
                //Cancel broadcast receiver
                activity.getApplicationContext().unregisterReceiver(discoveryReceiver);

                //When discovery is finished, try to connect to the devices found, off the UI thread
                new Thread() {
                    public void run() {
                        connectToDevices();
                    }
                }.start();
            } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                if (uuids != null) {
                    for (Parcelable parcelable : uuids) {
                        Log.i("DEVICE", device.getName());
                        Log.i("UUID", parcelable.toString());
                        Log.i("MYUUID", appUuid.toString());
                        UUID uuid = ((ParcelUuid)parcelable).getUuid();
                        Log.i("EQUAL", String.valueOf(appUuid.compareTo(uuid)));
                    }
                }
            }
        }
    };

    //The container activity must implement MessageListener
    BluetoothGame(Activity containerActivity, String player){
        activity = containerActivity;
        // Throws ClassCastException if the activity does not implement MessageListener.
        listener = (MessageListener)containerActivity;
        playerName = player;
    }

    // Only the first connection, server or client side, is kept
    private synchronized boolean claimConnection(){
        if(connected) return false;
        connected = true;
        return true;
    }

    private void connectToDevices(){
        // Each attempt is waited for before the next, so connectThread is the only one under way,
        // and a connection made on either side stops the loop.
        for(BluetoothDevice device:devices){
            //If connection successful or the search was ended then exit loop
            if(connected || stopped) break;
            //Try to create a connectThread
            Log.i("CONNECTION","ITERATION");
            connectThread = new ConnectThread(device);
            connectThread.start();
            try {
                connectThread.join();
            } catch (InterruptedException ex) {
                break;
            }
        }

        Log.i("CONNECTION","THROUGH THE LOOP");
        Log.i("isConnected", String.valueOf(connected));
    }

    //Follows on after location access permission is granted
    private void onDiscoveryPermitted(){
        requestDiscoverability();
    }

    //Request permission callback
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Request code 1 matches the requestPermissions calls in checkLocationPermission.
        // grantResults is empty if the request was interrupted.
        if (requestCode == 1) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("requestPermissionResult", "Calling startDiscovery()");
                onDiscoveryPermitted();
            }
            else {
                Toast.makeText(activity, "Location permission denied - Bluetooth game canceled.", Toast.LENGTH_LONG).show();
            }
        }
    }
    //A method to send messages through to the connected thread
    protected void sendMessage(String message) throws IOException {
        // Each message ends with a newline, which the receiver splits on.
        byte[] buffer = (message + "\n").getBytes("UTF-8");
        //Send via the outputStream
        outputStream.write(buffer);
        outputStream.flush();
    }

    boolean ensureBluetoothEnabled(){
        //Get the bluetooth adapter for our device
        adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter==null) {
            Toast.makeText(activity, "Bluetooth not supported on this device - Bluetooth game canceled.", Toast.LENGTH_LONG).show();
            return false;
        }
        //Request bluetooth
        if (!adapter.isEnabled()){
            Intent enableBTintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The enable request goes out and false is returned, so the caller has to start again
            // once Bluetooth is on.
            activity.startActivityForResult(enableBTintent, MainActivity.RC_ENABLE_BLUETOOTH);
            return false;
        }
        else return true;
    }

    void startSearch(){
        //This is running mainly on the UI Thread to ensure that it takes effect
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Keep the screen on
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                mProgressDialog = new ProgressDialog(activity);
                mProgressDialog.setTitle("Connecting");
                mProgressDialog.setMessage("Searching for a Bluetooth game...");
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.show();
            }
        });

        //Build up our list of devices that are likely to be playing tic-tac-toe
        devices = new ArrayList<>();

        //Register the broadcast receiver to monitor bluetooth activity
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        //Register with the application context
        activity.getApplicationContext().registerReceiver(discoveryReceiver, filter);

        //Start the search - callbacks appear in the broadcast receiver
        adapter.startDiscovery();
    }

    //Check that we have location access permission for discovery
    void checkLocationPermission(){
        //Stop any discovery already running
        if(adapter.isDiscovering()){
            adapter.cancelDiscovery();
        }

        //Test for location access (necessary for scanning after api 23)
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                //Build a dialog explaining access and asking for permission
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setMessage("For a Bluetooth game to be able to connect to another device, the Fine Location permission is required.")
                        .setTitle("Permission Required").setCancelable(true);

                // The only button, labelled OK, triggers the request. Dismissing the dialog any
                // other way requests nothing.
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Ok - open the standard request permission box
                        ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
                    }
                    });

                AlertDialog dialog = builder.create();

                dialog.show();
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
            }
        }
        else {
            // We already have permission, so handle as normal
            Log.i("doDiscovery", "Calling startDiscovery()");
            // With permission already granted, the next step is the discoverable request.
            onDiscoveryPermitted();
        }
    }

    /**
     * The order matters: UI first, then discovery, then streams, then threads. Closing inputStream
     * is what unblocks a pending read in ConnectedThread, because interrupting it alone does not.
     * If an exception is thrown, the remaining steps are skipped.
     */
    protected void killConnections(){
        try {
            hideProgressDialog();
            clearKeepScreenOn();

            //Try no further device, and stop receiving discovery broadcasts unless discovery
            //already finished and stopped them
            stopped = true;
            try {
                activity.getApplicationContext().unregisterReceiver(discoveryReceiver);
            } catch (IllegalArgumentException ex) {
                Log.d("killBTConnections", ex.toString());
            }
            if(adapter.isDiscovering()) adapter.cancelDiscovery();

            //Close existing connections
            if(inputStream != null) inputStream.close();
            if(outputStream != null) outputStream.close();

            //Close existing threads
            if(acceptThread != null) acceptThread.cancel();
            if(connectThread != null) connectThread.cancel();
            if(connectedThread != null) connectedThread.interrupt();
        }
        catch(Exception ex){
            Log.d("killBTConnections",ex.toString());
        }
    }

    //Notify other devices that this device is available for discovery
    protected void requestDiscoverability(){
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        activity.startActivityForResult(discoverableIntent, MainActivity.RC_DISCOVERABLE); //Send intent
    }

    //A thread for accepting connections
    private class AcceptThread extends Thread {

        private final BluetoothServerSocket serverSocket;

        public AcceptThread() {
            // Use a temporary object that is later assigned to serverSocket,
            // because serverSocket is final
            BluetoothServerSocket tmp = null;
            try {

                // appUuid is the app's UUID, also used by the client code
                tmp = adapter.listenUsingRfcommWithServiceRecord("TTT", appUuid);
            } catch (IOException ex) {
                //Connecting failed?
                Log.d("AcceptThread",ex.toString());
            }
            serverSocket = tmp;
        }

        public void cancel() {

            // This acts on the acceptThread field, which is the most recently started server
            // thread.
            try {
                //Stop this thread
                acceptThread.interrupt();
                //Stop running server, if listening started
                if(serverSocket != null) serverSocket.close();
            } catch (IOException ex) {
                Log.d("AcceptThread.Cancel",ex.toString());
            }
        }

        public void run() {
            // Wait for a single incoming connection
            Log.i("SERVERTHREAD", String.valueOf(acceptThread.isInterrupted()));
            // The interrupt flag is checked only once. After that accept() blocks until a
            // connection arrives or serverSocket is closed.
            if (!acceptThread.isInterrupted() && serverSocket != null) {
                try {
                    Log.i("SERVERTHREAD", "WAITING");
                    BluetoothSocket socket = serverSocket.accept();
                    Log.i("SERVERTHREAD", "ACCEPTED");
                    // If a connection was accepted, and none was made before it
                    if (socket != null && claimConnection()) {
                        // Do work to manage the connection (in a separate thread)
                        Log.i("SERVERTHREAD", "Connected");
                        // Server won: stop the outgoing attempt, close the server socket so only
                        // one connection is taken, and start in role 0.
                        if(connectThread!=null) connectThread.cancel();
                        serverSocket.close();
                        connectedThread = new ConnectedThread(socket,0);
                        connectedThread.start();
                        acceptThread.interrupt();
                    }
                    // Another connection was made first, so this one is dropped
                    else if (socket != null) socket.close();
                } catch (IOException ex) {
                    Log.i("AcceptThread",ex.toString());
                    cancel();
                }
            }
        }
    }

    private class ConnectThread extends Thread {

        private final BluetoothSocket socket;
        private final BluetoothDevice device;

        public ConnectThread(BluetoothDevice connectDevice) {

            device = connectDevice;

            BluetoothSocket tmp = null;

            try {
                // appUuid is the app's UUID string, also used by the server code
                tmp = device.createRfcommSocketToServiceRecord(appUuid);
            } catch (IOException ex) {
                Log.d("ConnectThread", ex.toString());
            }
            socket = tmp;
        }

        private void cancel(){
            try {
                //Stop this thread
                connectThread.interrupt();
                if(socket != null) socket.close();
            }
            catch(IOException ex){
                Log.d("ConnectThread.cancel", ex.toString());
            }
        }

        public void run() {

            // No socket could be created for this device
            if (socket == null) return;

            // Cancel discovery because it will slow down the connection
            adapter.cancelDiscovery();

            try {
                // Connect the device through the socket. This will block
                // until it succeeds or throws an exception
                socket.connect();
                // A connection already made, here or on the server side, is kept instead
                if (!claimConnection()) {
                    cancel();
                    return;
                }
                // Role 1 is the client.
                connectedThread = new ConnectedThread(socket, 1);
                connectedThread.start();
            } catch (IOException connectException) {
                // Unable to connect; close the socket and get out
                cancel();
                return;
            }

            // Connected as client, so stop listening as server
            if (acceptThread != null) acceptThread.cancel();
        }
    }
    private class ConnectedThread extends Thread {

        public ConnectedThread(BluetoothSocket socket, int role){
            try {
                // Role index: 0 is SERVER and 1 is CLIENT. The same number is sent in the
                // handshake.
                String[] roles = {"SERVER", "CLIENT"};
                Log.i("CONNECTED", roles[role]);

                connected = true;

                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

                hideProgressDialog();

                //Send message with name and assign roles in our gameplay
                sendMessage("Connected" + ":" + playerName + ":" + role);
            }
            catch(Exception ex){
                Log.d("BTListenerThread",ex.toString());
            }
        }

        @Override
        public void run() {
            try {
                // Each line is one message, whatever the reads it arrives in. The loop ends at
                // end of stream, when the other device has gone.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String message;
                while (!this.isInterrupted() && (message = reader.readLine()) != null) {
                    Log.i("BTLISTENER", "Listening");
                    Log.i("BTLISTENER", message.trim());
                    //Direct the incoming message to our callback
                    listener.receiveMessage(message.trim());
                }
            }
            catch(Exception ex){
                // Closing the socket makes read() throw, which ends this loop.
                Log.d("BTListenerRun", ex.toString());
            }
        }
    }
}
