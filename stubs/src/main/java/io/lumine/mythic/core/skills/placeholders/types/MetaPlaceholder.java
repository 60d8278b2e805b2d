// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.placeholders.types;

import io.lumine.mythic.core.skills.placeholders.PlaceholderMeta;

/** A placeholder resolved from the skill/drop metadata. */
public interface MetaPlaceholder {
    String apply(PlaceholderMeta meta, String argument);
}
