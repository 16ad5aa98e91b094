/*
 * Holds the four arguments a Callback4 is invoked with, in order p1 to p4.
 */
package ashy.earl.common.closure;

public final class Payload4<A, B, C, D> {
    public final A p1;
    public final B p2;
    public final C p3;
    public final D p4;

    Payload4(A p1, B p2, C p3, D p4) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.p4 = p4;
    }
}
