package ashy.earl.common.closure;

/**
 * A closure of an owner that takes one argument.
 */
public abstract class ErrorEvent<O, R, A> extends Closure<O> {
    public ErrorEvent(Class<O> ownerClass, String name) {
        super(ownerClass, name);
    }

    public abstract R invoke(O owner, AsyncResult<A> result);
}
