// Part of a small replacement for the reactive.base library, which no registry serves: only the
// members VerifyCodeManager calls.
package reactive.base.functions;

/** Takes the values an Observable emits. */
public abstract class Subscriber<T> {
    public abstract void onNext(T value);
}
