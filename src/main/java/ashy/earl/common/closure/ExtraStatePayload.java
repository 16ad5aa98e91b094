/*
 * Holds the two arguments a Callback is invoked with, often result and error.
 */
package ashy.earl.common.closure;

public final class ExtraStatePayload<A, B> {
    public final A first;
    public final B second;

    ExtraStatePayload(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
