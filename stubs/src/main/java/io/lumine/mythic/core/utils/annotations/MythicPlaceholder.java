// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a placeholder class the host finds by scanning. {@code placeholder} is its dotted name, where
 * {@code *} stands for one segment; {@code usedPlaceholderArguments} is how many trailing segments it
 * takes as extra arguments (-1: any number).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MythicPlaceholder {
    String placeholder();

    String[] aliases() default {};

    int usedPlaceholderArguments() default 0;

    String description() default "";
}
