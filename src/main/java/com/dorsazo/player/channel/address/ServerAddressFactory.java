package com.dorsazo.player.channel.address;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import ashy.earl.retry.NetworkMonitor;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This device's address on the network in use: its IPv4 address, the prefix length and the type
 * of the network, from the active network's link properties.
 */
public final class ServerAddressFactory {
    public static final class ServerAddress {
        /** No address: no network, or one without IPv4. */
        public static final ServerAddress DEFAULT = new ServerAddress("0.0.0.0", 0x18, "unknow");
        public final String ip;
        /** The prefix length of the network. */
        public final int prefix;
        /** The type name of the network. */
        public final String label;

        ServerAddress(String ip, int prefix, String type) {
            this.ip = ip;
            this.prefix = prefix;
            this.label = type;
        }

        /**
         * The broadcast address of the network; this device itself while it has no address.
         */
        public InetAddress broadcastAddress() throws UnknownHostException {
            if (this == DEFAULT) {
                return InetAddress.getLoopbackAddress();
            }
            byte[] ip = InetAddress.getByName(this.ip).getAddress();
            int bits = 0;
            for (byte b : ip) {
                bits = (bits << 8) | (b & 0xff);
            }
            bits |= prefix >= 32 ? 0 : -1 >>> prefix;
            return InetAddress.getByAddress(new byte[]{(byte) (bits >>> 24), (byte) (bits >>> 16),
                    (byte) (bits >>> 8), (byte) bits});
        }

        @Override
        public String toString() {
            return ip + "/" + prefix + "(" + label + ")";
        }
    }

    public static ServerAddress create(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        LinkProperties link = network == null ? null : cm.getLinkProperties(network);
        if (link != null) {
            for (LinkAddress address : link.getLinkAddresses()) {
                if (address.getAddress() instanceof Inet4Address) {
                    String type = NetworkMonitor.getInstance().getActiveNetworkName();
                    return new ServerAddress(address.getAddress().getHostAddress(), address.getPrefixLength(),
                            type == null ? "unknow" : type);
                }
            }
        }
        return ServerAddress.DEFAULT;
    }
}
