package ashy.earl.common.closure;

/**
 * A closure of an owner that takes no arguments.
 */
public abstract class ModuleQuery<O, R> extends Closure<O> {
    public ModuleQuery(Class<O> ownerClass, String name) {
        super(ownerClass, name);
    }

    public abstract R invoke(O owner, Invocation invocation);
}
