package ashy.earl.magicshell.client;

import ashy.earl.app.App;
import ashy.earl.task.ScheduledTask;

/**
 * Runs work that calls the shell (blocking binder calls) off the caller's thread, on the
 * background loop, one piece after another.
 */
public final class ShellExecutor {
    private ShellExecutor() {
    }

    public static void execute(Runnable work) {
        App.getBgLoop().post(new ScheduledTask() {
            @Override
            public Object run() {
                work.run();
                return null;
            }
        });
    }
}
