package ashy.earl.common.closure;

/**
 * What a {@link ModuleQuery} is invoked with: it carries no arguments.
 */
public final class Invocation {
    static final Invocation INSTANCE = new Invocation();

    private Invocation() {
    }
}
