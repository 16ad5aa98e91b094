package ashy.earl.magicshell.util.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * Numeric IP addresses: parsing without any name lookup, and the network part of an address.
 */
public final class IpUtils {
    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]+");

    private IpUtils() {
    }

    /**
     * The address written in text ("192.168.1.23", "fe80::1"), or null when the text is no
     * numeric IP address; host names are never looked up.
     */
    public static InetAddress parseIp(String text) {
        if (text == null) return null;
        boolean v4 = IPV4.matcher(text).matches();
        if (!v4 && !(text.indexOf(':') >= 0 && IPV6.matcher(text).matches())) return null;
        try {
            return InetAddress.getByName(text);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * The address with every bit past the prefix cleared: 192.168.1.23/24 gives 192.168.1.0.
     *
     * @throws IllegalArgumentException for a prefix longer than the address
     */
    public static InetAddress networkAddress(InetAddress address, int prefixLength) {
        byte[] raw = address.getAddress();
        if (prefixLength < 0 || prefixLength > raw.length * 8) {
            throw new IllegalArgumentException("Bad prefix length " + prefixLength);
        }
        for (int i = 0; i < raw.length; i++) {
            int keep = Math.max(0, Math.min(8, prefixLength - i * 8));
            raw[i] &= (byte) (0xff << (8 - keep));
        }
        try {
            return InetAddress.getByAddress(raw);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
