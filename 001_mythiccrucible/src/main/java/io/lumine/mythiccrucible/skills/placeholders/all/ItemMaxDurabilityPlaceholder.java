/*
 * Resolves item.maxdurability for the context's item stack. It starts from the vanilla material's
 * maximum and replaces it with the Crucible item's configured maximum only when that value is
 * positive. A missing stack gives 0.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholder;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholderTypes.IntegerPlaceholder;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.CrucibleItem;

import java.util.Optional;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@MythicPlaceholder(placeholder = "item.maxdurability")
public class ItemMaxDurabilityPlaceholder extends GenericPlaceholder<Integer> implements IntegerPlaceholder {
    public ItemMaxDurabilityPlaceholder(@NotNull GenericPlaceholderArguments arguments) {
        super(arguments);
    }

    @Override
    public @Nullable Integer applyWithMetaKeywords(PlaceholderContext placeholderContext) {
        return getItemMaxDurability(placeholderContext.getItemStack().orElse(null));
    }

    private int getItemMaxDurability(ItemStack item) {
        if (item == null) {
            return 0;
        }
        int maxDurability = item.getType().getMaxDurability();
        Optional<CrucibleItem> optionalMythicItem = MythicCrucible.inst().getItemManager().getItem(item);
        if (optionalMythicItem.isPresent()) {
            int configDurability = (optionalMythicItem.get()).getMythicItem().getMaxDurability().get();
            // Example: vanilla 250 with a configured 500 gives 500, while a configured 0 keeps
            // 250.
            if (configDurability > 0) {
                maxDurability = configDurability;
            }
        }
        return maxDurability;
    }
}
