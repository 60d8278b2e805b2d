// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.drops;

import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.api.drops.IItemDrop;
import io.lumine.mythic.core.items.MythicItem;

/** A drop of an item from the host's item registry. */
public class MythicItemDrop extends Drop implements IItemDrop {
    private final MythicItem item;

    public MythicItemDrop(String line, MythicItem item, double min, double max, double chance) {
        super(line, item.getInternalName(), min, max, chance);
        this.item = item;
    }

    @Override
    public AbstractItemStack getDrop(DropMetadataImpl meta, double amount) {
        return item.generateItemStack(meta, Math.max(1, (int) amount));
    }
}
