package ashy.earl.common.task;

/**
 * A named piece of work, started once: the subclass does it in {@link #run()}, on the thread that
 * starts it.
 */
public abstract class Job {
    public final String name;

    protected Job(String name) {
        this.name = name;
    }

    public void start() {
        run();
    }

    protected abstract void run();
}
