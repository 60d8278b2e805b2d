package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.drops.EquipSlot;
import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.types.EntityScopedPlaceholder;
import io.lumine.mythic.core.utils.jnbt.CompoundTag;

import java.util.Optional;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Base of placeholders reading an item's NBT for the scoped entity. Options: path (or p), a dotted
 * path into the item's NBT ("display.Name"); without it the whole NBT is given. default (or d),
 * the text for a missing item or path (default "UNDEFINED").
 */
public abstract class EntityItemNBTPlaceholder extends EntityScopedPlaceholder<String> {
    protected final String path;
    protected final String defaultValue;

    public EntityItemNBTPlaceholder(EntityScopedPlaceholder.EntityScopedPlaceholderArguments arguments) {
        super(arguments);
        MythicLineConfig config = arguments.config;
        String configuredPath = config == null ? null : config.getString(new String[]{"path", "p"});
        this.path = configuredPath == null ? "" : configuredPath.trim();
        String configuredDefault = config == null ? null : config.getString(new String[]{"default", "d"});
        this.defaultValue = configuredDefault == null ? "UNDEFINED" : configuredDefault;
    }

    /**
     * With a slot, the item in that slot of the entity. Without one, the item the placeholder is
     * evaluated for, else the entity's main-hand item. Null when there is none.
     */
    public @Nullable ItemStack getItem(PlaceholderContext context, @Nullable AbstractEntity entity, @Nullable EquipSlot slot) {
        if (slot == null) {
            Optional<ItemStack> contextItem = context.getItemStack();
            if (contextItem != null && contextItem.isPresent()) {
                return contextItem.get();
            }
            slot = EquipSlot.HAND;
        }
        if (entity == null) {
            return null;
        }
        Optional<AbstractItemStack> maybeItem = slot.get(entity);
        if (maybeItem == null || maybeItem.isEmpty()) {
            return null;
        }
        return BukkitAdapter.adapt(maybeItem.get());
    }

    /**
     * The string at the configured path (every part but the last names a nested compound), the
     * whole NBT without a path, or the default value.
     */
    public String getNBTString(@Nullable ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return defaultValue;
        }
        CompoundTag compound = MythicBukkit.inst().getVolatileCodeHandler().getItemHandler().getNBTData(item);
        if (compound == null) {
            return defaultValue;
        }
        if (path.isEmpty()) {
            return compound.toString();
        }
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!compound.containsKey(parts[i])) {
                return defaultValue;
            }
            compound = compound.getCompound(parts[i]);
        }
        String last = parts[parts.length - 1];
        return compound.containsKey(last) ? compound.getString(last) : defaultValue;
    }
}
