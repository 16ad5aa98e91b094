package ashy.earl.unstable.host;

/**
 * The app's side of one host package of unstable modules: the version and modules it must have,
 * and what the last check of the package found.
 */
public class HostProxy {
    public final String packageName;
    public final int version;
    public final String[] modules;
    private UnstableHostManager.HostInfo hostInfo;

    public HostProxy(String packageName, int version, String... modules) {
        this.packageName = packageName;
        this.version = version;
        this.modules = modules;
    }

    synchronized void onHostInfo(UnstableHostManager.HostInfo hostInfo) {
        this.hostInfo = hostInfo;
    }

    synchronized String describeState() {
        if (hostInfo == null) {
            return "unchecked";
        }
        return hostInfo.error == 0 ? "ready" : UnstableHostManager.HostInfo.errorName(hostInfo.error);
    }
}
