/*
 * Resolves item.durability to the remaining durability of the context's item stack. The maximum
 * comes from the Crucible item's configured value, or from the vanilla material when the item is
 * not a Crucible item or its configured value is 0. The damage stored in the item meta is then
 * subtracted from it.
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
import org.bukkit.inventory.meta.Damageable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@MythicPlaceholder(placeholder = "item.durability")
public class ItemDurabilityPlaceholder extends GenericPlaceholder<Integer> implements IntegerPlaceholder {
    public ItemDurabilityPlaceholder(@NotNull GenericPlaceholderArguments arguments) {
        super(arguments);
    }

    @Override
    public @Nullable Integer applyWithMetaKeywords(PlaceholderContext placeholderContext) {
        return this.getItemDurability(placeholderContext.getItemStack().orElse(null));
    }

    private int getItemDurability(ItemStack item) {
        // A missing stack gives 0 rather than null.
        if (item == null) return 0;
        Optional<CrucibleItem> optionalMythicItem = MythicCrucible.inst().getItemManager().getItem(item);

        int maxDurability = optionalMythicItem.map(mythicItem -> mythicItem.getMythicItem().getMaxDurability().get())
                .orElseGet(() -> (int) item.getType().getMaxDurability());
        if (maxDurability == 0) maxDurability = item.getType().getMaxDurability(); // No configured durability, default to vanilla.
        int damage = 0;
        // Meta that is not Damageable counts as undamaged, so the full maximum is returned.
        if (item.getItemMeta() instanceof Damageable damageable) {
            damage = damageable.getDamage();
        }
        // Example: a maximum of 250 with damage 40 gives 210.
        return maxDurability - damage;
    }


}
