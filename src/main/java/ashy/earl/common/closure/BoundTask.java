package ashy.earl.common.closure;

import ashy.earl.common.base.Method0;
import ashy.earl.task.ScheduledTask;
import kotlin.Unit;

/**
 * A closure bound to its owner and arguments: posted to a loop, it runs there.
 */
public abstract class BoundTask<R> extends Method0<R, Throwable> {
    private final Closure<?> closure;

    BoundTask(Closure<?> closure) {
        this.closure = closure;
    }

    public ScheduledTask toTask() {
        return this;
    }

    public Runnable toRunnable() {
        return this::perform;
    }

    /**
     * Hands the result, or the error thrown, to callback on the loop that called this.
     */
    public <O> BoundTask<R> then(Callback<O, ?, R, Throwable> callback, O owner) {
        then((result, error) -> {
            callback.invoke(owner, new ExtraStatePayload<>(result, error));
            return Unit.INSTANCE;
        });
        return this;
    }

    @Override
    public String toString() {
        return "BoundTask[" + closure + "]";
    }
}
