// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.adapters.items.components;

import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.core.items.MythicItem;
import io.lumine.mythic.core.skills.placeholders.PlaceholderMeta;

/** A part of an item definition applied to each generated stack. */
public abstract class AbstractItemComponent {
    protected final MythicItem item;

    protected AbstractItemComponent(MythicItem item) {
        this.item = item;
    }

    public abstract void apply(MythicItem item, PlaceholderMeta meta, AbstractItemStack stack);
}
