/*
 * Small helpers that each build a fresh SettingsStore from the given activity, read or change one
 * group of values and, for writes, call save() so the change reaches shared preferences. The
 * exception is getLocalIpAddress, which scans the network interfaces for a non-loopback IPv4
 * address; WifiGameConnector uses it to learn its own address before discovery.
 */
package com.solrovik.tictactoe;

import android.app.Activity;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

// Manipulate game results and match data
class AppUtils {

    AppUtils() {}

    String getVersion(Activity activity) {
        SettingsStore s = new SettingsStore(activity);
        return s.getVersion();
    }

    InetAddress getLocalIpAddress() {
        try {
            // Interfaces and their addresses are walked in the order the platform reports them,
            // and the first match is returned, so on a device with several active interfaces the
            // result depends on that order.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (isIPv4) return addr;
                    }
                }
            }
        } catch (Exception e) {
            Log.d("Utils-getIPAddress", e.toString());
        }
        // Reached when no address qualifies or the scan throws, so callers must handle null.
        return null;
    }

    /**
     * The four counts overwrite the stored values, but streaks are kept as best-so-far: with a
     * stored win streak of 5, passing 3 leaves 5 while passing 7 stores 7.
     */
    void saveStats(Activity activity, int gamesPlayed, int gamesWon, int gamesLost, int gamesTied, int winStreak, int lossStreak) {
        SettingsStore s = new SettingsStore(activity);
        s.setGamesPlayed(gamesPlayed);
        s.setGamesWon(gamesWon);
        s.setGamesLost(gamesLost);
        s.setGamesTied(gamesTied);
        if (winStreak > s.getWinStreak()) s.setWinStreak(winStreak);
        if (lossStreak > s.getLossStreak()) s.setLossStreak(lossStreak);
        s.save();
        Log.i("PLAYED", String.valueOf(gamesPlayed));
        Log.i("WON", String.valueOf(gamesWon));
        Log.i("LOST", String.valueOf(gamesLost));
        Log.i("TIED", String.valueOf(gamesTied));
        Log.i("WINSTREAK", String.valueOf(winStreak));
        Log.i("LOSSSTREAK", String.valueOf(lossStreak));
    }

    void saveSignIn(Activity activity, boolean signedIn) {
        SettingsStore s = new SettingsStore(activity);
        s.setSignedIn(signedIn);
        s.save();
    }

    boolean isSignedIn(Activity activity) {
        SettingsStore s = new SettingsStore(activity);
        return s.isSignedIn();
    }

    boolean isRated(Activity activity) {
        SettingsStore s = new SettingsStore(activity);
        return s.isRated();
    }

    // Store the settings version as "4.0"
    void setVersion(Activity activity) {
        SettingsStore s = new SettingsStore(activity);
        s.setVersion("4.0");
        s.save();
    }

    void markRated(Activity activity) {
        SettingsStore s = new SettingsStore(activity);
        s.setRated(true);
        s.save();
    }
}
