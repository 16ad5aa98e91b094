package ashy.earl.common.closure;

/**
 * A function of an owner class, written once as a static field and bound to an owner (and its
 * arguments) by {@link AsyncRunner#bind}. The name tells it apart in logs and dumps.
 */
public abstract class Closure<O> {
    public final Class<O> ownerClass;
    public final String name;

    protected Closure(Class<O> ownerClass, String name) {
        this.ownerClass = ownerClass;
        this.name = name;
    }

    public static int unbox(Integer v) {
        return v == null ? 0 : v;
    }

    public static long unbox(Long v) {
        return v == null ? 0L : v;
    }

    public static boolean unbox(Boolean v) {
        return v != null && v;
    }

    @Override
    public String toString() {
        return ownerClass.getSimpleName() + "." + name;
    }
}
