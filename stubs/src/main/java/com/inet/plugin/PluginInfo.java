/* Stand-in for the host server's API, which can't be had here. */
package com.inet.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes a server plug-in; the host reads it at run time. */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PluginInfo {
    String id();

    String version();

    String dependencies() default "";

    String group() default "";

    String icon() default "";
}
