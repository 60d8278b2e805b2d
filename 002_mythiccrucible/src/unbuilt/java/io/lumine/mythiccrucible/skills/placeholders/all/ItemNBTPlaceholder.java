/*
 * Holds an NBT path and fallback text parsed from placeholder arguments, and resolves that path
 * against an item's NBT compound. Subclasses supply the item. getNBTString walks the dotted
 * segments through nested compounds and returns the leaf as a string. It returns the default when
 * the item, the path or any segment is missing.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.skills.placeholders.PlaceholderExecutor;
import io.lumine.mythic.core.skills.placeholders.PlaceholderMeta;
import io.lumine.mythic.core.utils.jnbt.CompoundTag;

import org.bukkit.inventory.ItemStack;

public abstract class ItemNBTPlaceholder {
    protected final PlaceholderExecutor manager;
    protected final PlaceholderString nbtString;
    protected final PlaceholderString defaultValue;

    public ItemNBTPlaceholder(PlaceholderExecutor manager, MythicLineConfig config, String[] arg) {
        this.manager = manager;


        // Arguments are joined with dots and split at "|", so {"display","Name|none"} gives path
        // "display.Name" and default "none". Text after a second "|" is dropped, and without any
        // "|" the default is "UNDEFINED".
        String input = String.join(".", arg);
        if (input.contains("|")) {
            final String[] split = input.split("\\|", -1);
            input = split[0];
            defaultValue = PlaceholderString.of(split[1]);
        } else {
            defaultValue = PlaceholderString.of("UNDEFINED");
        }

        this.nbtString = PlaceholderString.of(input);
    }

    public String getNBTString(PlaceholderMeta meta, ItemStack item, String input) {
        if (item == null) {
            return defaultValue.get();
        }

        // The configured path replaces the input argument, so the value callers pass never affects
        // the lookup.
        input = nbtString.get();
        CompoundTag compoundTag = ((MythicBukkit) (Object) manager.getPlugin()).getVolatileCodeHandler()
                .getItemHandler().getNBTData(item);


        if (input == null || input.isEmpty()) {
            return defaultValue.get();
        }

        final String[] parts = input.split("\\.");
        // Every segment except the last must be present and is entered as a nested compound, and
        // the last is read as a string.
        for (int i = 0; i < parts.length - 1; i++) {
            if (!compoundTag.containsKey(parts[i])) {
                return defaultValue.get();
            }

            compoundTag = compoundTag.getCompound(parts[i]);
        }

        if (compoundTag.containsKey(parts[parts.length - 1])) {
            return compoundTag.getString(parts[parts.length - 1]);
        } else {
            return defaultValue.get();
        }
    }

    public PlaceholderExecutor getManager() {
        return manager;
    }

    public PlaceholderString getNbtString() {
        return nbtString;
    }

    public PlaceholderString getDefaultValue() {
        return defaultValue;
    }
}
