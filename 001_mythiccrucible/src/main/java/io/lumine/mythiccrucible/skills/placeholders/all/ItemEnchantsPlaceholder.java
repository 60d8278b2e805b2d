/*
 * Resolves item.enchants to a comma-separated list of the enchantments on an item, written as
 * key:level. The item is the context's stack or, when there is none, the one carried by the
 * trigger meta. A missing item, air, missing meta or no enchantments all give an empty string,
 * never null.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholder;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholderTypes.StringPlaceholder;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;

import java.util.Map;
import java.util.StringJoiner;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@MythicPlaceholder(placeholder = "item.enchants")
public class ItemEnchantsPlaceholder extends GenericPlaceholder<String> implements StringPlaceholder {

    public ItemEnchantsPlaceholder(@NotNull GenericPlaceholderArguments arguments) {
        super(arguments);
    }

    @Override
    public @Nullable String applyWithMetaKeywords(PlaceholderContext placeholderContext) {
        var item = resolveItem(placeholderContext);
        if (item == null || item.getType().isAir()) return "";

        var itemMeta = item.getItemMeta();
        if (itemMeta == null) return "";

        return formatEnchantments(itemMeta.getEnchants());
    }

    /**
     * Each entry uses the enchantment key's path without its namespace, so sharpness 5 and
     * unbreaking 3 give "sharpness:5,unbreaking:3"; the order follows the map's iteration order.
     */
    private String formatEnchantments(Map<Enchantment, Integer> enchants) {
        if (enchants == null || enchants.isEmpty()) return "";

        var joiner = new StringJoiner(",");
        for (var entry : enchants.entrySet()) {
            joiner.add(entry.getKey().getKey().getKey() + ":" + entry.getValue());
        }
        return joiner.toString();
    }

    /**
     * Shared fallback also used by the lore placeholder: the stack in the context wins over the
     * trigger meta's item.
     */
    private ItemStack resolveItem(PlaceholderContext placeholderContext) {
        var item = placeholderContext.getItemStack().orElse(null);
        if (item != null) return item;

        return ItemTriggerPlaceholder.getItemFromMeta(placeholderContext.meta());
    }
}
