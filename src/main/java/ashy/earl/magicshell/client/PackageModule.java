package ashy.earl.magicshell.client;

import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.io.File;

import ashy.earl.magicshell.module.IPackageCallback;
import ashy.earl.magicshell.module.IPackageModule;

/**
 * Client of the shell module "package": silent APK installs, ROM installs (through recovery), data
 * clears and application enabled settings, with the shell's rights.
 */
public class PackageModule extends ServiceClient {
    private static PackageModule instance;

    /**
     * The end of an install: status 1 is success.
     */
    public interface Callback {
        void onResult(String pkg, int status, String msg, Bundle extras);
    }

    public interface ClearListener {
        void onCleared(String pkg, boolean succeeded);
    }

    private PackageModule() {
        super("package");
    }

    public static synchronized PackageModule getInstance() {
        if (instance == null) {
            instance = new PackageModule();
        }
        return instance;
    }

    @Override
    protected IInterface asInterface(IBinder service) {
        return IPackageModule.Stub.asInterface(service);
    }

    private IPackageModule module(String from) {
        IPackageModule service = (IPackageModule) this.service;
        if (service == null) logError(from, "service not available!", null);
        return service;
    }

    /**
     * Starts installing the APK (a file uri); the callback hears how it ended. False when the
     * install could not be started.
     */
    public boolean install(Uri apk, Callback callback, int flags, String installer, int userId) {
        IPackageModule service = module("install");
        try {
            return service != null && service.install(apk.getPath(), new IPackageCallback.Stub() {
                @Override
                public void onResult(String pkg, int status, String msg, Bundle extras) {
                    callback.onResult(pkg, status, msg, extras);
                }
            }, flags, installer, userId);
        } catch (RemoteException e) {
            logError("install", apk.toString(), e);
            return false;
        }
    }

    /**
     * Installs a ROM image: the device reboots into recovery; returns only when it did not.
     */
    public boolean install(File rom) {
        IPackageModule service = module("installRom");
        try {
            return service != null && service.installRom(rom.getAbsolutePath());
        } catch (RemoteException e) {
            logError("installRom", rom.getPath(), e);
            return false;
        }
    }

    public void clearData(String pkg, ClearListener listener, int userId) {
        IPackageModule service = module("clearData");
        try {
            if (service != null) service.clearData(pkg, new IPackageCallback.Stub() {
                @Override
                public void onResult(String pkg, int status, String msg, Bundle extras) {
                    listener.onCleared(pkg, status == 1);
                }
            }, userId);
        } catch (RemoteException e) {
            logError("clearData", pkg, e);
        }
    }

    /**
     * The application enabled setting of pkg (PackageManager.COMPONENT_ENABLED_STATE_*), -1 when
     * the shell is not available.
     */
    public int query(String pkg, int userId) {
        IPackageModule service = module("query");
        try {
            return service == null ? -1 : service.getApplicationEnabledSetting(pkg, userId);
        } catch (RemoteException e) {
            logError("query", pkg, e);
            return -1;
        }
    }

    public void set(String pkg, int state, int flags, int userId, String callingPkg) {
        IPackageModule service = module("set");
        try {
            if (service != null) service.setApplicationEnabledSetting(pkg, state, flags, userId, callingPkg);
        } catch (RemoteException e) {
            logError("set", pkg, e);
        }
    }
}
