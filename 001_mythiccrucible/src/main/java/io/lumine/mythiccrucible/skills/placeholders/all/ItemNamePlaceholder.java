/*
 * Resolves the item a placeholder refers to and returns its custom display name, or the material's
 * enum name when there is no display name. The item comes from the context's stack first and,
 * failing that, from trigger metadata via ItemTriggerPlaceholder.getItemFromMeta. With neither
 * source, the result is null.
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
    placeholder = "item.name"
)
public class ItemNamePlaceholder extends GenericPlaceholder<String> implements StringPlaceholder {
    
    public ItemNamePlaceholder(@NotNull GenericPlaceholder.GenericPlaceholderArguments arguments) {
        super(arguments);
    }

    @Nullable
    @Override
    public String applyWithMetaKeywords(PlaceholderContext placeholderContext) {
        ItemStack item = this.resolveItem(placeholderContext);
        if (item == null) return null;

        ItemMeta itemMeta = item.getItemMeta();
        if (itemMeta != null && itemMeta.hasDisplayName()) {
            return itemMeta.getDisplayName();
        }
        // Without meta or a display name, the material constant is returned, so a diamond sword
        // gives DIAMOND_SWORD.
        return item.getType().name();
    }

    private ItemStack resolveItem(PlaceholderContext placeholderContext) {
        ItemStack item = placeholderContext.getItemStack().orElse(null);
        if (item != null) return item;
        return ItemTriggerPlaceholder.getItemFromMeta(placeholderContext.meta());
    }
}
