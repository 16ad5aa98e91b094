/*
 * Wraps the shell's display module as a lazily created singleton built through ServiceClient with
 * the name "display". Each call takes the current module through module(), which logs when none is
 * attached. A missing module or a RemoteException is logged under the method's name and becomes
 * -1, false, or no action.
 */
package ashy.earl.magicshell.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.io.File;

import ashy.earl.magicshell.model.ScreenshotRequest;
import ashy.earl.magicshell.module.IDisplayModule;

/**
 * Client of the shell module "display": the display's rotation (0..3), the vendor display mode,
 * and screenshots.
 */
public class DisplayClient extends ServiceClient {
    private static DisplayClient instance;

    private DisplayClient() {
        super("display");
    }

    public static synchronized DisplayClient getInstance() {
        if (instance == null) {
            instance = new DisplayClient();
        }
        return instance;
    }

    @Override
    protected IInterface asInterface(IBinder service) {
        // Wraps the module binder in an IDisplayModule proxy, which module() later casts the
        // service field to.
        return IDisplayModule.Stub.asInterface(service);
    }

    private IDisplayModule module(String from) {
        // Reads the shared field once, so the null check and the call use the same module.
        IDisplayModule service = (IDisplayModule) this.service;
        if (service == null) logError(from, "service not available!", null);
        return service;
    }

    /**
     * The rotation, or -1 when the shell is not available.
     */
    public int getRotation() {
        IDisplayModule service = module("getRotation");
        try {
            // -1 stands both for a missing shell and for a failed call, so callers cannot tell the
            // two apart.
            return service == null ? -1 : service.getRotation();
        } catch (RemoteException e) {
            logError("getRotation", null, e);
            return -1;
        }
    }

    public void setRotation(int rotation) {
        IDisplayModule service = module("setRotation");
        try {
            // With no module, the rotation is dropped; only the log records it.
            if (service != null) service.setRotation(rotation);
        } catch (RemoteException e) {
            logError("setRotation", null, e);
        }
    }

    /**
     * The display mode, or -1 when the shell is not available.
     */
    public int getDisplayMode() {
        IDisplayModule service = module("getDisplayMode");
        try {
            return service == null ? -1 : service.getDisplayMode();
        } catch (RemoteException e) {
            logError("getDisplayMode", null, e);
            return -1;
        }
    }

    public void setDisplayMode(int mode) {
        IDisplayModule service = module("setDisplayMode");
        try {
            if (service != null) service.setDisplayMode(mode);
        } catch (RemoteException e) {
            logError("setDisplayMode", null, e);
        }
    }

    /**
     * Writes a screenshot, as the request describes it, into file.
     */
    public boolean takeScreenshot(File file, ScreenshotRequest request) {
        IDisplayModule service = module("takeScreenshot");
        try {
            // Only the absolute path crosses to the module. false covers a missing module, a
            // failed call, or the module's own false.
            return service != null && service.takeScreenshot(file.getAbsolutePath(), request);
        } catch (RemoteException e) {
            logError("takeScreenshot", null, e);
            return false;
        }
    }
}
