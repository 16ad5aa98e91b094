/*
 * Runs on the service side, watching the client's token binder and restarting PlayActivity when
 * that binder dies while keepRun is set. getBinder exposes the IPlayerService stub. The client's
 * setKeepRun relinks the death watch through updateWatch, and reportJvmCrash marks the next death
 * as a JVM crash before posting onJvmCrash. binderDied clears the watch, reports a native crash
 * unless a JVM crash was flagged, and hands off to checkCrashLoop, which restarts at once or
 * delays the restart by ten seconds when deaths come too fast.
 */
package com.dorsazo.litePlayer.app;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import ashy.earl.common.closure.Invocation;
import ashy.earl.common.closure.AsyncResult;
import ashy.earl.common.closure.ExtraStatePayload;
import ashy.earl.common.closure.AsyncRunner;
import ashy.earl.common.closure.ModuleQuery;
import ashy.earl.common.closure.ErrorEvent;
import ashy.earl.common.closure.Callback;
import ashy.earl.task.Scheduler;
import ashy.earl.task.ScheduledTask;
import ashy.earl.retry.Logger;

import com.dorsazo.litePlayer.IPlayerService;
import com.dorsazo.litePlayer.PlayActivity;

public abstract class KeepRunningServer implements IBinder.DeathRecipient {

    private static final String TAG = "app";

    /**
     * Posted from binderDied with the wall-clock time of the death; on the main loop it unwraps
     * the Long and calls onNativeCrash.
     */
    protected static final ErrorEvent<KeepRunningServer, Void, Long> nativeCrashHandler =
            new ErrorEvent<KeepRunningServer, Void, Long>(KeepRunningServer.class, "onNativeCrash") {
                @Override
                public Void invoke(KeepRunningServer obj, AsyncResult<Long> result) {
                    obj.onNativeCrash(unbox(result.value));
                    return null;
                }
            };

    protected static final Callback<KeepRunningServer, Void, Long, String> jvmCrashHandler =
            new Callback<KeepRunningServer, Void, Long, String>(KeepRunningServer.class, "onJvmCrash") {
                @Override
                public Void invoke(KeepRunningServer obj, ExtraStatePayload<Long, String> payload) {
                    obj.onJvmCrash(unbox(payload.first), payload.second);
                    return null;
                }
            };

    private static final ModuleQuery<KeepRunningServer, Void> restartHandler =
            new ModuleQuery<KeepRunningServer, Void>(KeepRunningServer.class, "restartPlayer") {
                @Override
                public Void invoke(KeepRunningServer obj, Invocation invocation) {
                    obj.restartPlayer();
                    return null;
                }
            };

    private Scheduler scheduler = ashy.earl.app.App.getMainLoop();

    private ScheduledTask pendingRestart;
    private boolean keepRun;
    private int crashCount;
    private long lastCrashTime;

    /**
     * Written by reportJvmCrash on a binder thread and read and cleared by binderDied, hence the
     * lock on this instance.
     */
    private boolean jvmCrashed;
    /**
     * The client token currently linked for death notices, or null when nothing is watched.
     */
    private IBinder watchBinder;

    private IPlayerService.Stub callback = new IPlayerService.Stub() {
        @Override
        public void setKeepRun(boolean run, IBinder token) {
            updateWatch(run, token);
        }

        @Override
        public void reportJvmCrash(long currentTimeMillis, String msg) {
            synchronized (KeepRunningServer.this) {
                jvmCrashed = true;
            }
            Logger.warn(TAG, "%s~ player jvmCrash:\n%s", "KeepRunningServer", msg);
            // Only onJvmCrash runs here; the restart waits for the binder death that follows.
            scheduler.post(AsyncRunner.bind(jvmCrashHandler, KeepRunningServer.this, currentTimeMillis, msg).toTask());
        }
    };

    public Binder getBinder() {
        return callback;
    }

    private synchronized void updateWatch(boolean run, IBinder token) {
        // Only a change of keepRun or token relinks; a repeated value keeps the current watch.
        if (keepRun == run && watchBinder == token) {
            return;
        }
        Logger.info(TAG, "%s~ keepRun, keepRun:%b, watchBinder:%s", "KeepRunningServer", run, token);
        keepRun = run;
        if (watchBinder != null) {
            watchBinder.unlinkToDeath(this, 0);
            watchBinder = null;
        }
        // A null token leaves keepRun set with no binder being watched; a failed link counts as a death.
        if (keepRun && token != null) {
            try {
                token.linkToDeath(this, 0);
                watchBinder = token;
            } catch (RemoteException e) {
                e.printStackTrace();
                binderDied();
            }
        }
    }

    @Override
    public void binderDied() {
        final boolean jvmCrash;
        // Reading and clearing the flag under one lock means one JVM crash report suppresses
        // exactly one native-crash callback.
        synchronized (this) {
            jvmCrash = jvmCrashed;
            jvmCrashed = false;
            if (watchBinder != null) {
                watchBinder.unlinkToDeath(this, 0);
                watchBinder = null;
            }
        }
        if (!jvmCrash) {
            Logger.warn(TAG, "%s~ player nativeCrash...", "KeepRunningServer");
            scheduler.post(AsyncRunner.bind(nativeCrashHandler, this, System.currentTimeMillis()).toTask());
        }
        checkCrashLoop();
    }

    /**
     * Example: deaths at 0s, 3s, 6s and 9s give counts 1, 2, 3 and 4. The fourth exceeds three, so
     * the count drops to zero and a restart is posted for ten seconds later. A gap over 10000 ms
     * starts the count again at 1. While that delayed restart is pending, further quick deaths
     * return without restarting.
     */
    private synchronized void checkCrashLoop() {
        // elapsedRealtime is monotonic, so wall-clock changes cannot shrink or stretch the
        // ten-second window.
        final long now = SystemClock.elapsedRealtime();
        if (now - lastCrashTime > 10000) {
            crashCount = 1;
        } else {
            crashCount++;
        }
        lastCrashTime = now;
        if (crashCount > 3) {
            // player crash too much for now, try after sleep
            if (pendingRestart != null) {
                return;
            }
            crashCount = 0;
            Logger.warn(TAG, "%s~ player crash too quickly, delay restart...", "KeepRunningServer");
            pendingRestart = AsyncRunner.bind(restartHandler, this).toTask();
            scheduler.postDelayed(pendingRestart, 10000);
        } else {
            restartPlayer();
        }
    }

    /**
     * Also run by the delayed task. Clearing pendingRestart lets checkCrashLoop schedule a later
     * delay, and cancel stops a pending restart when an immediate one runs first.
     */
    private synchronized void restartPlayer() {
        if (pendingRestart != null) {
            pendingRestart.cancel();
            pendingRestart = null;
        }
        Context context = ashy.earl.app.App.getContext();
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a non-activity
        // context.
        context.startActivity(new Intent(context, PlayActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    protected abstract void onNativeCrash(long  time);
    protected abstract void onJvmCrash(long time, String msg);
}
