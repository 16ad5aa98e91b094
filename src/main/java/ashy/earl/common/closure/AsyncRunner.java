/*
 * Each bind wraps a closure in a BoundTask whose run packs the bound arguments into the payload
 * that closure expects: Invocation for none, AsyncResult for one, ExtraStatePayload for two,
 * Payload4 for four. Nothing is invoked at bind time; owner and arguments are captured and used
 * when the task runs. The owner-only bind returns a Receiver instead, which packs its two
 * arguments as they arrive.
 */
package ashy.earl.common.closure;

/**
 * Binds closures to their owner and arguments.
 */
public final class AsyncRunner {
    /**
     * Only the static binds are used; no instance is made.
     */
    private AsyncRunner() {
    }

    public static <O, R> BoundTask<R> bind(ModuleQuery<O, R> query, O owner) {
        return new BoundTask<R>(query) {
            @Override
            public R run() {
                return query.invoke(owner, Invocation.INSTANCE);
            }
        };
    }

    public static <O, R, A> BoundTask<R> bind(ErrorEvent<O, R, A> event, O owner, A a) {
        return new BoundTask<R>(event) {
            @Override
            public R run() {
                return event.invoke(owner, new AsyncResult<>(a));
            }
        };
    }

    public static <O, R, A, B> BoundTask<R> bind(Callback<O, R, A, B> callback, O owner, A a, B b) {
        return new BoundTask<R>(callback) {
            @Override
            public R run() {
                return callback.invoke(owner, new ExtraStatePayload<>(a, b));
            }
        };
    }

    public static <O, R, A, B, C, D> BoundTask<R> bind(Callback4<O, R, A, B, C, D> callback, O owner, A a, B b,
                                                       C c, D d) {
        return new BoundTask<R>(callback) {
            @Override
            public R run() {
                return callback.invoke(owner, new Payload4<>(a, b, c, d));
            }
        };
    }

    /**
     * Binds callback to its owner only: its arguments come later, through the receiver.
     */
    public static <O, R, A, B> Receiver<O, R, A, B> bind(Callback<O, R, A, B> callback, O owner) {
        return new Receiver<>(callback, owner);
    }
}
