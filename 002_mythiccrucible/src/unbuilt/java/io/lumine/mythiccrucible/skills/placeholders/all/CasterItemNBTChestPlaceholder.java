/*
 * Reads a dotted NBT path from the item in the caster's chest slot. It returns the configured
 * default when the caster has no entity or the slot is empty.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.core.drops.EquipSlot;
import io.lumine.mythic.core.skills.placeholders.PlaceholderExecutor;
import io.lumine.mythic.core.skills.placeholders.PlaceholderMeta;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;

import org.bukkit.inventory.ItemStack;

@MythicPlaceholder(placeholder = "caster.item.chest.nbt")
public class CasterItemNBTChestPlaceholder extends EquippedItemNBTPlaceholder {
    public CasterItemNBTChestPlaceholder(PlaceholderExecutor manager, MythicLineConfig config, String[] arg) {
        super(manager, config, arg);
    }

    /**
     * The slot lookup and path walking are inherited, and the path comes from the constructor
     * arguments rather than from input.
     */
    @Override
    public String apply(PlaceholderMeta meta, String input) {
        final AbstractEntity abstractEntity = meta.getCaster().getEntity();
        final ItemStack item = getItem(meta, abstractEntity, EquipSlot.CHEST);
        return getNBTString(meta, item, input);
    }
}
