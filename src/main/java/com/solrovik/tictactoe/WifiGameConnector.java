/*
 * Finds another device on the same local network and opens a TCP link to it for newline-delimited
 * game messages. The constructor shows a progress dialog, takes Wi-Fi and multicast locks and
 * starts a discovery thread, which first listens for UDP announcements; if one arrives this device
 * answers, becomes the client and connects over TCP. If none arrives it binds a server socket and
 * keeps broadcasting its own announcement until a peer connects or accept times out. After
 * connecting, each side sends a "Connected:" line and starts a reader thread that hands each
 * received line to the activity, which must implement MessageListener; sendMessage and
 * killConnections are the calls the owner uses afterwards.
 */
package com.solrovik.tictactoe;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.regex.Pattern;

// Handle connecting and sending/receiving messages over WIFI
class WifiGameConnector {
    /**
     * Both devices must use the same two ports: TCP for the game link, UDP for discovery.
     */
    private final static int tcpPort = 13131;
    private final static int broadcastPort = 13130;
    private final static String logTag = "NetConnect";

    private Activity activity;
    private DatagramSocket udpSocket;
    private ServerSocket serverSocket;
    private Socket socket;
    private InetAddress remoteAddress;
    private InetAddress broadcastAddress;
    private InputStream inputStream;
    private BufferedReader reader;
    private OutputStream outputStream;
    private String localIp;
    /**
     * Set once this device answers a server announcement; it stops later announcements from being
     * answered and stops run() from trying to host.
     */
    private boolean isClient = false;
    /**
     * Drives the announcement loop in checkForServer; cleared when a client reply arrives, when
     * accept returns, or in killConnections.
     */
    private boolean listening = false;
    private String playerInfo = "";
    private ProgressDialog progressDialog;
    private boolean manualMode = false;
    private MessageListener listener;

    private WifiManager.WifiLock wifiLock;
    private WifiManager.MulticastLock multicastLock;

    WifiGameConnector(final Activity activity, String playerInfo, boolean manualMode, InetAddress broadcastAddr) {
        try {
            // Keep the screen on during connection
            this.activity = activity;
            // Window flags and dialogs must be changed on the UI thread; since this runnable may
            // not have run yet, hideProgressDialog checks progressDialog for null.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    progressDialog = new ProgressDialog(WifiGameConnector.this.activity);
                    progressDialog.setTitle("Connecting");
                    progressDialog.setMessage("Searching for a WiFi game...");
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();
                }
            });

            this.playerInfo = playerInfo;
            // The activity must implement MessageListener; otherwise this cast throws, the catch
            // below only logs it and no discovery thread is started.
            listener = (MessageListener) activity;
            this.manualMode = manualMode;
            // In manual mode the caller's broadcast address is used as given; otherwise run()
            // derives one from the local IP.
            if (this.manualMode) this.broadcastAddress = broadcastAddr;

            // Locks are needed to allow multicast to happen
            WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, logTag);
            multicastLock = wifi.createMulticastLock(logTag);
            // These locks are released only in killConnections, so the owner must call it when the
            // game ends, including after a successful connection.
            multicastLock.acquire();
            wifiLock.acquire();

            (new Thread(new DiscoveryThread())).start();
        } catch (Exception e) {
            Log.d(logTag, e.toString());
        }
    }

    public interface MessageListener {
        void receiveMessage(String message);
    }

    private class DiscoveryThread extends Thread {
        /**
         * Each call sends one announcement and then, through sendUdpMessage, listens up to one
         * second for a reply.
         */
        private void sendMyId() {
            try {
                Log.i(logTag, "Sending MyID");
                udpSocket.setBroadcast(true);
                sendUdpMessage("TTT Server", broadcastAddress);
            } catch (Exception e) {
                Log.d("SendMYID", e.toString());
            }
        }

        // Handle sending UDP message out onto the broadcast address
        private void sendUdpMessage(String message, InetAddress ipAddr) {
            try {
                byte[] sendData = message.getBytes("UTF-8");
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ipAddr, broadcastPort);
                Log.i("IPAddr", ipAddr.toString());
                Log.i("PACKET ADDRESS", ipAddr.toString());
                Log.i("MYIP", localIp);
                // The 1-second timeout bounds the receiveUdp call below; with the 500 ms sleep in
                // the announcement loop, an unanswered host repeats its announcement roughly every
                // 1.5 seconds.
                udpSocket.setSoTimeout(1000);
                udpSocket.send(sendPacket);
                receiveUdp();
            } catch (Exception e) {
                Log.d("UDPSendMsg", e.toString());
                // Any failure here, such as a send on a socket that was already closed, ends the
                // whole attempt through killConnections.
                killConnections();
            }
        }

        private void onPacketReceived(DatagramPacket packet) {
            try {
                InetAddress packetIP = packet.getAddress();
                if (!packetIP.equals(localIp)) {
                    String data = new String(packet.getData(), "UTF-8");
                    // Only the first announcement is answered: more can arrive during the reply.
                    if (!isClient && data.trim().equals("TTT Server")) {
                        // another device is hosting, so connect to it as a client
                        Log.i(logTag, "Server IP: " + packetIP);
                        isClient = true;
                        // Broadcast is switched off because the reply goes straight to the
                        // announcing device.
                        udpSocket.setBroadcast(false);
                        sendUdpMessage("TTT Client", packetIP);
                        listening = false;
                        remoteAddress = packetIP;
                        // Closing the UDP socket ends this device's discovery, and its receive
                        // loop, before the TCP connection is opened.
                        udpSocket.close();
                        // The host binds its ServerSocket before it starts announcing, so
                        // connecting right after seeing an announcement finds it listening.
                        socket = new Socket(remoteAddress, tcpPort);
                        if (socket.isConnected()) {
                            inputStream = socket.getInputStream();
                            outputStream = socket.getOutputStream();
                            // The trailing 1 marks the client side of the link; the host sends 0.
                            sendMessage("Connected:" + playerInfo + ":1");
                            hideProgressDialog();

                            (new Thread() {
                                public void run() {
                                    try {
                                        while (!socket.isClosed()) {
                                            Log.i("NETCONNECT", "Calling Listener");
                                            readTcp();
                                        }
                                        Log.i("TCPListener", "Dropped out of loop");
                                    } catch (Exception e) {
                                        Log.d("ListenerLoop", e.toString());
                                    }
                                }
                            }).start();
                        }
                    } else if (data.trim().equals("TTT Client")) {
                        // A client answered, stop broadcasting
                        listening = false;
                        Log.i(logTag, "Client IP: " + packetIP);
                        // Closing this socket ends the host's receive loop, while accept() in
                        // checkForServer keeps waiting for the client's TCP connection.
                        udpSocket.close();
                    }
                }
            } catch (Exception e) {
                Log.d("UDPPacketArrived", e.toString());
            }
        }

        /**
         * One line is passed on as one message, whatever the reads it arrives in. At end of
         * stream the other device has gone, so the socket is closed, which ends the reader loop.
         */
        private void readTcp() throws IOException {
            // The reader is created once and reused, because a BufferedReader may already hold
            // bytes of the next line that a fresh reader would lose.
            if (reader == null) reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String message = reader.readLine();
            Log.i("TCPLISTENER", "Listening");
            if (message != null) {
                listener.receiveMessage(message.trim());
            } else socket.close();
        }

        /**
         * Loops until a receive times out or a handled packet closes the socket. Other
         * IOExceptions propagate to the caller. Datagrams longer than 64 bytes are truncated, and
         * packets from the local IP are dropped because broadcasts also reach the sender.
         */
        private void receiveUdp() throws IOException {
            byte[] receiveData = new byte[64];
            try {
                while (!udpSocket.isClosed()) {
                    DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                    udpSocket.receive(receivePacket);
                    // onPacketReceived decodes the whole 64-byte buffer rather than getLength()
                    // bytes and relies on trim() to drop the zero padding.
                    String msg = new String(receivePacket.getData(), 0, receivePacket.getLength());
                    if (!msg.equals("") && !receivePacket.getAddress().getHostAddress().equals(localIp)) {
                        Log.i(logTag, msg + ":" + receivePacket.getAddress().toString());
                        onPacketReceived(receivePacket);
                    }
                }
            } catch (SocketTimeoutException e) {
                // if the receive times out, that's just fine
                Log.d("UDPListen", "Receive timed out");
            }
        }

        // If we're not the client, assume we're the server and try to connect
        private void checkForServer() {
            try {
                if (isClient) {
                    // if we're a client, server has already established connection so we can connect
                    socket = new Socket(remoteAddress, tcpPort);
                } else {
                    // assume the server
                    serverSocket = new ServerSocket();
                    // Reuse lets the port be bound again soon after an earlier attempt closed it.
                    serverSocket.setReuseAddress(true);
                    serverSocket.bind(new InetSocketAddress(tcpPort));

                    // keep broadcasting server announcement until connection made
                    listening = true;
                    (new Thread() {
                        public void run() {
                            try {
                                while (listening) {
                                    sendMyId();
                                    sleep(500);
                                }
                            } catch (Exception e) {
                                Log.d(logTag, e.toString());
                            }
                        }
                    }).start();

                    // If no client connects within 10 seconds, accept throws
                    // SocketTimeoutException, which the catch below reports as no game found.
                    serverSocket.setSoTimeout(10000);
                    Log.i(logTag, "Waiting for connection");
                    socket = serverSocket.accept();
                    // Stops the announcement thread once a client is connected.
                    listening = false;
                    if (socket.isConnected()) {
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();
                        sendMessage("Connected:" + playerInfo + ":0");
                        hideProgressDialog();
                        // start listening for TCP messages
                        (new Thread() {
                            public void run() {
                                try {
                                    while (!socket.isClosed()) {
                                        readTcp();
                                    }
                                } catch (Exception e) {
                                    Log.d("ListenerLoop", e.toString());
                                }
                            }
                        }).start();
                    }
                }
            } catch (Exception e) {
                // if there's an error thrown, we're probably not the server so fail
                Log.d("checkForServer", e.toString());
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, "No WiFi games found.", Toast.LENGTH_SHORT).show();
                    }
                });
                killConnections();
            }
        }

        public void run() {
            try {
                //Get my IP
                AppUtils u = new AppUtils();
                InetAddress myAddr = u.getLocalIpAddress();
                // With no IPv4 address found, myAddr is null and this throws; the catch below then
                // goes straight to checkForServer.
                localIp = myAddr.getHostAddress();

                if (!manualMode) {
                    // derive the /24 broadcast address from the local IP
                    String[] octets = localIp.split(Pattern.quote("."));
                    broadcastAddress = InetAddress.getByName(octets[0] + "." + octets[1] + "." + octets[2] + ".255");
                }

                udpSocket = new DatagramSocket(broadcastPort);
                // This device listens 5 seconds for another's announcement before hosting, so a
                // device started second normally hears the first one and becomes the client.
                udpSocket.setSoTimeout(5000);
                receiveUdp();

                // If a server announcement was handled during receiveUdp, onPacketReceived already
                // opened the TCP link, so nothing more is done here.
                if (!isClient) checkForServer();
            } catch (Exception e) {
                Log.d("run", e.toString());
                checkForServer();
            }
        }
    }

    private void hideProgressDialog() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog!=null) progressDialog.dismiss();
            }
        });
    }

    private void clearKeepScreenOn(){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Everything this connector owns is released or closed here; reader threads end once their
     * socket is closed.
     */
    void killConnections() {
        try {
            hideProgressDialog();
            clearKeepScreenOn();
            multicastLock.release();
            wifiLock.release();
            listening = false;
            if (inputStream != null) inputStream.close();
            if (outputStream != null) outputStream.close();
            if (udpSocket != null && udpSocket.isBound()) udpSocket.close();
            if (serverSocket != null) serverSocket.close();
            if (socket != null) socket.close();
        } catch (Exception e) {
            Log.d("killConnections", e.toString());
        }
    }

    /**
     * Each message ends with a newline, which the receiver splits on. outputStream is set only
     * once a connection is made.
     */
    void sendMessage(String message) throws IOException {
        byte[] msg = (message + "\n").getBytes("UTF-8");
        outputStream.write(msg);
        outputStream.flush();
    }
}
