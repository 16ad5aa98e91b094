package ashy.earl.common.closure;

import ashy.earl.api.ApiCallback;
import ashy.earl.task.Scheduler;

/**
 * A {@link Callback} bound to its owner that waits for its two arguments: each
 * {@link #onResult} runs the callback on the loop that bound it (on the calling thread where that
 * had no loop).
 */
public final class Receiver<O, R, A, B> implements ApiCallback<A, B> {
    private final Callback<O, R, A, B> callback;
    private final O owner;
    private final Scheduler loop = Scheduler.current();

    Receiver(Callback<O, R, A, B> callback, O owner) {
        this.callback = callback;
        this.owner = owner;
    }

    @Override
    public void onResult(A first, B second) {
        BoundTask<R> task = AsyncRunner.bind(callback, owner, first, second);
        if (loop == null) {
            task.run();
        } else {
            loop.postTask(task);
        }
    }
}
