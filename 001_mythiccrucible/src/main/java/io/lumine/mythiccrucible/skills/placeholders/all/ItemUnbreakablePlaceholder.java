/*
 * Reports whether the resolved item has the unbreakable flag, as the text true or false. The item
 * is taken from the context stack or, failing that, from trigger metadata. A missing item, air, or
 * absent meta all read as false, so the result is never null.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholder;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholderTypes.StringPlaceholder;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@MythicPlaceholder(
    placeholder = "item.unbreakable"
)
public class ItemUnbreakablePlaceholder extends GenericPlaceholder<String> implements StringPlaceholder {
    
    public ItemUnbreakablePlaceholder(@NotNull GenericPlaceholder.GenericPlaceholderArguments arguments) {
        super(arguments);
    }

    @Nullable
    @Override
    public String applyWithMetaKeywords(PlaceholderContext placeholderContext) {
        ItemStack item = this.resolveItem(placeholderContext);
        // Air is checked before getItemMeta, so air stacks never reach the meta call.
        if (item == null || item.getType().isAir()) return "false";

        ItemMeta itemMeta = item.getItemMeta();
        if (itemMeta == null) return "false";
        return Boolean.toString(itemMeta.isUnbreakable());
    }

    /**
     * Tries the context stack first, then ItemTriggerPlaceholder.getItemFromMeta.
     */
    private ItemStack resolveItem(PlaceholderContext placeholderContext) {
        ItemStack item = placeholderContext.getItemStack().orElse(null);
        if (item != null) return item;
        return ItemTriggerPlaceholder.getItemFromMeta(placeholderContext.meta());
    }
}
