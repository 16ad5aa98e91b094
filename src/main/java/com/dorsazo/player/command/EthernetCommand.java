/*
 * Implements the "eth-config" shell command, which builds an Ethernet configuration from its
 * arguments and applies it through a background job. execute validates "dhcp" or "static"
 * arguments, fills in a default prefix, gateway and DNS for static mode, then creates a ConfigJob
 * and records it in activeJob; while that field is set, further calls are refused. The job checks
 * the shell client state and that the active network is Ethernet, prints the current and requested
 * configuration, and calls setConfiguration. It reports back through fail or finish, both of which
 * clear activeJob via onJobFinished.
 */
package com.dorsazo.player.command;

import android.text.TextUtils;
import android.util.Log;

import ashy.earl.base.async.AsyncRunner;
import ashy.earl.base.async.Invocation;
import ashy.earl.base.async.ModuleQuery;
import ashy.earl.retry.NetworkMonitor;
import ashy.earl.base.task.Job;
import ashy.earl.task.Scheduler;
import ashy.earl.magicshell.client.EthernetClient;
import ashy.earl.magicshell.client.ShellClient;
import ashy.earl.magicshell.data.net.EthernetConfig;
import ashy.earl.magicshell.data.net.LinkAddressUtils;
import ashy.earl.magicshell.data.net.NetUtils;
import ashy.earl.magicshell.data.net.StaticIpConfig;
import com.dorsazo.server.network.MockMsgHandler.RunContext;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.List;
import java.util.Locale;

public class EthernetCommand extends Command {
    protected EthernetCommand() {
        super("eth-config", "Config ethernet.",
                "eth-config dhcp: use dhcp for ethernet ip lookup.",
                "eth-config static -ip 192.168.1.23 -mask 255.255.255.0 -gate 192.168.1.1 -dns 192.168.1.1",
                "  -prefix, -gate, -dns is optional. You can do eth-config static -ip 192.168.1.23 for static use.",
                "  In this case, prefix will be 24, gate & dns will be 192.168.1.1");
    }

    /**
     * Used for -prefix. An empty or non-numeric value falls back to def, so "-prefix x" yields 24.
     */
    private static int parseIntOrDefault(String input, int def) {
        if (TextUtils.isEmpty(input)) {
            return def;
        }
        try {
            return Integer.valueOf(input);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String formatAddresses(List<InetAddress> list) {
        if (list == null || list.isEmpty()) {
            return "<>";
        }
        if (list.size() == 1) {
            return addressToString(list.get(0));
        }
        StringBuilder result = new StringBuilder();
        result.append('[');
        for(InetAddress addr : list) {
            result.append(addressToString(addr)).append(", ");
        }
        result.delete(result.length() - 2, result.length());
        result.append(']');
        return result.toString();
    }

    /**
     * Renders DHCP as "{dhcp}" and static mode with address/prefix, gateway and DNS list. A
     * missing static address prints as "<null>/-1".
     */
    private static String describeConfig(EthernetConfig cfg) {
        if (cfg == null) {
            return "<null>";
        }
        if (cfg.mode == EthernetConfig.IpMode.DHCP) {
            return "{dhcp}";
        } else if (cfg.mode == EthernetConfig.IpMode.STATIC) {
            StaticIpConfig cfgDetail = cfg.staticConfig;
            return String.format(Locale.CHINA, "{static, ip:%s/%d, gateway:%s, dns:%s}",
                    addressToString(cfgDetail.ipAddress == null ? null : cfgDetail.ipAddress.getAddress()),
                    cfgDetail.ipAddress == null ? -1 : cfgDetail.ipAddress.getPrefixLength(),
                    addressToString(cfgDetail.gateway), formatAddresses(cfgDetail.dnsServers));
        } else {
            return "{unknow}";
        }
    }

    /**
     * Returns null when the helper throws IllegalArgumentException, or when the result is not IPv4
     * and the cast throws ClassCastException. Callers treat null as invalid input.
     */
    private static Inet4Address parseIpv4(String ipv4Text) {
        try {
            return (Inet4Address) NetUtils.numericToInetAddress(ipv4Text);
        } catch (IllegalArgumentException |ClassCastException e) {
            return null;
        }
    }

    private static String addressToString(InetAddress addr) {
        if (addr == null) {
            return "<null>";
        }
        return addr.getHostAddress();
    }

    @Override
    protected void execute(RunContext output, String... params) {
        // With no arguments the help text is printed and nothing else happens.
        if (params == null || params.length < 1) {
            printHelp(output);
        }else if (activeJob != null) {
            output.print("Error:Other config job by " + activeJob.output.name + " is running, pls wait!");
        } else if ("dhcp".equals(params[0])) {
            EthernetConfig cfg = new EthernetConfig(EthernetConfig.IpMode.DHCP, null, null, null);
            activeJob = new ConfigJob(output, cfg, this);
            activeJob.start();
        } else if ("static".equals(params[0])) {
            String ip = null;
            int prefix = 24;
            String gate = null;
            String dns = null;
            String next;
            int nameLen;
            // Flags are read in flag/value pairs from index 1. A flag is handled only when a value
            // follows it, so a lone trailing token is ignored. For example, "static -ip" leaves ip
            // empty and ends with the missing -ip error.
            for(int i = 1, len = params.length; i < len; ++i) {
                next = params[i];
                if (next != null && i + 1 < len) {
                    nameLen = -1;
                    switch (next) {
                        case "-ip": nameLen = 0; break;
                        case "-prefix": nameLen = 1; break;
                        case "-gate": nameLen = 2; break;
                        case "-dns": nameLen = 3; break;
                    }
                    // The value slot is skipped before the switch, so an unknown flag consumes the
                    // token after it before the error is reported.
                    ++i;
                    switch (nameLen) {
                        case 0: { ip = params[i]; break;}
                        case 1: {  prefix = parseIntOrDefault(params[i], 24); break;}
                        case 2: {  gate = params[i]; break;}
                        case 3: {  dns = params[i]; break;}
                        default: {
                            output.print("Error:unknow params:" + next);
                            return;
                        }
                    }
                }
            }
            StaticIpConfig cfgDetail = new StaticIpConfig();
            if (TextUtils.isEmpty(ip)) {
                output.print("Error:Must has -ip param!");
                return;
            }
            Inet4Address ipV4Addr = parseIpv4(ip);
            if (ipV4Addr == null) {
                output.print("Error:Invalid ip address:" + ip);
                return;
            }
            // Checked after the address is parsed, so an invalid ip is reported first. The range
            // 0..32 matches the bit length of an IPv4 address.
            if (prefix < 0 || prefix > 32) {
                output.print("Error:Invalid prefix:" + prefix);
                return;
            }
            cfgDetail.ipAddress = LinkAddressUtils.create(ipV4Addr, prefix);
            if (TextUtils.isEmpty(gate)) {
                try {
                    // Default gateway is the first host of the network
                    InetAddress network = NetUtils.getNetworkPart(ipV4Addr, prefix);
                    byte[] addrBytes = network.getAddress();
                    addrBytes[addrBytes.length - 1] = 1;
                    cfgDetail.gateway = InetAddress.getByAddress(addrBytes);
                } catch (Throwable e) {
                    output.print("Error:Can't get default gateway:" + Log.getStackTraceString(e));
                    return;
                }
            } else {
                Inet4Address gateAddr = parseIpv4(gate);
                if (gateAddr == null) {
                    output.print("Error:Invalid gateway:" + gate);
                    return;
                }
                cfgDetail.gateway = gateAddr;
            }
            if (TextUtils.isEmpty(dns)) {
                // Without -dns, the gateway (given or derived) is the only DNS server.
                cfgDetail.dnsServers.add(cfgDetail.gateway);
            } else {
                Inet4Address dnsAddr = parseIpv4(dns);
                if (dnsAddr == null) {
                    output.print("Error:Invalid dns:" + dns);
                    return;
                }
                cfgDetail.dnsServers.add(dnsAddr);
            }
            EthernetConfig cfg = new EthernetConfig(EthernetConfig.IpMode.STATIC, null, cfgDetail, null);
            activeJob = new ConfigJob(output, cfg, this);
            activeJob.start();
        } else {
            output.print("Error:unknow eth config:" + params[0]);
        }
    }

    /**
     * Non-null while a job is running. execute sets it, and only onJobFinished clears it.
     */
    private ConfigJob activeJob;
    private void onJobFinished(ConfigJob job) {
        activeJob = null;
    }

    /**
     * Runs one configuration attempt. owner is kept so the job can clear the command's activeJob
     * when it ends.
     */
    private static class ConfigJob extends Job {
        private final ShellClient shell = ShellClient.getInstance();
        private final RunContext output;
        private final NetworkMonitor looper = NetworkMonitor.getInstance();
        private final EthernetClient ethernet = EthernetClient.getInstance();
        private final EthernetConfig config;

        /**
         * Adapter that lets a task posted to a loop call onTimeout on a given job instance.
         */
        @SuppressWarnings("unchecked") private final static ModuleQuery<ConfigJob, Void> timeoutCallback = new ModuleQuery<ConfigJob, Void>(ConfigJob.class, "configTimeout") {
            @Override
            public Void invoke(ConfigJob module, Invocation invocation) {
                module.onTimeout();
                return null;
            }
        };

        @SuppressWarnings("unchecked")
        private final static ModuleQuery<ConfigJob, Void> networkChangedCallback = new ModuleQuery<ConfigJob, Void>(ConfigJob.class, "networkChanged") {
            @Override
            public Void invoke(ConfigJob module, Invocation invocation) {
                module.onNetworkChanged2();
                return null;
            }
        };

        private final Scheduler eventLoop = ClientRegistry.getInstance().getLoop();
        /**
         * Network changes are not handled on the notifying thread. The listener binds
         * networkChangedCallback to this job and posts it to the registry's loop.
         */
        private final NetworkMonitor.NetworkListener networkListener = new NetworkMonitor.NetworkListener() {
            @Override
            public void onNetworkChanged(boolean connected, String name, String protocol) {
                eventLoop.post(AsyncRunner.bind(networkChangedCallback, ConfigJob.this).toTask());
            }
        };
        private final EthernetCommand owner;

        public ConfigJob(RunContext output, EthernetConfig config, EthernetCommand owner) {
            super("eth-config");
            this.output = output;
            this.config = config;
            this.owner = owner;
        }

        private void onNetworkChanged2() {
        }

        private void onTimeout() {
        }

        @Override
        protected void onStart() {
            int state = shell.getState();
            // Any shell state other than 3 ends the job with the registry's text for that state,
            // without the "Error:" prefix.
            if (state != 3) {
                finish(ClientRegistry.stateToMessage(state));
                return;
            }
            String activeNetwork = looper.getActiveNetwork();
            // The active network name must start with "eth", ignoring case. The adapter must then
            // be bound, enabled and in connect state 2; each failed check ends the job with its
            // own message.
            if (activeNetwork != null && activeNetwork.toLowerCase().startsWith("eth")) {
                if (!ethernet.isBound()) {
                    fail("Ethernet not available!");
                    return;
                }
                if (!ethernet.getEthernetEnabledState()) {
                    fail("Ethernet not enable!");
                    return;
                }
                if (ethernet.getEthernetConnectState() != 2) {
                    fail("Ethernet not connected!");
                    return;
                }
                output.print("Current eth config:" + describeConfig(ethernet.getConfiguration()));
                output.print("Start config eth: " + describeConfig(config));
                // The job ends right after this call, and finish frees the command for its next
                // run.
                ethernet.setConfiguration(config);
                finish("Need more impl for error handler.");
            } else {
                fail("Current not connect eth:" + activeNetwork);
            }
        }

        /**
         * fail and finish differ only in the "Error:" prefix. One of them must end every exit path
         * of onStart, or activeJob stays set and later calls are refused.
         */
        private void fail(String message) {
            output.print("Error:" + message);
            owner.onJobFinished(this);
        }
        private void finish(String message) {
            output.print(message);
            owner.onJobFinished(this);
        }
    }
}
