/*
 * Names the item in the context stack: the internal name of the Crucible item it maps to, or the
 * material's enum name when the item manager does not recognise it. Unlike the name placeholder,
 * it does not fall back to trigger metadata, so a context without a stack gives null.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.core.items.MythicItem;
import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholder;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholderTypes.StringPlaceholder;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.CrucibleItem;

import java.util.Optional;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@MythicPlaceholder(
    placeholder = "item.type"
)
public class ItemTypePlaceholder extends GenericPlaceholder<String> implements StringPlaceholder {
    
    public ItemTypePlaceholder(@NotNull GenericPlaceholder.GenericPlaceholderArguments arguments) {
        super(arguments);
    }

    @Nullable
    @Override
    public String applyWithMetaKeywords(PlaceholderContext placeholderContext) {
        ItemStack item = placeholderContext.getItemStack().orElse(null);
        if (item == null) return null;

        // Only stacks the Crucible item manager maps back to a definition get an internal name.
        Optional<CrucibleItem> mci = MythicCrucible.inst().getItemManager().getItem(item);
        if (mci.isEmpty()) {
            return item.getType().name();
        }
        CrucibleItem ci = mci.get();
        MythicItem mi = ci.getMythicItem();
        return mi.getInternalName();
    }
}
