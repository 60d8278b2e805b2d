/*
 * Reads a lore entry from the configuration of the Crucible item definition that matches an item.
 * The item is either passed in directly or found through the placeholder metadata.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.core.skills.placeholders.PlaceholderExecutor;
import io.lumine.mythic.core.skills.placeholders.PlaceholderMeta;
import io.lumine.mythic.core.skills.placeholders.types.ItemPlaceholder;
import io.lumine.mythic.core.skills.placeholders.types.MetaPlaceholder;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.CrucibleItem;

import java.util.Optional;

import org.bukkit.inventory.ItemStack;

@MythicPlaceholder(placeholder = "item.lore")
public class ItemLorePlaceholder extends ItemTriggerPlaceholder implements ItemPlaceholder, MetaPlaceholder {
    public ItemLorePlaceholder(PlaceholderExecutor manager) {
        super(manager);
    }

    public String apply(AbstractItemStack itemStack, String input) {
        final ItemStack item = BukkitAdapter.adapt(itemStack);
        return getItemLore(item, input);
    }

    @Override
    public String apply(PlaceholderMeta placeholderMeta, String input) {
        final ItemStack item = getItem(placeholderMeta);
        return getItemLore(item, input);
    }

    /**
     * Returns null when there is no item or the item matches no Crucible definition, so plain
     * items yield no lore.
     */
    public String getItemLore(ItemStack item, String input) {
        if (item == null) {
            return null;
        }

        // The item manager does the matching from the stack itself.
        final Optional<CrucibleItem> maybeCrucibleItem = MythicCrucible.inst().getItemManager().getItem(item);
        if (maybeCrucibleItem.isEmpty()) {
            return null;
        }

        final CrucibleItem crucibleItem = maybeCrucibleItem.get();
        final MythicConfig config = crucibleItem.getConfig();

        // The input picks the key under Lore, so input "2" reads "Lore.2". A missing key yields
        // "[Undefined]" rather than null.
        return config.getString("Lore." + input, "[Undefined]");
    }
}
