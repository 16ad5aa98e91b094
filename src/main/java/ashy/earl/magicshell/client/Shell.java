package ashy.earl.magicshell.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import ashy.earl.magicshell.module.IShellModule;

/**
 * Client of the shell module "shell": runs command lines with the shell's rights.
 */
public class Shell extends ServiceClient {
    private static Shell instance;

    private Shell() {
        super("shell");
    }

    public static synchronized Shell getInstance() {
        if (instance == null) {
            instance = new Shell();
        }
        return instance;
    }

    @Override
    protected IInterface asInterface(IBinder service) {
        return IShellModule.Stub.asInterface(service);
    }

    /**
     * The command's output, or null when it could not be run.
     */
    public static String run(String command) {
        Shell client = getInstance();
        IShellModule service = (IShellModule) client.service;
        if (service == null) {
            client.logError("run", "service not available!", null);
            return null;
        }
        try {
            return service.run(command);
        } catch (RemoteException e) {
            client.logError("run", command, e);
            return null;
        }
    }

    /**
     * Runs the command, its output unread; false when it could not be run.
     */
    public static boolean exec(String command) {
        return run(command) != null;
    }
}
