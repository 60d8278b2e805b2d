package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.api.skills.placeholders.PlaceholderString;
import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.segments.SegmentSource;
import io.lumine.mythic.core.skills.placeholders.segments.types.ResolvedPlaceholderSegment;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholder;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholderTypes.StringPlaceholder;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;
import io.lumine.mythiccrucible.MythicCrucible;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The alias lets bare item.lore match with no wildcard segment; the key then resolves to the empty
 * default and the live lore is returned.
 */
@MythicPlaceholder(
        placeholder = "item.lore.*",
        aliases = "item.lore"
)
public class ItemLorePlaceholder extends GenericPlaceholder<String> implements StringPlaceholder {

    /**
     * Optional lore key from the first wildcard segment, evaluated per call.
     */
    private final ResolvedPlaceholderSegment<PlaceholderString> lore
            = getPlaceholderString(0, SegmentSource.WILDCARD_ARGS);

    public ItemLorePlaceholder(@NotNull GenericPlaceholderArguments arguments) {
        super(arguments);
    }

    /**
     * Resolves the item from the context stack or trigger meta. A blank key returns the item's
     * current lore lines joined with newlines. A non-blank key reads one entry under Lore in the
     * Crucible item's config, so item.lore.short reads "Lore.short". Non-Crucible items and
     * missing entries give null.
     */
    @Override
    public @Nullable String applyWithMetaKeywords(PlaceholderContext placeholderContext) {
        var item = resolveItem(placeholderContext);
        if (item == null) return null;

        var loreKey = this.lore.getOrDefault(placeholderContext, PlaceholderString::get, "");
        if (loreKey.isBlank()) {
            return getLiveLore(item);
        }
        var maybeCrucibleItem = MythicCrucible.inst().getItemManager().getItem(item);
        if (maybeCrucibleItem.isEmpty()) return null;

        var crucibleItem = maybeCrucibleItem.get();
        var config = crucibleItem.getConfig();
        return config.getString("Lore." + loreKey, null);
    }

    /**
     * Works on any item, Crucible or not; an item without lore gives an empty string rather than
     * null.
     */
    private String getLiveLore(ItemStack item) {
        var itemMeta = item.getItemMeta();
        if (itemMeta != null && itemMeta.hasLore() && itemMeta.getLore() != null) {
            return String.join("\n", itemMeta.getLore());
        }
        return "";
    }

    private ItemStack resolveItem(PlaceholderContext placeholderContext) {
        var item = placeholderContext.getItemStack().orElse(null);
        if (item != null) return item;

        return ItemTriggerPlaceholder.getItemFromMeta(placeholderContext.meta());
    }
}
