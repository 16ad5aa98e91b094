// Part of a small replacement for the reactive.base library, which no registry serves: only the
// members VerifyCodeManager calls.
package reactive.base.schedulers;

import ashy.earl.app.App;
import reactive.base.Scheduler;

/** The app's main and background loops as Schedulers. */
public final class Schedulers {
    private Schedulers() {}

    public static Scheduler main() {
        return on(App.getMainLoop());
    }

    public static Scheduler background() {
        return on(App.getBgLoop());
    }

    private static Scheduler on(ashy.earl.task.Scheduler loop) {
        return new Scheduler() {
            @Override
            public Worker createWorker() {
                return new Worker(loop);
            }
        };
    }
}
