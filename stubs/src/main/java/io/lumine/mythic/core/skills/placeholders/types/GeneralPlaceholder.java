// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.placeholders.types;

/** A placeholder that needs no context, only its argument. */
public interface GeneralPlaceholder {
    String apply(String argument);
}
