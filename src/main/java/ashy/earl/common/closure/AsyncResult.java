/*
 * Carries the one argument an ErrorEvent is invoked with.
 */
package ashy.earl.common.closure;

public final class AsyncResult<A> {
    public final A value;

    AsyncResult(A value) {
        this.value = value;
    }
}
