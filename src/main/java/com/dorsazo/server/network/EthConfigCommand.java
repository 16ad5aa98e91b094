/*
 * Parses "eth-config dhcp" or "eth-config static ..." arguments into an EthernetConfig and hands
 * it to a ConfigJob task. The job checks the shell connection and the active ethernet link, then
 * applies the config through EthernetClient. Only one job runs at a time: the command keeps it in
 * currentJob, and the job clears that field through onJobFinished from both finish and fail, so a
 * second call in between gets an error. Arguments matching neither mode print the current
 * configuration and link info instead. Every result and error goes to the caller's RunContext.
 */
package com.dorsazo.server.network;

import android.text.TextUtils;
import android.util.Log;

import ashy.earl.app.App;
import ashy.earl.common.closure.AsyncRunner;
import ashy.earl.common.closure.Invocation;
import ashy.earl.common.closure.ModuleQuery;
import ashy.earl.retry.NetworkMonitor;
import ashy.earl.retry.NetworkMonitor.NetworkListener;
import ashy.earl.common.task.Task;
import ashy.earl.task.Scheduler;
import ashy.earl.magicshell.client.EthernetClient;
import ashy.earl.magicshell.client.MagicShellClient;
import ashy.earl.magicshell.util.net.IpUtils;
import ashy.earl.magicshell.data.ethernet.EthernetConfig;
import ashy.earl.magicshell.data.ethernet.StaticConfig;
import ashy.earl.magicshell.data.ethernet.Subnet;
import com.dorsazo.network.NetworkUtils2;
import com.dorsazo.server.network.MockMsgHandler.RunContext;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.List;
import java.util.Locale;

public class EthConfigCommand extends ShellCommand {
    protected EthConfigCommand() {
        super("eth-config", "Config ethernet.", new String[] {
                "eth-config dhcp: use dhcp for ethernet ip lookup.",
                "eth-config static -ip 192.168.1.23 -mask 255.255.255.0 -gate 192.168.1.1 -dns " +
                        "192.168.1.1",
                "  -prefix, -gate, -dns is optional. You can do eth-config static -ip " +
                        "192.168.1.23 for static use.",
                "  In this case, prefix will be 24, gate & dns will be 192.168.1.1",
        });
    }

    @Override
    protected void run(RunContext output, String... args) {
        // Null or empty arguments only print usage; no job is created.
        if (args == null || args.length < 1) {
            showUsage(output);
            return;
        }
        // A non-null currentJob means an earlier job has not yet reached finish or fail; its
        // RunContext name tells the caller who holds it.
        if (currentJob != null) {
            output.print("Error:Other config job by " + currentJob.output.name + " is running, " +
                    "pls wait!");
            return;
        }
        if ("dhcp".equals(args[0])) {
            // DHCP mode carries no static settings, so the other constructor arguments are null.
            EthernetConfig dhcpConfig = new EthernetConfig(EthernetConfig.Mode.DHCP,
                    null, null, null);
            currentJob = new ConfigJob(output, dhcpConfig, this);
            currentJob.start();
            return;
        }
        if ("static".equals(args[0])) {
            String ip = null;
            String prefixStr = null;
            String gateIp= null;
            String dnsIp = null;
            for (int i = 1, s = args.length; i < s; i++) {
                String opts = args[i];
                if (opts == null || i + 1 >= s) {
                    continue;
                }
                switch (opts) {
                    case "-ip":
                        ip = args[i + 1];
                        break;
                    case "-prefix":
                        prefixStr = args[i + 1];
                        break;
                    case "-gate":
                        gateIp = args[i + 1];
                        break;
                    case "-dns":
                        dnsIp = args[i + 1];
                        break;
                    default:
                        // Any unrecognised option aborts the whole command before a job is
                        // created.
                        output.print("Error:unknow params:" + opts);
                        return;
                }
                ++i;
            }
            // Built before validation; on any error below it is simply dropped.
            StaticConfig target = new StaticConfig();
            if (TextUtils.isEmpty(ip)) {
                output.print("Error:Must has -ip param!");
                return;
            }
            // Null here covers both unparsable text and a non-IPv4 result.
            Inet4Address inet4Address = parseIpv4(ip);
            if (inet4Address == null) {
                output.print("Error:Invalid ip address:" + ip);
                return;
            }
            // A missing or non-numeric -prefix silently becomes 24. Only numeric values outside
            // 0..32 are reported.
            int prefix = parseIntOrDefault(prefixStr, 24);
            if (prefix < 0 || prefix > 32) {
                output.print("Error:Invalid prefix:" + prefix);
                return;
            }
            target.subnet = Subnet.create(inet4Address, prefix);

            if (TextUtils.isEmpty(gateIp)) {
                // Default gateway: the first host address of the subnet.
                try {
                    InetAddress gate = IpUtils.networkAddress(inet4Address, prefix);
                    byte[] addr = gate.getAddress();
                    addr[addr.length - 1] = 1;
                    target.gateway = InetAddress.getByAddress(addr);
                } catch (Throwable e) {
                    output.print("Error:Can't get default gateway:" +
                            Log.getStackTraceString(e));
                    return;
                }
            } else {
                Inet4Address gate = parseIpv4(gateIp);
                if (gate == null) {
                    output.print("Error:Invalid gateway:" + gateIp);
                    return;
                }
                target.gateway = gate;
            }

            if (TextUtils.isEmpty(dnsIp)) {
                // Without -dns, the chosen gateway becomes the only DNS server.
                target.dnsServers.add(target.gateway);
            } else {
                Inet4Address dns = parseIpv4(dnsIp);
                if (dns == null) {
                    output.print("Error:Invalid dns:" + dnsIp);
                    return;
                }
                target.dnsServers.add(dns);
            }

            EthernetConfig staticConfig = new EthernetConfig(EthernetConfig.Mode.STATIC,
                    null, target, null);
            currentJob = new ConfigJob(output, staticConfig, this);
            currentJob.start();
            return;
        }

        // An unknown mode prints the current configuration and link info, so the caller can see
        // the present state.
        output.print("Error:unknow eth config:" + args[0] + "\n Current config:" +
                describeConfig(EthernetClient.getInstance().getConfiguration()) + "\n Current " +
                "link info: " + NetworkUtils2.INSTANCE.getLinkInfo(App.getContext()));
        return;
    }

    /**
     * A ClassCastException from the cast means parseIp returned a non-IPv4 address.
     * IllegalArgumentException covers bad text. Other exceptions propagate.
     */
    private static Inet4Address parseIpv4(String ip) {
        try {
            return (Inet4Address)IpUtils.parseIp(ip);
        } catch (IllegalArgumentException | ClassCastException e) {
            return null;
        }
    }

    /**
     * Integer.valueOf is unboxed on return. Null, empty or unparsable input yields defaultValue.
     */
    private static int parseIntOrDefault(String raw, int defaultValue) {
        if (TextUtils.isEmpty(raw)) {
            return defaultValue;
        }
        try {
            return Integer.valueOf(raw);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * In STATIC mode a null subnet prints as <null>/-1, and staticConfig is read without a null
     * check. Any other mode prints {unknow}.
     */
    private static String describeConfig(EthernetConfig config) {
        if (config == null) {
            return "<null>";
        }
        if (config.mode == EthernetConfig.Mode.DHCP) {
            return "{dhcp}";
        }
        if (config.mode == EthernetConfig.Mode.STATIC) {
            StaticConfig st = config.staticConfig;
            return String.format(Locale.CHINA, "{static, ip:%s/%d, gateway:%s, dns:%s}",
                    formatAddress(st.subnet == null ? null : st.subnet.getAddress()),
                    st.subnet == null ? -1 : st.subnet.getPrefixLength(),
                    formatAddress(st.gateway),
                    formatAddresses(st.dnsServers));
        }
        return "{unknow}";
    }

    private static String formatAddress(InetAddress addr) {
        return addr == null ? "<null>" : addr.getHostAddress();
    }

    private static String formatAddresses(List<InetAddress> addrs) {
        if (addrs == null || addrs.isEmpty()) {
            return "<>";
        }
        if (addrs.size() == 1) {
            return formatAddress(addrs.get(0));
        }

        StringBuilder builder = new StringBuilder();
        builder.append('[');
        for (InetAddress addr : addrs) {
            builder.append(formatAddress(addr)).append(", ");
        }
        builder.delete(builder.length() - 2, builder.length());
        builder.append(']');
        return builder.toString();
    }

    /**
     * Clears the busy guard unconditionally; the target argument is not compared with currentJob.
     */
    private void onJobFinished(ConfigJob target) {
        this.currentJob = null;
    }

    /**
     * Set by run just before start and cleared by onJobFinished; run checks it to refuse
     * concurrent jobs.
     */
    private ConfigJob currentJob;

    /**
     * Task whose execute performs every check and the apply step synchronously, ending each path
     * through finish or fail.
     */
    private static class ConfigJob extends Task {
        private final MagicShellClient shellClient;
        private final NetworkMonitor networkMonitor;
        private final EthernetClient ethernetController;
        private final Scheduler scheduler;
        private final RunContext output;
        private final EthernetConfig targetConfig;
        /**
         * Forwards network change callbacks onto the MockMsgHandler scheduler, binding
         * networkChangedAction to this job so handling runs there rather than on the callback's
         * thread.
         */
        private final NetworkListener networkListener = new NetworkListener() {
            @Override
            public void onNetworkChanged(boolean available, String name, String type) {
                scheduler.schedule(AsyncRunner.bind(networkChangedAction, ConfigJob
                        .this));
            }
        };
        /**
         * A single static query shared by all jobs; the job it acts on arrives as the invoke
         * target.
         */
        private static final ModuleQuery<ConfigJob, Void> networkChangedAction = new
                ModuleQuery<ConfigJob, Void>(ConfigJob.class, "networkChanged") {
            @Override
            public Void invoke(ConfigJob target, Invocation ivc) {
                target.onNetworkChanged();
                return null;
            }
        };

        /**
         * Built the same way as networkChangedAction, dispatching to onConfigTimeout of the bound
         * job.
         */
        private static final ModuleQuery<ConfigJob, Void> configTimeoutAction = new
                ModuleQuery<ConfigJob, Void>(ConfigJob.class, "configTimeout") {
            @Override
            public Void invoke(ConfigJob target, Invocation ivc) {
                target.onConfigTimeout();
                return null;
            }
        };
        private final EthConfigCommand owner;

        public ConfigJob(RunContext context, EthernetConfig target, EthConfigCommand owner){
            super("eth-config");
            this.shellClient = MagicShellClient.getInstance();
            this.networkMonitor = NetworkMonitor.getInstance();
            this.ethernetController = EthernetClient.getInstance();
            // The same scheduler that networkListener posts to.
            this.scheduler = MockMsgHandler.getInstance().getScheduler();
            this.output = context;
            this.targetConfig = target;
            this.owner = owner;
        }

        @Override
        protected void execute() {
            final int shellState = shellClient.getState();
            // Any shell state other than STATE_CONNECTED ends the job through finish(), not fail(),
            // so the message carries no "Error:" prefix.
            if (shellState != MagicShellClient.STATE_CONNECTED) {
                String linkOff = MockMsgHandler.describeState(shellState);
                finish(linkOff);
                return;
            }

            // right now, ensure ethernet is connected. otherwise, fail the config request.
            String netIf = networkMonitor.getActiveNetworkName();
            // The active network name must start with "eth", ignoring case; a null name means no
            // active network and fails here.
            if (netIf == null || !netIf.toLowerCase().startsWith("eth")) {
                fail("Current not connect eth:" + netIf);
                return;
            }
            // The controller checks run in order: bound, enabled, then connect state equal to 2.
            // The first that does not hold ends the job with its own message.
            if (!ethernetController.isBound()) {
                fail("Ethernet not available!");
                return;
            }
            if (!ethernetController.getEthernetEnabledState()) {
                fail("Ethernet not enable!");
                return;
            }
            if (ethernetController.getEthernetConnectState() != 2) {
                fail("Ethernet not connected!");
                return;
            }
            // Printing the old and new settings before applying lets the caller compare them in
            // the output.
            output.print("Current eth config:" + describeConfig(ethernetController
                    .getConfiguration()));
            output.print("Start config eth: " + describeConfig(targetConfig));
            // The return of setConfiguration is not examined. The job ends at once through finish,
            // releasing the guard without waiting for any network change.
            ethernetController.setConfiguration(targetConfig);

            finish("Need more impl for error handler.");
        }

        /**
         * Both fail and finish must call onJobFinished, or every later eth-config command is
         * refused as busy. Fail adds the "Error:" prefix and finish prints the message as given.
         */
        private void fail(String reason) {
            output.print("Error:" + reason);
            owner.onJobFinished(this);
        }

        private void finish(String message) {
            output.print(message);
            owner.onJobFinished(this);
        }

        private void onNetworkChanged() {

        }

        private void onConfigTimeout() {

        }
    }
}
