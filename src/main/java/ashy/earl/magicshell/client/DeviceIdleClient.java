/*
 * Client for the shell's "device-idle" module that adds apps to the power-save whitelist, removes
 * them, and lists it. It registers through the base constructor and gets its binder when setShell
 * runs. Each call then passes two gates in order: the service must be bound, and checkVersion must
 * see a server version of at least 58. Either failure, or a RemoteException, is logged and returns
 * false or null.
 */
package ashy.earl.magicshell.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import ashy.earl.magicshell.module.IDeviceIdleModule;

/**
 * 空闲模式客户端
 */
public class DeviceIdleClient extends ServiceClient {
    // 单例模式
    private static volatile DeviceIdleClient instance;

    private DeviceIdleClient() {
        super("device-idle");
    }

    /**
     * Lazy singleton: the unlocked read skips locking once the client exists, and the recheck
     * inside the lock stops two threads from each building and registering a client.
     */
    public static DeviceIdleClient getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (DeviceIdleClient.class) {
            if (instance == null) {
                instance = new DeviceIdleClient();
            }
            return instance;
        }
    }

    @Override
    protected IInterface asInterface(IBinder service) {
        return toService(service);
    }

    protected IDeviceIdleModule toService(IBinder service) {
        return IDeviceIdleModule.Stub.asInterface(service);
    }

    public boolean addPowerSaveWhitelistApp(String name) {
        IDeviceIdleModule service = (IDeviceIdleModule) this.service;
        if (service == null) {
            logError("addPowerSaveWhitelistApp", "service not available!", null);
            return false;
        }
        // The version gate runs after the null check, so an unbound client logs only the
        // availability error.
        if (!checkVersion("addPowerSaveWhitelistApp", 58)) {
            return false;
        }
        try {
            return service.addToWhitelist(name);
        } catch (RemoteException e) {
            logError("addPowerSaveWhitelistApp", null, e);
            return false;
        }
    }

    public boolean removePowerSaveWhitelistApp(String name) {
        IDeviceIdleModule service = (IDeviceIdleModule) this.service;
        if (service == null) {
            logError("removePowerSaveWhitelistApp", "service not available!", null);
            return false;
        }
        if (!checkVersion("removePowerSaveWhitelistApp", 58)) {
            return false;
        }
        try {
            return service.removeFromWhitelist(name);
        } catch (RemoteException e) {
            logError("removePowerSaveWhitelistApp", null, e);
            return false;
        }
    }

    public String[] getFullPowerWhitelist() {
        IDeviceIdleModule service = (IDeviceIdleModule) this.service;
        if (service == null) {
            logError("getFullPowerWhitelist", "service not available!", null);
            // Null here tells the caller the list could not be fetched at all, which an empty
            // array would not.
            return null;
        }
        if (!checkVersion("getFullPowerWhitelist", 58)) {
            return null;
        }
        try {
            return service.getWhitelist();
        } catch (RemoteException e) {
            logError("getFullPowerWhitelist", null, e);
            return null;
        }
    }
}
