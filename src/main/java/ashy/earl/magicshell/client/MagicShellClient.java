package ashy.earl.magicshell.client;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import ashy.earl.magicshell.ShellBinder;
import ashy.earl.retry.Logger;
import ashy.earl.retry.ObserverList;

/**
 * The connection to the magic shell, the device's privileged shell service (package
 * ashy.earl.magicshell). Its provider hands out the shell's root binder ({@link ShellBinder});
 * every {@link ServiceClient} registered here gets it and picks its module by name.
 */
public class MagicShellClient {
    public static final int STATE_IDLE = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_NOT_INSTALLED = 4;
    public static final int STATE_DISCONNECTED = 5;

    static final Uri SHELL_URI = Uri.parse("content://ashy.earl.magicshell");
    static final String METHOD_CONNECT = "connect";
    static final String KEY_BINDER = "binder";

    public interface StateListener {
        void onStateChanged(int state);
    }

    private static MagicShellClient instance;
    private static final ObserverList<StateListener> stateListeners = new ObserverList<>();

    private final List<ServiceClient<?>> clients = new ArrayList<>();
    private Context context;
    private ShellBinder shell;
    private int state = STATE_IDLE;
    private int serverVersion;

    private final IBinder.DeathRecipient deathRecipient = () -> attach(null, STATE_DISCONNECTED);

    private MagicShellClient() {
    }

    public static synchronized MagicShellClient getInstance() {
        if (instance == null) {
            instance = new MagicShellClient();
        }
        return instance;
    }

    /**
     * Listeners hear each state change on the main thread; add and remove them there.
     */
    public static ObserverList<StateListener> stateObservable() {
        return stateListeners;
    }

    public synchronized void init(Context ctx) {
        context = ctx.getApplicationContext();
        connect();
    }

    /**
     * Asks the shell's provider for its binder and hands it to every client. Without the shell
     * the state ends at {@link #STATE_NOT_INSTALLED}.
     */
    public synchronized void connect() {
        if (context == null) return;
        setState(STATE_CONNECTING);
        Bundle reply = null;
        try {
            reply = context.getContentResolver().call(SHELL_URI, METHOD_CONNECT, null, null);
        } catch (RuntimeException e) {
            Logger.w("ShellClient", e, "magic shell not found");
        }
        IBinder binder = reply == null ? null : reply.getBinder(KEY_BINDER);
        if (binder == null) {
            attach(null, STATE_NOT_INSTALLED);
            return;
        }
        ShellBinder shell = ShellBinder.Stub.asInterface(binder);
        try {
            binder.linkToDeath(deathRecipient, 0);
            serverVersion = shell.getVersion();
        } catch (RemoteException e) {
            attach(null, STATE_DISCONNECTED);
            return;
        }
        attach(shell, STATE_CONNECTED);
    }

    private synchronized void attach(ShellBinder shell, int newState) {
        this.shell = shell;
        for (ServiceClient<?> client : clients) {
            client.setShell(shell);
        }
        setState(newState);
    }

    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        notifyAll();
        new Handler(Looper.getMainLooper()).post(() -> {
            for (StateListener l : stateListeners) l.onStateChanged(newState);
        });
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Waits up to timeoutMs for the shell to be connected; false when it is not by then, or is
     * not installed.
     */
    public synchronized boolean waitForConnection(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        long left = timeoutMs;
        while (state != STATE_CONNECTED && state != STATE_NOT_INSTALLED && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            left = end - System.currentTimeMillis();
        }
        return state == STATE_CONNECTED;
    }

    public synchronized int getServerVersion() {
        return serverVersion;
    }

    synchronized void register(ServiceClient<?> client) {
        clients.add(client);
        if (shell != null) client.setShell(shell);
    }

    /**
     * Starts an init service of the device (ctl.start).
     */
    public boolean startService(String name) {
        return SystemPropertiesClient.getInstance().set("ctl.start", name);
    }

    public boolean stopService(String name) {
        return SystemPropertiesClient.getInstance().set("ctl.stop", name);
    }
}
