/* Stand-in for the host server's API, which can't be had here. */
package javax.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Silences a static analysis warning, with the reason. */
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR })
public @interface SuppressFBWarnings {
    String[] value() default {};

    String justification() default "";
}
