/*
 * Adds item lookup to the NBT path reader, so subclasses only choose an entity and an optional
 * slot and then pass the found item to getNBTString. With a slot it reads the entity's equipment.
 * Without one it falls back to items stored in the skill context.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.core.drops.EquipSlot;
import io.lumine.mythic.core.skills.placeholders.PlaceholderExecutor;
import io.lumine.mythic.core.skills.placeholders.PlaceholderMeta;
import io.lumine.mythic.core.skills.placeholders.types.MetaPlaceholder;

import java.util.Optional;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public abstract class EquippedItemNBTPlaceholder extends ItemNBTPlaceholder implements MetaPlaceholder {
    public EquippedItemNBTPlaceholder(PlaceholderExecutor manager, MythicLineConfig config, String[] arg) {
        super(manager, config, arg);
    }

    public ItemStack getItem(PlaceholderMeta meta, AbstractEntity abstractEntity) {
        return getItem(meta, abstractEntity, null);
    }

    /**
     * Returns null for a null entity or an empty slot, and getNBTString turns that into the
     * default value.
     */
    public ItemStack getItem(PlaceholderMeta meta, AbstractEntity abstractEntity, EquipSlot slot) {
        if (slot != null) {
            if (abstractEntity == null) {
                return null;
            }

            Optional<AbstractItemStack> maybeItem = slot.get(abstractEntity);
            if (maybeItem.isEmpty()) {
                return null;
            }

            return BukkitAdapter.adapt(maybeItem.get());
        } else {
            // The "item" metadata takes precedence over the "equip-item" variable. Each stored
            // value is cast to a Bukkit ItemStack, so a value of another type under either key
            // throws ClassCastException.
            Optional<Object> metadataItem = meta.getMetadata("item");
            if (metadataItem != null && metadataItem.isPresent()) {
                return (ItemStack) metadataItem.get();
            }

            if (meta instanceof SkillMetadata skillMetadata && skillMetadata.getVariables().has("equip-item")) {
                final Entity player = BukkitAdapter.adapt(skillMetadata.getCaster().getEntity());
                return (ItemStack) skillMetadata.getVariables().get("equip-item").get();
            }

            return null;
        }
    }
}
