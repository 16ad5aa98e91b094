/*
 * Wraps the shell's settings module behind one shared instance that is created on first use. get,
 * put and remove each read the held service into a local and forward the table number and key to
 * the module. When no service is held, or the call throws RemoteException, they log and return a
 * fallback instead: null for get, false for the others.
 */
package ashy.earl.magicshell.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import ashy.earl.magicshell.module.ISettingsModule;

/**
 * Client of the shell module "settings": the device's settings tables (1 = system) with the
 * shell's rights.
 */
public class SettingsProvider extends ServiceClient {
    private static SettingsProvider instance;

    private SettingsProvider() {
        super("settings");
    }

    public static synchronized SettingsProvider getInstance() {
        if (instance == null) {
            instance = new SettingsProvider();
        }
        return instance;
    }

    @Override
    protected IInterface asInterface(IBinder service) {
        return ISettingsModule.Stub.asInterface(service);
    }

    /**
     * The value, or null when it is unset or the shell is not available.
     */
    public String get(int table, String key) {
        ISettingsModule service = (ISettingsModule) this.service;
        if (service == null) {
            logError("get", "service not available!", null);
            return null;
        }
        try {
            return service.get(table, key);
        } catch (RemoteException e) {
            logError("get", key, e);
            return null;
        }
    }

    /**
     * True only when the module reports success; a missing service or a failed remote call gives
     * false, and the key is logged on a failed call.
     */
    public boolean put(int table, String key, String value) {
        ISettingsModule service = (ISettingsModule) this.service;
        if (service == null) {
            logError("put", "service not available!", null);
            return false;
        }
        try {
            return service.put(table, key, value);
        } catch (RemoteException e) {
            logError("put", key, e);
            return false;
        }
    }

    /**
     * Returns the module's answer, or false when there is no service or the call throws a
     * RemoteException, in which case the key is logged.
     */
    public boolean remove(int table, String key) {
        ISettingsModule service = (ISettingsModule) this.service;
        if (service == null) {
            logError("remove", "service not available!", null);
            return false;
        }
        try {
            return service.remove(table, key);
        } catch (RemoteException e) {
            logError("remove", key, e);
            return false;
        }
    }
}
