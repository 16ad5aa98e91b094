package ashy.earl.common.closure;

/**
 * A closure of an owner that takes four arguments.
 */
public abstract class Callback4<O, R, A, B, C, D> extends Closure<O> {
    public Callback4(Class<O> ownerClass, String name) {
        super(ownerClass, name);
    }

    public abstract R invoke(O owner, Payload4<A, B, C, D> payload);
}
