/*
 * Keeps a fixed set of HostProxy entries, each naming a companion package and the modules it
 * should serve, and checks whether each package is installed and fit to host them. onInit
 * subscribes checkTask to the retry scheduler and posts an immediate Job to the background loop,
 * and checkTask posts the same Job again on later messages. Each Job runs scanHostPackages and
 * passes the list, with any RuntimeException, to onModulesLoaded. That method hands each result to
 * its proxy and, on the first delivery, marks the manager inited, which getProxyForModule
 * requires. DumpCommand prints the resulting state.
 */
package ashy.earl.unstable.host;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.text.TextUtils;

import ashy.earl.app.App;
import ashy.earl.common.closure.AsyncResult;
import ashy.earl.common.closure.AsyncRunner;
import ashy.earl.common.closure.Callback;
import ashy.earl.common.closure.ErrorEvent;
import ashy.earl.common.closure.ExtraStatePayload;
import ashy.earl.common.closure.Invocation;
import ashy.earl.common.closure.ModuleQuery;
import ashy.earl.app.Module;
import ashy.earl.task.Job;
import ashy.earl.task.Scheduler;
import ashy.earl.device.camera.HkCameraClient;

import com.dorsazo.server.network.MockMsgHandler;
import com.dorsazo.player.command.Command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class UnstableHostManager extends Module {
    private static volatile UnstableHostManager instance = null;

    /**
     * Query half of the scan Job: runs scanHostPackages on the bound manager and yields its list.
     */
    private static final ModuleQuery<UnstableHostManager, List<HostInfo>> moduleListQuery =
            new ModuleQuery<UnstableHostManager, List<HostInfo>>(UnstableHostManager.class,
                    "checkModules") {
                @Override
                public List<HostInfo> invoke(UnstableHostManager inst, Invocation inv) {
                    return inst.scanHostPackages();
                }
            };

    /**
     * Result half of the scan Job: receives the list as first and a RuntimeException as second,
     * and passes both to onModulesLoaded.
     */
    private static final Callback<UnstableHostManager, Void, List<HostInfo>, RuntimeException>
            moduleListCallback
            = new Callback<UnstableHostManager, Void, List<HostInfo>, RuntimeException>
            (UnstableHostManager.class,
                    "didGotModulePkgs") {
                @Override
                public Void invoke(UnstableHostManager m,
                                 ExtraStatePayload<List<HostInfo>, RuntimeException> data) {
                    m.onModulesLoaded(data.first, data.second);
                    return null;
                }
            };

    /**
     * Loop that every scan Job is posted to, which keeps the package manager queries off the
     * caller's thread.
     */
    private final Scheduler workerHandler = App.getBgLoop();
    private final Scheduler callbackHandler = App.getMainLoop();

    /**
     * Keyed by package name; scanHostPackages walks its values, and onModulesLoaded looks results
     * up by HostInfo.pkg.
     */
    private final HashMap<String, HostProxy> packageProxies = new HashMap<>();

    /**
     * Keyed by module name and filled by registerProxy so that each module maps to exactly one
     * proxy; read by getProxyForModule.
     */
    private final HashMap<String, HostProxy> moduleProxies = new HashMap<>();

    /**
     * Client states printed by DumpCommand; the first module load adds to it.
     */
    private final List<ClientState> clients = new ArrayList<>();

    private Signature signature;

    private UnstableHostManager() {
        // Proxies are registered in the constructor, so both lookup maps are complete before any
        // scan or module lookup can use the instance.
        registerProxy(new HostProxy("com.dorsazo.unstable_hk_camera", 4, "hk-camera"));
        MockMsgHandler.getInstance().register(new DumpCommand());
    }

    public static UnstableHostManager getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (UnstableHostManager.class) {
            if (instance == null) {
                instance = new UnstableHostManager();
            }
        }

        return instance;
    }

    /**
     * Adds a proxy to both maps and rejects clashes: a second proxy for the same package, or a
     * module already claimed by another package, throws IllegalArgumentException, while
     * registering the very same object again is allowed. The maps are written before the check, so
     * the clashing entry is already stored when the exception is thrown.
     */
    private void registerProxy(HostProxy proxy) {
        HostProxy old = packageProxies.put(proxy.packageName, proxy);
        if (old != null && old != proxy) {
            throw new IllegalArgumentException("proxy of pkg["
                    + proxy.packageName + "] register twice!!!");
        }
        for (String module : proxy.modules) {
            HostProxy mProxy = moduleProxies.put(module, proxy);
            if (mProxy != null && mProxy != proxy) {
                throw new IllegalArgumentException("module[" + module + "] define in pkg "
                        + proxy.packageName + " and " + mProxy.packageName);
            }
        }
    }

    /**
     * Preconditions are checked in order: the manager must be inited (the first scan has been
     * delivered), the name must be non-empty, and the module must be registered; each failure
     * throws a different exception.
     */
    HostProxy getProxyForModule(String module) {
        if (!isInited()) {
            throw new IllegalAccessError("Using before init!");
        }
        if (TextUtils.isEmpty(module)) {
            throw new NullPointerException("moduleName == null");
        }
        HostProxy proxy = moduleProxies.get(module);
        if (proxy == null) {
            throw new IllegalStateException("module[" + module + "] not register");
        }
        return proxy;
    }

    /**
     * Each message this subscriber receives posts a fresh scan Job, so later rescans take the same
     * path as the first one in onInit.
     */
    private ashy.earl.retry.Scheduler.Subscriber checkTask = new ashy.earl.retry.Scheduler.Subscriber(125) {
        @Override
        protected void onMessage(ashy.earl.retry.Scheduler.Message ctx) {
            Job job = new Job(AsyncRunner.bind(moduleListQuery, UnstableHostManager.this),
                    AsyncRunner.bind(moduleListCallback, UnstableHostManager.this));
            workerHandler.post(job);
        }
    };

    @Override
    protected void onInit() {
        // The immediate Job means the first check does not wait for a scheduler message.
        ashy.earl.retry.Scheduler.get(App.getContext()).addSubscriber(checkTask);
        Job job = new Job(AsyncRunner.bind(moduleListQuery, this),
                AsyncRunner.bind(moduleListCallback, this));
        workerHandler.post(job);
    }

    /**
     * Synchronized so that concurrent first calls fetch the signature once; later calls return the
     * cached value. Only this app's first signature is used, and a missing own package is rethrown
     * as RuntimeException.
     */
    synchronized Signature getSignature(PackageManager pm) {
        if (signature != null) {
            return signature;
        }
        try {
            signature = pm.getPackageInfo(App.getContext().getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures[0];
            return signature;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks each registered package and stops at the first failing step, adding a HostInfo with
     * that step's error. The steps are: installed; exactly one signature, matching this app's; a
     * service list containing the expected service class name; matching unstable_version
     * meta-data; matching unstable_modules meta-data. Only a package passing every step gets error
     * 0. For example, unstable_version 3 against a proxy expecting 5 yields ERROR_VERSION with
     * moduleVersion 3 and null modules.
     */
    private List<HostInfo> scanHostPackages() {
        final Context app = App.getContext();
        final PackageManager pm = app.getPackageManager();
        final Signature sign = getSignature(pm);
        final List<HostInfo> result = new ArrayList<>();
        for (HostProxy proxy : packageProxies.values()) {
            final String pkg = proxy.packageName;
            PackageInfo packageInfo;
            try {
                packageInfo = pm.getPackageInfo(pkg,
                        PackageManager.GET_SERVICES | PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                result.add(new HostInfo(pkg, HostInfo.ERROR_UNINSTALL));
                continue;
            }

            // A host signed with a different key, or with more than one signature, is rejected
            // here.
            if (packageInfo.signatures == null || packageInfo.signatures.length != 1
                    || !sign.equals(packageInfo.signatures[0])) {
                result.add(new HostInfo(pkg, HostInfo.ERROR_SIGNATURE));
                continue;
            }

            if (packageInfo.services == null || packageInfo.services.length == 0) {
                result.add(new HostInfo(pkg, HostInfo.ERROR_NO_SERVICE));
                continue;
            }
            boolean found = false;
            for (ServiceInfo service : packageInfo.services) {
                if ("ashy.earl.unstable.UnstableModuleService".equals(service.name)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                result.add(new HostInfo(pkg, packageInfo.versionCode, null, HostInfo.ERROR_NO_SERVICE));
                continue;
            }

            ApplicationInfo appInfo;
            try {
                appInfo = pm.getApplicationInfo(packageInfo.packageName,
                        PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                result.add(new HostInfo(pkg, HostInfo.ERROR_UNINSTALL));
                continue;
            }
            // A missing metaData bundle or key gives -1, and -1 always fails the check below.
            int version = appInfo.metaData == null ? -1
                    : appInfo.metaData.getInt("unstable_version", -1);
            if (version == -1 || version != proxy.version) {
                result.add(new HostInfo(pkg, version, null, HostInfo.ERROR_VERSION));
                continue;
            }
            String modulesString = appInfo.metaData.getString("unstable_modules");
            if (modulesString == null) {
                result.add(new HostInfo(pkg, version, null, HostInfo.ERROR_MODULES));
                continue;
            }
            // The comparison is exact and positional: "a,b" passes against a proxy expecting a
            // then b, but "b,a" or "a, b" fails, because split keeps the space and Arrays.equals
            // compares in order.
            String[] modules = modulesString.split(",");
            if (!Arrays.equals(proxy.modules, modules)) {
                result.add(new HostInfo(pkg, version, modules, HostInfo.ERROR_MODULES));
                continue;
            }

            result.add(new HostInfo(packageInfo.packageName, version, modules, 0));
        }

        return result;
    }

    /**
     * A scan error is rethrown here rather than handled. Each result goes to the proxy registered
     * for its package. The first delivery marks the manager inited and adds HkCameraClient's
     * instance to the dump list; the isInited guard keeps later rescans from adding it again.
     */
    private void onModulesLoaded(List<HostInfo> result, RuntimeException error) {
        if (error != null) {
            throw error;
        }
        for (HostInfo hostInfo : result) {
            HostProxy proxy = packageProxies.get(hostInfo.pkg);
            proxy.onHostInfo(hostInfo);
        }

        if (!isInited()) {
            markInited();
            clients.add(HkCameraClient.getInstance());
        }
    }

    /**
     * Immutable result of checking one host package: its name, the meta-data version (-1 when not
     * read), the declared module list (null when not reached) and an error code where 0 means
     * usable.
     */
    public static class HostInfo {
        public final String pkg;
        public final int moduleVersion;
        public final String[] modules;
        public final int error;

        public HostInfo(String pkg, int moduleVersion, String[] modules, int error) {
            this.pkg = pkg;
            this.moduleVersion = moduleVersion;
            this.modules = modules;
            this.error = error;
        }

        public HostInfo(String pkg, int error) {
            this.pkg = pkg;
            this.moduleVersion = -1;
            this.modules = null;
            this.error = error;
        }

        @Override
        public String toString() {
            return "UnstableHostInfo{" +
                    "pkg='" + pkg + '\'' +
                    ", moduleVersion=" + moduleVersion +
                    ", modules=" + Arrays.toString(modules) +
                    ", error=" + errorName(error) +
                    '}';
        }

        /**
         * Turns an error code into a short label for dumps; a code outside the constants prints as
         * "unknow-" followed by the number.
         */
        public static String errorName(int error) {
            switch (error) {
                case 0:
                    return "no-error";
                case ERROR_UNINSTALL:
                    return "uninstall";
                case ERROR_SIGNATURE:
                    return "signature";
                case ERROR_DISABLE:
                    return "disable";
                case ERROR_NO_SERVICE:
                    return "no-service";
                case ERROR_MODULES:
                    return "modules";
                case ERROR_CANT_BIND:
                    return "can't-bind";
                case ERROR_INIT:
                    return "init";
                case ERROR_VERSION:
                    return "version";
            }
            return "unknow-" + error;
        }

        static final int ERROR_UNINSTALL = 1;
        static final int ERROR_SIGNATURE = 2;
        static final int ERROR_DISABLE = 3;
        static final int ERROR_NO_SERVICE = 4;
        static final int ERROR_MODULES = 5;
        static final int ERROR_CANT_BIND = 6;
        static final int ERROR_INIT = 7;
        static final int ERROR_VERSION = 8;

        /**
         * Compares all four fields, with modules compared element by element, so two scans listing
         * the same modules in the same order are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            HostInfo hostInfo = (HostInfo) o;

            if (moduleVersion != hostInfo.moduleVersion) return false;
            if (error != hostInfo.error) return false;
            if (!Objects.equals(pkg, hostInfo.pkg)) return false;
            return Arrays.equals(modules, hostInfo.modules);

        }

        @Override
        public int hashCode() {
            int result = pkg != null ? pkg.hashCode() : 0;
            result = 31 * result + moduleVersion;
            result = 31 * result + Arrays.hashCode(modules);
            result = 31 * result + error;
            return result;
        }
    }

    /**
     * Debug command registered with MockMsgHandler. Running it posts dumpState to the main loop,
     * which prints each proxy's package, version, modules and state, then every tracked client's
     * state, info and recent errors.
     */
    private static class DumpCommand extends Command {
        private static final ErrorEvent<DumpCommand, Void, MockMsgHandler.RunContext> listCallback =
                new ErrorEvent<DumpCommand, Void, MockMsgHandler.RunContext>(DumpCommand.class,
                        "list") {
                    @Override
                    public Void invoke(DumpCommand inst, AsyncResult<MockMsgHandler.RunContext> result) {
                        inst.dumpState(result.value);
                        return null;
                    }
                };

        protected DumpCommand() {
            super("unstable", "Unstable module debug", "Dump unstable states and errors");
        }

        private final Scheduler dispatcher = App.getMainLoop();

        @Override
        protected void execute(MockMsgHandler.RunContext client, String... args) {
            dispatcher.post(AsyncRunner.bind(listCallback, this, client).toTask());
        }

        private void dumpState(MockMsgHandler.RunContext client) {
            UnstableHostManager host = UnstableHostManager.getInstance();
            StringBuilder b = new StringBuilder();
            // The client list is not per package, so with several proxies the same clients are
            // printed under each one.
            for (HostProxy proxy : host.packageProxies.values()) {
                b.append("package:").append(proxy.packageName)
                        .append(", version:").append(proxy.version)
                        .append(", modules:").append(Arrays.toString(proxy.modules))
                        .append(", state:").append(proxy.describeState())
                        .append("\nUsing clients:\n");
                for (ClientState state : host.clients) {
                    b.append("  ").append(state.name).append(", state:")
                            .append(ClientState.stateName(state.getState())).append('\n');
                    state.dumpInfo(b, "    ", "\n");
                    // dumpInfo may leave the text without a trailing newline, so one is added
                    // before the errors header to keep each line separate.
                    if (b.charAt(b.length() - 1) != '\n') {
                        b.append('\n');
                    }
                    b.append("  last errors:\n");
                    state.dumpErrors(b, "    ", "\n");
                }
            }
            client.print(b.toString());
        }
    }
}
