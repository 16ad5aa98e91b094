// Part of a small replacement for the reactive.base library, which no registry serves: only the
// members VerifyCodeManager calls.
package reactive.base.disposable;

/** A running subscription; unsubscribe stops what it still has to deliver. */
public interface Subscription {
    boolean isUnsubscribed();

    void unsubscribe();
}
