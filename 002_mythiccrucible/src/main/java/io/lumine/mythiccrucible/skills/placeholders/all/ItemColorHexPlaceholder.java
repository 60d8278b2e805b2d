/*
 * Produces an item's colour as a hex string. The item is either passed in as a stack or found
 * through the placeholder metadata by the inherited lookup, and both routes end in getItemHex.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.utils.serialize.Chroma;
import io.lumine.mythic.core.skills.placeholders.PlaceholderExecutor;
import io.lumine.mythic.core.skills.placeholders.PlaceholderMeta;
import io.lumine.mythic.core.skills.placeholders.types.ItemPlaceholder;
import io.lumine.mythic.core.skills.placeholders.types.MetaPlaceholder;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;

@MythicPlaceholder(placeholder = "item.color.hex")
public class ItemColorHexPlaceholder extends ItemTriggerPlaceholder implements ItemPlaceholder, MetaPlaceholder {
    public ItemColorHexPlaceholder(PlaceholderExecutor manager) {
        super(manager);
    }

    public String apply(AbstractItemStack itemStack, String input) {
        final ItemStack item = BukkitAdapter.adapt(itemStack);
        return getItemHex(item);
    }

    @Override
    public String apply(PlaceholderMeta placeholderMeta, String input) {
        final ItemStack item = getItem(placeholderMeta);
        return getItemHex(item);
    }

    /**
     * Returns null when there is no item. Leather armour always supplies its colour, and potions
     * supply one only when hasColor is true. Any other item, or an uncoloured potion, yields
     * "#FFFFFF".
     */
    private String getItemHex(ItemStack item) {
        if (item == null) {
            return null;
        }

        final ItemMeta meta = item.getItemMeta();
        Chroma chroma = null;

        if (meta instanceof LeatherArmorMeta leatherArmorMeta) {
            chroma = Chroma.of(leatherArmorMeta.getColor());
        } else if (meta instanceof PotionMeta potionMeta) {
            // A potion without its own colour leaves chroma null, so the white default applies.
            if (potionMeta.hasColor()) {
                chroma = Chroma.of(potionMeta.getColor());
            }
        }

        return chroma == null ? "#FFFFFF" : chroma.toHexString();
    }
}
