/* Stand-in for the host server's API, which can't be had here. */
package javax.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** The value is never null. */
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE, ElementType.TYPE_USE })
public @interface Nonnull {
}
