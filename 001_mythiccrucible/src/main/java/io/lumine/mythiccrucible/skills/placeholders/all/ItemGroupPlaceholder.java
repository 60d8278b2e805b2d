/*
 * Resolves item.group to the configured group of the Crucible item in the context's stack. A
 * missing stack gives null, while a stack that is not a Crucible item or has no group gives an
 * empty string.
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

@MythicPlaceholder(placeholder = "item.group")
public class ItemGroupPlaceholder extends GenericPlaceholder<String> implements StringPlaceholder {
    public ItemGroupPlaceholder(@NotNull GenericPlaceholderArguments arguments) {
        super(arguments);
    }

    @Override
    public @Nullable String applyWithMetaKeywords(PlaceholderContext placeholderContext) {
        return getItemGroup(placeholderContext.getItemStack().orElse(null));
    }

    private String getItemGroup(ItemStack item) {
        // Null for no stack differs on purpose from the empty string below, so callers can tell
        // "no item" from "item without a group".
        if (item == null) {
            return null;
        } else {
            Optional<CrucibleItem> mci = MythicCrucible.inst().getItemManager().getItem(item);
            if (mci.isEmpty()) {
                return "";
            } else {
                CrucibleItem ci = mci.get();
                MythicItem mi = ci.getMythicItem();
                return mi.getGroup() == null ? "" : mi.getGroup();
            }
        }
    }
}
