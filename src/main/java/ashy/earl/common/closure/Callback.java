package ashy.earl.common.closure;

/**
 * A closure of an owner that takes two arguments, often a result and its error.
 */
public abstract class Callback<O, R, A, B> extends Closure<O> {
    public Callback(Class<O> ownerClass, String name) {
        super(ownerClass, name);
    }

    public abstract R invoke(O owner, ExtraStatePayload<A, B> payload);
}
