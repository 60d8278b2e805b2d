// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.placeholders.types;

import io.lumine.mythic.api.adapters.AbstractItemStack;

/** A placeholder resolved from an item stack. */
public interface ItemPlaceholder {
    String apply(AbstractItemStack item, String argument);
}
