/*
 * Keeps one process-wide binding to DeamonService and tells the remote IPlayerService whether the
 * player should keep running. init stores the application context and starts the bind. The
 * connection callback watches the returned binder for death, sends the current keepRun flag with a
 * private Binder token, and records the bound state. setKeepRun changes the flag for an activity
 * and forwards it when a server is connected. If the service process dies, binderDied posts work
 * to the main loop that marks the binding as failed and binds again.
 */
package com.dorsazo.litePlayer.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import ashy.earl.common.closure.Invocation;
import ashy.earl.common.closure.AsyncRunner;
import ashy.earl.common.closure.ModuleQuery;
import ashy.earl.task.Scheduler;
import ashy.earl.retry.Logger;

import com.dorsazo.litePlayer.IPlayerService;

public class KeepRunningClient implements IBinder.DeathRecipient {

    private static final String TAG = "app";

    /**
     * Runs on the dispatcher's loop after a death notice, so resetBinding changes bind state there
     * rather than on the binder thread that delivered binderDied.
     */
    private static final ModuleQuery<KeepRunningClient, Void> binderDiedHandler =
            new ModuleQuery<KeepRunningClient, Void>(KeepRunningClient.class, "binderDiedHandleInMainThread") {
                @Override
                public Void invoke(KeepRunningClient obj, Invocation invocation) {
                    obj.resetBinding();
                    return null;
                }
            };

    private static volatile KeepRunningClient instance;
    private Scheduler dispatcher = ashy.earl.app.App.getMainLoop();

    /**
     * Only BINDED and BIND_TO make bindServiceIfNeed return early; UNBIND and ERROR both allow a
     * new bind attempt.
     */
    private static final int BIND_STATE_UNBIND  = 1;
    private static final int BIND_STATE_BIND_TO = 2;
    private static final int BIND_STATE_BINDED  = 3;
    private static final int BIND_STATE_ERROR   = 4;

    private int bindState = BIND_STATE_UNBIND;
    private Context appContext;
    private boolean keepRun;
    private Activity activity;
    private IPlayerService server;
    /**
     * Sent with every setKeepRun call; the service links a death watch to this token, so its death
     * tells the service that this client process is gone.
     */
    private Binder token = new Binder();
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A new connection replaces any earlier server; unlinking first stops a stale death
            // watch from firing resetBinding for a binder no longer in use.
            if (server != null) {
                server.asBinder().unlinkToDeath(KeepRunningClient.this, 0);
            }
            IPlayerService s = IPlayerService.Stub.asInterface(service);
            try {
                s.asBinder().linkToDeath(KeepRunningClient.this, 0);
                // Pushes the flag stored before the connection arrived, so a setKeepRun made while
                // binding is not lost.
                s.setKeepRun(keepRun, token);
                server = s;
                setBindState(BIND_STATE_BINDED);
            } catch (RemoteException e) {
                e.printStackTrace();
                setBindState(BIND_STATE_ERROR);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (server != null) {
                server.asBinder().unlinkToDeath(KeepRunningClient.this, 0);
                server = null;
            }
        }
    };

    private KeepRunningClient() {
    }

    public static KeepRunningClient getInstance() {
        if (instance == null) {
            synchronized (KeepRunningClient.class) {
                if (instance == null) {
                    instance = new KeepRunningClient();
                }
            }
        }
        return instance;
    }

    @Override
    public void binderDied() {
        dispatcher.post(AsyncRunner.bind(binderDiedHandler, this).toTask());
    }

    private void resetBinding() {
        // Setting ERROR first is what lets bindServiceIfNeed bind again, since it returns early
        // while the state is BINDED or BIND_TO.
        setBindState(BIND_STATE_ERROR);
        bindServiceIfNeed();
    }

    private static String stateName(int stat) {
        switch (stat) {
            case BIND_STATE_UNBIND:
                return "unbind";
            case BIND_STATE_BIND_TO:
                return "binding";
            case BIND_STATE_BINDED:
                return "binded";
            case BIND_STATE_ERROR:
                return "bind-error";
        }
        return "unknow-" + stat;
    }

    public void init(Context context) {
        appContext = context.getApplicationContext();
        bindServiceIfNeed();
    }

    /**
     * Only the activity that turned keepRun on may turn it off. Example: A sets true, then B calls
     * setKeepRun(false, B); B differs from A, so the call is logged and ignored. A repeated value
     * only swaps in the new activity.
     */
    public void setKeepRun(boolean run, Activity cbActivity) {
        if (keepRun == run) {
            activity = cbActivity;
            return;
        }
        if (!run && cbActivity != activity) {
            Logger.error(TAG, "%s~ keepRun:%b ignored by bad caller: %s vs %s", "KeepRunningClient", false, cbActivity, activity);
            return;
        }
        Logger.info(TAG, "%s~ keepRun:%b", "KeepRunningClient", run);
        keepRun = run;
        if (!keepRun) {
            activity = null;
        } else {
            activity = cbActivity;
        }
        // With no server yet the flag is only stored, and onServiceConnected sends it later; a
        // RemoteException is printed and the local flag stays changed.
        if (server != null) {
            try {
                server.setKeepRun(run, token);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void setBindState(int stat) {
        if (bindState == stat) {
            return;
        }
        Logger.info(TAG, "%s~ bind state changed: %s -> %s", "KeepRunningClient", stateName(bindState), stateName(stat));
        bindState = stat;
    }

    private void bindServiceIfNeed() {
        if (bindState == BIND_STATE_BINDED ||
                bindState == BIND_STATE_BIND_TO) {
            // already bind to or in progress
            return;
        }
        if (appContext == null) {
            throw new IllegalAccessError("bindServiceIfNeed before init!");
        }
        Intent service = new Intent(appContext, DeamonService.class);
        if (!appContext.bindService(service, connection, Context.BIND_AUTO_CREATE)) {
            setBindState(BIND_STATE_ERROR);
        } else {
            setBindState(BIND_STATE_BIND_TO);
        }
    }
}
