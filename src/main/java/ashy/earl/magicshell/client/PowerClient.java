/*
 * Gives the app one shared client for the shell's power module. getInstance creates the single
 * instance under the class lock on first use, asInterface turns the module's binder into an
 * IPowerModule, and reboot forwards to it. When no service is held or the remote call throws,
 * reboot logs and returns.
 */
package ashy.earl.magicshell.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import ashy.earl.magicshell.module.IPowerModule;

/**
 * Client of the shell module "power".
 */
public class PowerClient extends ServiceClient {
    private static PowerClient instance;

    private PowerClient() {
        super("power");
    }

    public static synchronized PowerClient getInstance() {
        if (instance == null) {
            instance = new PowerClient();
        }
        return instance;
    }

    @Override
    protected IInterface asInterface(IBinder service) {
        return IPowerModule.Stub.asInterface(service);
    }

    /**
     * Reboots the device; returns only when the reboot did not happen.
     */
    public void reboot(boolean confirm, String reason, boolean wait) {
        // Reads the field once into a local so that the null check and the call both use the same
        // object.
        IPowerModule service = (IPowerModule) this.service;
        if (service == null) {
            logError("reboot", "service not available!", null);
            return;
        }
        try {
            service.reboot(confirm, reason, wait);
        } catch (RemoteException e) {
            logError("reboot", reason, e);
        }
    }
}
