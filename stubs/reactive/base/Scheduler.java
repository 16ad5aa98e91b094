// Part of a small replacement for the reactive.base library, which no registry serves: only the
// members VerifyCodeManager calls.
package reactive.base;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ashy.earl.task.ScheduledTask;
import reactive.base.disposable.Subscription;

/** Where an Observable's work runs: each Worker runs its tasks on one loop. */
public abstract class Scheduler {
    public abstract Worker createWorker();

    /** Runs its tasks on a loop of the app; unsubscribe cancels the ones still waiting. */
    public static class Worker implements Subscription {
        private final ashy.earl.task.Scheduler loop;
        private final List<ScheduledTask> pending = new ArrayList<>();
        private boolean unsubscribed;

        public Worker(ashy.earl.task.Scheduler loop) {
            this.loop = loop;
        }

        public void schedule(Runnable action) {
            schedule(action, 0, TimeUnit.MILLISECONDS);
        }

        public synchronized void schedule(Runnable action, long delay, TimeUnit unit) {
            if (unsubscribed) return;
            ScheduledTask task = new ScheduledTask() {
                @Override
                public Object run() {
                    synchronized (Worker.this) {
                        pending.remove(this);
                    }
                    action.run();
                    return null;
                }
            };
            pending.add(task);
            loop.postTaskDelayed(task, unit.toMillis(delay));
        }

        @Override
        public synchronized boolean isUnsubscribed() {
            return unsubscribed;
        }

        @Override
        public synchronized void unsubscribe() {
            unsubscribed = true;
            for (ScheduledTask task : pending) task.cancel();
            pending.clear();
        }
    }
}
