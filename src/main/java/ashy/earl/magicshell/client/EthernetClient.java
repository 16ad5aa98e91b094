/*
 * Client for the shell's "ethernet" module, offering synchronous calls for the Ethernet
 * configuration and state plus a push channel that relays server events to local EthernetListener
 * objects. The constructor skips the base registration and registers only on Lollipop or later, so
 * on older releases it is never handed to MagicShellClient. When a shell arrives, onShellReady
 * subscribes stateListener if any listeners exist. Each binder callback posts a bound ErrorEvent
 * to the main-looper Scheduler, which calls one dispatch method that passes the value to every
 * listener.
 */
package ashy.earl.magicshell.client;

import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import ashy.earl.common.closure.AsyncResult;
import ashy.earl.common.closure.AsyncRunner;
import ashy.earl.common.closure.ErrorEvent;
import ashy.earl.task.Scheduler;
import ashy.earl.magicshell.ShellBinder;
import ashy.earl.magicshell.module.IEthernetManagerModule;
import ashy.earl.magicshell.module.IEthernetServiceListener;
import ashy.earl.magicshell.data.ethernet.EthernetConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 以太网客户端
 */
public class EthernetClient extends ServiceClient {
    private static volatile EthernetClient instance;

    /**
     * Static event templates: each is bound to this client and one boxed value per event, and when
     * invoked it unboxes the value and forwards it to a single dispatch method.
     */
    private static final ErrorEvent<EthernetClient, Void, Boolean> availabilityCallback
            = new ErrorEvent<EthernetClient, Void, Boolean>(
            EthernetClient.class, "onAvailabilityChanged") {
        @Override
        public Void invoke(EthernetClient client, AsyncResult<Boolean> result) {
            client.dispatchAvailability(this.unbox(result.value));
            return null;
        }
    };

    private static final ErrorEvent<EthernetClient, Void, Boolean> linkStateCallback
            = new ErrorEvent<EthernetClient, Void, Boolean>(
            EthernetClient.class, "onLinkStateChanged") {
        @Override
        public Void invoke(EthernetClient client, AsyncResult<Boolean> result) {
            client.dispatchLinkState(this.unbox(result.value));
            return null;
        }
    };

    private static final ErrorEvent<EthernetClient, Void, Boolean> enableCallback
            = new ErrorEvent<EthernetClient, Void, Boolean>(
            EthernetClient.class, "onEnableChanged") {
        @Override
        public Void invoke(EthernetClient client, AsyncResult<Boolean> result) {
            client.dispatchEnableChanged(this.unbox(result.value));
            return null;
        }
    };

    private static final ErrorEvent<EthernetClient, Void, Integer> connectStateCallback
            = new ErrorEvent<EthernetClient, Void, Integer>(
            EthernetClient.class, "onConnectStateChanged") {
        @Override
        public Void invoke(EthernetClient client, AsyncResult<Integer> result) {
            client.dispatchConnectState(this.unbox(result.value));
            return null;
        }
    };

    private EthernetClient() {
        // Passing false turns off the base registration so it can be done below only after the SDK
        // check.
        super("ethernet", false); // 关闭注册开关
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MagicShellClient.getInstance().register(this);
        }
    }

    public static EthernetClient getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (EthernetClient.class) {
            if (instance == null) {
                instance = new EthernetClient();
            }
            return instance;
        }
    }

    @Override
    protected IInterface asInterface(IBinder service) {
        return toService(service);
    }

    protected IEthernetManagerModule toService(IBinder service) {
        return IEthernetManagerModule.Stub.asInterface(service);
    }

    @Override
    protected void onShellReady(ShellBinder shell) {
        // A null shell means the connection is gone, so the subscription is marked lost; with no
        // listeners the subscribe step is skipped and linkReady keeps its previous value.
        if (shell == null) {
            linkReady = false;
        } else if (listeners.size() > 0) {
            try {
                // Servers below version 17 get 0 instead of 2 as the second addListener argument,
                // with a warning that link-state changes need a newer server.
                if (MagicShellClient.getInstance().getServerVersion() >= 17) {
                    ((IEthernetManagerModule) service).addListener(stateListener, 2);
                } else {
                    Log.w("ShellClient", "Please update magic shell server for ethernet link state change listener!");
                    ((IEthernetManagerModule) service).addListener(stateListener, 0);
                }
                // linkReady becomes true only after addListener returns, so a remote failure
                // leaves it false.
                linkReady = true;
            } catch (RemoteException e) {
                linkReady = false;
            }
        }
    }

    /**
     * 获取以太网配置
     *
     * @return 配置
     */
    public EthernetConfig getConfiguration() {
        IEthernetManagerModule service = (IEthernetManagerModule) this.service;
        if (service == null) {
            logError("getConfiguration", "service not available!", null);
            return null;
        }
        try {
            // A null pointer or remote failure yields an empty default EthernetConfig; null comes
            // back only when the service is unbound.
            return service.getConfig();
        } catch (NullPointerException e) {
            return new EthernetConfig();
        } catch (RemoteException e) {
            return new EthernetConfig();
        }
    }

    /**
     * 设置以太网配置
     *
     * @param config 配置
     */
    public boolean setConfiguration(EthernetConfig config) {
        IEthernetManagerModule service = (IEthernetManagerModule) this.service;
        if (service == null) {
            logError("getConfiguration", "service not available!", null);
            return false;
        }
        try {
            // True means only that setConfig returned without throwing.
            service.setConfig(config);
            return true;
        } catch (NullPointerException e) {
            return false;
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * 判断以太网启用状态
     *
     * @return 是否启用
     */
    public boolean getEthernetEnabledState() {
        IEthernetManagerModule service = (IEthernetManagerModule) this.service;
        if (service == null) {
            logError("getEthernetEnabledState", "service not available!", null);
            return false;
        }
        try {
            return service.isConnected();
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * 获取以太网连接状态
     *
     * @return 连接状态
     */
    public int getEthernetConnectState() {
        IEthernetManagerModule service = (IEthernetManagerModule) this.service;
        if (service == null) {
            logError("getEthernetConnectState", "service not available!", null);
            // 0 is returned both when unbound and on remote failure, so callers cannot tell those
            // cases from a real 0 result.
            return 0;
        }
        try {
            return service.getSpeed();
        } catch (RemoteException e) {
            return 0;
        }
    }

    @Override
    public boolean isBound() {
        // Overrides the base check: instead of testing for a shell, it asks the module remotely,
        // so an unbound or failing service reports false.
        IEthernetManagerModule service = (IEthernetManagerModule) this.service;
        if (service == null) {
            logError("isAvailable", "service not available!", null);
            return false;
        }
        try {
            return service.isEnabled();
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Whether stateListener is currently registered with the server; written only in onShellReady.
     */
    private boolean linkReady;

    /**
     * Binder callbacks arrive on binder threads and are re-posted to this main-looper scheduler,
     * so listeners always run on the main thread.
     */
    private final Scheduler mainHandler = Scheduler.create(Looper.getMainLooper());

    /**
     * Iterated by the dispatch methods on the main thread; its size also decides whether
     * onShellReady subscribes at all.
     */
    private List<EthernetListener> listeners = new ArrayList<>();

    public interface EthernetListener {
        void onAvailabilityChanged(boolean available);

        void onLinkStateChanged(boolean connected);

        void onEnableChanged(boolean available);

        void onConnectStateChanged(int state);
    }

    /**
     * Stub passed to addListener; each method only posts a task and returns, so no listener code
     * runs on the binder thread.
     */
    private IEthernetServiceListener stateListener = new IEthernetServiceListener.Stub() {

        @Override
        public void onEthernetStateChanged(boolean inserted) {
            mainHandler.post(AsyncRunner.bind(EthernetClient.availabilityCallback, EthernetClient.this,
                    inserted));
        }

        @Override
        public void onLinkStateChanged(boolean connected) {
            mainHandler.post(AsyncRunner.bind(EthernetClient.enableCallback, EthernetClient.this,
                    connected));
        }

        @Override
        public void onCableChanged(boolean available) {
            mainHandler.post(AsyncRunner.bind(EthernetClient.linkStateCallback, EthernetClient.this,
                    available));
        }

        @Override
        public void onErrorChanged(int state) {
            mainHandler.post(AsyncRunner.bind(EthernetClient.connectStateCallback, EthernetClient.this,
                    state));
        }
    };

    /**
     * Reached on the main thread through availabilityCallback; the empty check just skips creating
     * an iterator.
     */
    private void dispatchAvailability(boolean availability) {
        if (listeners.isEmpty()) return;
        for (EthernetListener l : listeners) {
            l.onAvailabilityChanged(availability);
        }
    }

    private void dispatchLinkState(boolean connected) {
        if (listeners.isEmpty()) return;
        for (EthernetListener l : listeners) {
            l.onLinkStateChanged(connected);
        }
    }

    private void dispatchEnableChanged(boolean connected) {
        if (listeners.isEmpty()) return;
        for (EthernetListener l : listeners) {
            l.onEnableChanged(connected);
        }
    }

    private void dispatchConnectState(int state) {
        if (listeners.isEmpty()) return;
        for (EthernetListener l : listeners) {
            l.onConnectStateChanged(state);
        }
    }
}
