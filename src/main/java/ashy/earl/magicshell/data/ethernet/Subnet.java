/*
 * Holds an address and a prefix length that is checked on creation. The constructor is private, so
 * create is the only way in, and every Subnet has a prefix within the range of its address family.
 */
package ashy.earl.magicshell.data.ethernet;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * An interface address with its prefix length, e.g. 192.168.1.23/24.
 */
public class Subnet {
    private final InetAddress address;
    private final int prefixLength;

    private Subnet(InetAddress address, int prefixLength) {
        this.address = address;
        this.prefixLength = prefixLength;
    }

    /**
     * @throws IllegalArgumentException for a prefix outside 0..32 (IPv4) or 0..128 (IPv6)
     */
    public static Subnet create(InetAddress address, int prefixLength) {
        int max = address instanceof Inet4Address ? 32 : 128;
        if (prefixLength < 0 || prefixLength > max) {
            throw new IllegalArgumentException("Bad prefix length " + prefixLength + " for " + address);
        }
        return new Subnet(address, prefixLength);
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    @Override
    public String toString() {
        return address.getHostAddress() + "/" + prefixLength;
    }
}
