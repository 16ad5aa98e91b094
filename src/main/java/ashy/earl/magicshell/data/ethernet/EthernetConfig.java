/*
 * Carries an ethernet IP configuration across binder as a Parcelable. writeToParcel and CREATOR
 * must keep the same order: mode and proxy mode as ordinals (-1 for null), then the proxy, then a
 * 1/0 flag for the static part. When the flag is 1, the static part follows as address bytes,
 * prefix, gateway bytes, the DNS count and each DNS server's bytes. The no-argument constructor
 * gives DHCP with every other field null.
 */
package ashy.earl.magicshell.data.ethernet;

import android.net.ProxyInfo;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The wired network's IP configuration as the shell's "ethernet" module takes and gives it: DHCP,
 * or a static address with gateway and DNS servers; the proxy parts stay null where unused.
 */
public class EthernetConfig implements Parcelable {
    public enum Mode {DHCP, STATIC}

    public enum ProxyMode {NONE, STATIC, PAC}

    public Mode mode;
    public ProxyMode proxyMode;
    public StaticConfig staticConfig;
    public ProxyInfo proxy;

    public EthernetConfig() {
        this(Mode.DHCP, null, null, null);
    }

    public EthernetConfig(Mode mode, ProxyMode proxyMode, StaticConfig staticConfig, ProxyInfo proxy) {
        this.mode = mode;
        this.proxyMode = proxyMode;
        this.staticConfig = staticConfig;
        this.proxy = proxy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Ordinals tie the wire format to the enum order, so reordering Mode or ProxyMode changes
        // what parcels mean to the side that reads them.
        dest.writeInt(mode == null ? -1 : mode.ordinal());
        dest.writeInt(proxyMode == null ? -1 : proxyMode.ordinal());
        dest.writeParcelable(proxy, flags);
        StaticConfig st = staticConfig;
        dest.writeInt(st == null ? 0 : 1);
        if (st == null) return;
        writeAddress(dest, st.subnet == null ? null : st.subnet.getAddress());
        // -1 marks a missing subnet; the reader builds no Subnet when the address is null, so the
        // value is then read and dropped.
        dest.writeInt(st.subnet == null ? -1 : st.subnet.getPrefixLength());
        writeAddress(dest, st.gateway);
        dest.writeInt(st.dnsServers.size());
        for (InetAddress dns : st.dnsServers) writeAddress(dest, dns);
    }

    /**
     * A null address goes out as a null byte array, which readAddress turns back into null.
     */
    private static void writeAddress(Parcel dest, InetAddress address) {
        dest.writeByteArray(address == null ? null : address.getAddress());
    }

    private static InetAddress readAddress(Parcel in) {
        byte[] raw = in.createByteArray();
        try {
            // getByAddress takes 4 or 16 bytes; any other length throws UnknownHostException, and
            // the address then reads as null.
            return raw == null ? null : InetAddress.getByAddress(raw);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public static final Creator<EthernetConfig> CREATOR = new Creator<EthernetConfig>() {
        @Override
        public EthernetConfig createFromParcel(Parcel in) {
            int mode = in.readInt();
            int proxyMode = in.readInt();
            ProxyInfo proxy = in.readParcelable(ProxyInfo.class.getClassLoader());
            StaticConfig st = null;
            if (in.readInt() == 1) {
                st = new StaticConfig();
                InetAddress address = readAddress(in);
                int prefix = in.readInt();
                // Subnet.create throws IllegalArgumentException for a prefix out of range, such as
                // -1 paired with a non-null address.
                if (address != null) st.subnet = Subnet.create(address, prefix);
                st.gateway = readAddress(in);
                for (int i = in.readInt(); i > 0; i--) st.dnsServers.add(readAddress(in));
            }
            return new EthernetConfig(mode < 0 ? null : Mode.values()[mode],
                    proxyMode < 0 ? null : ProxyMode.values()[proxyMode], st, proxy);
        }

        @Override
        public EthernetConfig[] newArray(int size) {
            return new EthernetConfig[size];
        }
    };
}
