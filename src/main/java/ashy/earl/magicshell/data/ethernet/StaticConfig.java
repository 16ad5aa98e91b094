package ashy.earl.magicshell.data.ethernet;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The static part of an {@link EthernetConfig}: address and prefix, gateway, DNS servers.
 */
public class StaticConfig {
    public Subnet subnet;
    public InetAddress gateway;
    public final List<InetAddress> dnsServers = new ArrayList<>();
}
