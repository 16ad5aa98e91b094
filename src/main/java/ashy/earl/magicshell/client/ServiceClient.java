/*
 * Base for the per-module shell clients. Each subclass supplies a module name and, by default,
 * registers with MagicShellClient in its constructor. setShell then looks that name up on the
 * ShellBinder, converts the binder through asInterface into the protected service field that
 * subclass calls read, and calls the onShellReady hook. A null shell clears service, so calls made
 * after disconnection see null.
 */
package ashy.earl.magicshell.client;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import ashy.earl.retry.Logger;
import ashy.earl.magicshell.ShellBinder;

/**
 * 客户端基类
 */
public abstract class ServiceClient<I extends IInterface> {
    static boolean debugEnabled = false;

    public final String name;
    boolean ready = false;
    private ShellBinder shell;
    protected I service;

    /**
     * @param name 模块名称
     */
    protected ServiceClient(String name) {
        this(name, true);
    }

    /**
     * @param name     模块名称
     * @param register 是否注册
     */
    protected ServiceClient(String name, boolean register) {
        this.name = name;
        if (register) {
            MagicShellClient.getInstance().register(this);
        }
    }

    final void setShell(ShellBinder shell) {
        this.shell = shell;
        if (shell == null) {
            service = null;
        } else {
            try {
                IBinder service = shell.getService(name);
                // If the shell has no such module, setShell returns early: service keeps its
                // previous value and onShellReady is not called.
                if (service == null) return;
                this.service = asInterface(service);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Runs after service is updated, so a subclass can already use it inside the hook.
        onShellReady(shell);
    }

    protected void onShellReady(ShellBinder shell) {
    }

    protected void onBound() {
    }

    protected abstract I asInterface(IBinder service);

    /**
     * 判断客户端是否已和 Magic Shell 中某个模块产生绑定
     */
    public synchronized boolean isBound() {
        return shell != null;
    }

    protected void logError(String from, String msg, Throwable e) {
        // Errors are written only when the package-level debugEnabled flag is on; otherwise they
        // are dropped.
        if (debugEnabled)
            Logger.log("ShellClient", e, "%s - %s error - %s", name, from, msg);
    }

    protected boolean checkVersion(String from, int version) {
        if (MagicShellClient.getInstance().getServerVersion() < version) {
            logError(from, "service module version too low, require version:" + version, null);
            return false;
        }
        return true;
    }

    void onContextAttached(Context ctx) {
    }
}
