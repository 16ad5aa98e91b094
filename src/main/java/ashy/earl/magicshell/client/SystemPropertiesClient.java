/*
 * Gives static and instance access to the shell's system-properties module through one shared
 * client created on first use. Reads go through get(key, def), which both get(key) and getBoolean
 * build on. Any failure or an empty value yields the default, so a caller cannot tell an unset
 * property from an unreachable module. set is an instance method and reports whether the remote
 * call went through.
 */
package ashy.earl.magicshell.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.text.TextUtils;

import ashy.earl.magicshell.module.ISystemPropertiesModule;

/**
 * Client of the shell module "system-properties": reads system properties and sets them with the
 * shell's rights (persist.*, ctl.*).
 */
public class SystemPropertiesClient extends ServiceClient {
    private static SystemPropertiesClient instance;

    private SystemPropertiesClient() {
        super("system-properties");
    }

    public static synchronized SystemPropertiesClient getInstance() {
        if (instance == null) {
            instance = new SystemPropertiesClient();
        }
        return instance;
    }

    @Override
    protected IInterface asInterface(IBinder service) {
        return ISystemPropertiesModule.Stub.asInterface(service);
    }

    /**
     * The value, or "" when it is unset or the shell is not available.
     */
    public static String get(String key) {
        return get(key, "");
    }

    /**
     * Empty answers fall back too: get("x", "d") returns "d" when the module returns "" or null,
     * since TextUtils.isEmpty covers both.
     */
    public static String get(String key, String def) {
        SystemPropertiesClient client = getInstance();
        ISystemPropertiesModule service = (ISystemPropertiesModule) client.service;
        if (service == null) {
            client.logError("get", "service not available!", null);
            return def;
        }
        try {
            String value = service.get(key);
            return TextUtils.isEmpty(value) ? def : value;
        } catch (RemoteException e) {
            client.logError("get", key, e);
            return def;
        }
    }

    /**
     * As android.os.SystemProperties reads booleans: 1/y/yes/on/true, 0/n/no/off/false, else def.
     */
    public static boolean getBoolean(String key, boolean def) {
        // get(key, "") turns an unavailable service into "", which falls through to default, so
        // def is returned when nothing could be read. Matching is case-sensitive, so "TRUE" also
        // gives def.
        switch (get(key, "")) {
            case "1": case "y": case "yes": case "on": case "true":
                return true;
            case "0": case "n": case "no": case "off": case "false":
                return false;
            default:
                return def;
        }
    }

    public boolean set(String key, String value) {
        ISystemPropertiesModule service = (ISystemPropertiesModule) this.service;
        if (service == null) {
            logError("set", "service not available!", null);
            return false;
        }
        try {
            // Only a RemoteException makes the result false; reaching the next line counts as
            // success.
            service.set(key, value);
            return true;
        } catch (RemoteException e) {
            logError("set", key, e);
            return false;
        }
    }
}
