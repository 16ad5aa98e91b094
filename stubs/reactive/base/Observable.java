// Part of a small replacement for the reactive.base library, which no registry serves: only the
// members VerifyCodeManager calls.
package reactive.base;

import java.util.concurrent.TimeUnit;

import reactive.base.disposable.Subscription;
import reactive.base.functions.Subscriber;
import reactive.base.schedulers.Schedulers;

/** A source of values, started anew for each subscriber. */
public final class Observable<T> {
    private interface Source<T> {
        Subscription subscribe(Subscriber<T> subscriber);
    }

    private final Source<T> source;

    private Observable(Source<T> source) {
        this.source = source;
    }

    /** 0, 1, 2... on the scheduler: the first after initialDelay, then one each period. */
    public static Observable<Long> interval(long initialDelay, long period, TimeUnit unit, Scheduler scheduler) {
        return intervalRange(0, Long.MAX_VALUE, initialDelay, period, unit, scheduler);
    }

    /** start, start + 1, ... count values in all, on the background loop, timed as interval. */
    public static Observable<Long> intervalRange(long start, long count, long initialDelay, long period, TimeUnit unit) {
        return intervalRange(start, count, initialDelay, period, unit, Schedulers.background());
    }

    private static Observable<Long> intervalRange(long start, long count, long initialDelay, long period,
                                                  TimeUnit unit, Scheduler scheduler) {
        return new Observable<>(subscriber -> {
            Scheduler.Worker worker = scheduler.createWorker();
            worker.schedule(new Runnable() {
                private long emitted;

                @Override
                public void run() {
                    long value = start + emitted++;
                    if (emitted < count) worker.schedule(this, period, unit);
                    subscriber.onNext(value);
                }
            }, initialDelay, unit);
            return worker;
        });
    }

    /** The same values, handed to the subscriber on the scheduler. */
    public Observable<T> observeOn(Scheduler scheduler) {
        return new Observable<>(subscriber -> {
            Scheduler.Worker worker = scheduler.createWorker();
            Subscription upstream = subscribe(new Subscriber<T>() {
                @Override
                public void onNext(T value) {
                    worker.schedule(() -> subscriber.onNext(value));
                }
            });
            return new Subscription() {
                @Override
                public boolean isUnsubscribed() {
                    return worker.isUnsubscribed();
                }

                @Override
                public void unsubscribe() {
                    upstream.unsubscribe();
                    worker.unsubscribe();
                }
            };
        });
    }

    public Subscription subscribe(Subscriber<T> subscriber) {
        return source.subscribe(subscriber);
    }
}
