/*
 * Reads a dotted NBT path from the item carried in the skill's context rather than from an
 * equipment slot, because no slot is passed to getItem.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.core.skills.placeholders.PlaceholderExecutor;
import io.lumine.mythic.core.skills.placeholders.PlaceholderMeta;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;

import org.bukkit.inventory.ItemStack;

@MythicPlaceholder(placeholder = "caster.item.nbt")
public class CasterItemNBTPlaceholder extends EquippedItemNBTPlaceholder {
    public CasterItemNBTPlaceholder(PlaceholderExecutor manager, MythicLineConfig config, String[] arg) {
        super(manager, config, arg);
    }

    /**
     * The item comes from the "item" metadata or the "equip-item" skill variable. When neither
     * exists, the default value is returned.
     */
    @Override
    public String apply(PlaceholderMeta meta, String input) {
        final AbstractEntity abstractEntity = meta.getCaster().getEntity();
        final ItemStack item = getItem(meta, abstractEntity);
        return getNBTString(meta, item, input);
    }
}
