/*
 * Reads a dotted NBT path from the main-hand item of the entity that triggered the skill. It
 * returns the configured default when there is no trigger entity or its hand is empty.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.core.drops.EquipSlot;
import io.lumine.mythic.core.skills.placeholders.PlaceholderExecutor;
import io.lumine.mythic.core.skills.placeholders.PlaceholderMeta;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;

import org.bukkit.inventory.ItemStack;

@MythicPlaceholder(placeholder = "trigger.item.hand.nbt")
public class TriggerItemNBTHandPlaceholder extends EquippedItemNBTPlaceholder {
    public TriggerItemNBTHandPlaceholder(PlaceholderExecutor manager, MythicLineConfig config, String[] arg) {
        super(manager, config, arg);
    }

    /**
     * Differs from the caster hand variant only in taking the entity from getTrigger instead of
     * the caster.
     */
    @Override
    public String apply(PlaceholderMeta meta, String input) {
        final AbstractEntity abstractEntity = meta.getTrigger();
        final ItemStack item = getItem(meta, abstractEntity, EquipSlot.HAND);
        return getNBTString(meta, item, input);
    }
}
