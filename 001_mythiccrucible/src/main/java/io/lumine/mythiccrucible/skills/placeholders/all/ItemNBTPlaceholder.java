/*
 * Base class that reads a string from an item's NBT by following a dot-separated path of compound
 * keys, returning a default value when the item, path or final key is missing. The constructor
 * joins the placeholder arguments into the path and splits off an optional default after a '|'.
 * Lookups go through the plugin's volatile code handler to get the item's root compound tag.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.skills.placeholders.PlaceholderExecutor;
import io.lumine.mythic.core.skills.placeholders.PlaceholderMeta;
import io.lumine.mythic.core.utils.jnbt.CompoundTag;

import lombok.Getter;

import org.bukkit.inventory.ItemStack;

@Deprecated
@Getter
public abstract class ItemNBTPlaceholder {

    protected final PlaceholderExecutor manager;
    protected final PlaceholderString nbtString;
    protected final PlaceholderString defaultValue;

    /**
     * Example: args ["display", "Name|none"] join to "display.Name|none", giving path
     * "display.Name" and default "none". Only the first two pipe pieces are used, and the default
     * without a pipe is "UNDEFINED".
     */
    public ItemNBTPlaceholder(PlaceholderExecutor manager, MythicLineConfig config, String[] arg) {
        this.manager = manager;
        var input = String.join(".", arg);

        if (input.contains("|")) {
            var split = input.split("\\|", -1);
            input = split[0];
            defaultValue = PlaceholderString.of(split[1]);
        } else {
            defaultValue = PlaceholderString.of("UNDEFINED");
        }
        nbtString = PlaceholderString.of(input);
    }

    /**
     * The input argument is ignored and replaced by the configured path. Every segment except the
     * last must exist and is entered as a compound, and the last segment is read as a string. For
     * "display.Name", the walk enters display, then reads Name.
     */
    public String getNBTString(PlaceholderMeta meta, ItemStack item, String input) {
        if (item == null) return defaultValue.get();

        input = nbtString.get();
        CompoundTag compoundTag = ((MythicBukkit) manager.getPlugin()).getVolatileCodeHandler().getItemHandler().getNBTData(item);
        if (input == null || input.isEmpty()) {
            return defaultValue.get();
        }

        String[] parts = input.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!compoundTag.containsKey(parts[i])) {
                return defaultValue.get();
            }
            compoundTag = compoundTag.getCompound(parts[i]);
        }

        if (compoundTag.containsKey(parts[parts.length - 1])) {
            return compoundTag.getString(parts[parts.length - 1]);
        }

        return defaultValue.get();
    }
}
