package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network: needs no Context, so it asks java.net directly.
 */
public final class ConnectivityUtils {

    private ConnectivityUtils() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the device has no interfaces, which counts
            // as no network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Up only means the interface is active; it does not prove the internet is
                // reachable.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface can be read: no network
        }
        return false;
    }
}
