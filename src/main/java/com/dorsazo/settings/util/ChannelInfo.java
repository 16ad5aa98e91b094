package com.dorsazo.settings.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;

import ashy.earl.app.App;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The device's network channel: its IPv4 address and the gateway of a network.
 */
public class ChannelInfo {
    public static class Entry {
        public final String gateway;

        Entry(String gateway) {
            this.gateway = gateway;
        }
    }

    /** The gateway of network's default route; none (null) without a network. */
    public static Entry from(Network network) {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties link = network == null ? null : cm.getLinkProperties(network);
        if (link != null) {
            for (RouteInfo route : link.getRoutes()) {
                if (route.isDefaultRoute() && route.hasGateway()) return new Entry(route.getGateway().getHostAddress());
            }
        }
        return new Entry(null);
    }

    /** The first IPv4 address that isn't the loopback, an ethernet one first; "" without one. */
    public static String getIp() {
        String ip = "";
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address.isLoopbackAddress() || !(address instanceof Inet4Address)) continue;
                    if (nif.getName().startsWith("eth")) return address.getHostAddress();
                    if (ip.isEmpty()) ip = address.getHostAddress();
                }
            }
        } catch (SocketException | NullPointerException e) {
            // no interfaces
        }
        return ip;
    }
}
