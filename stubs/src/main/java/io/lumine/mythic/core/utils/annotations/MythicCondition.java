// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a condition class the host finds by scanning and builds by name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MythicCondition {
    String name();

    String[] aliases() default {};

    String description() default "";

    String author() default "";
}
