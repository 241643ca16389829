/*
 * Tells, without a Context, whether any non-loopback network interface is up.
 */
package com.Talvotix.djtiktokterbaru2021;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
public final class NetworkUtils
{
    private NetworkUtils() {
    }

    /**
     * True while a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Up only means the interface is enabled. A Wi-Fi link with no route to the
                // internet still counts.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        // A failure to list the interfaces counts as no network.
        return false;
    }
}
