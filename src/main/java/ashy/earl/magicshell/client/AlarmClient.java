/*
 * Wraps the shell's "alarm" module so callers can set the system clock and time zone through a
 * binder interface. The base constructor registers the client, and setShell later fills the
 * inherited service field through asInterface. Each public call reads that field once, returns
 * false while it is null, and turns a RemoteException into a logged false.
 */
package ashy.earl.magicshell.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import ashy.earl.magicshell.module.AlarmService;

public class AlarmClient extends ServiceClient {
    // 单例模式
    private static volatile AlarmClient instance;

    private AlarmClient() {
        super("alarm");
    }

    /**
     * Double-checked locking on the volatile field keeps one instance per process, and the first
     * call also registers it with MagicShellClient.
     */
    public static AlarmClient getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (AlarmClient.class) {
            if (instance == null) {
                instance = new AlarmClient();
            }
            return instance;
        }
    }

    @Override
    protected IInterface asInterface(IBinder service) {
        return toService(service);
    }

    protected AlarmService toService(IBinder service) {
        return AlarmService.Stub.asInterface(service);
    }

    /**
     * @param when 时间
     * @return 是否成功
     */
    public boolean setTime(long when) {
        // Copying the field into a local keeps the null check and the remote call on the same
        // object even if setShell clears the field in between.
        AlarmService service = (AlarmService) this.service;
        if (service == null) {
            logError("setTime", "service not available!", null);
            return false;
        }
        try {
            return service.setTime(when);
        } catch (RemoteException e) {
            logError("setTime", null, e);
            return false;
        }
    }

    /**
     * @param zoneId 时区ID
     * @return 是否成功
     */
    public boolean setTimeZone(String zoneId) {
        AlarmService service = (AlarmService) this.service;
        if (service == null) {
            logError("setTimeZone", "service not available!", null);
            return false;
        }
        try {
            return service.setTimeZone(zoneId);
        } catch (RemoteException e) {
            logError("setTimeZone", null, e);
            return false;
        }
    }
}
