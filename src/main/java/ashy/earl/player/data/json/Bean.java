package ashy.earl.player.data.json;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A set of values handed to another app in an Intent extra; each value it carries is a field
 * marked {@link Field}.
 */
public abstract class Bean implements Serializable {
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Field {
    }
}
