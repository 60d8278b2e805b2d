/*
 * Resolves the item.level.description placeholder to the upgrade-level description text of a
 * Crucible item. applyWithMetaKeywords finds the item through getCrucibleItem, then getDescription
 * works out the level and builds the text. getCrucibleItem prefers a "mythic-type" metadata id
 * over the context's item stack. getDescription reads the LEVEL stored on the stack, falling back
 * to the upgrade data's default level. It fetches that level's description lines, joins them with
 * newlines and substitutes <lvl>. Any exception on this path is printed and the result becomes
 * null.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.core.constants.MobKeys;
import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholder;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholderTypes.StringPlaceholder;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.upgrades.ItemUpgradeData;

import java.util.List;
import java.util.Optional;

import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@MythicPlaceholder(
        placeholder = "item.level.description"
)
public class ItemUpgradeLevelDescriptionPlaceholder extends GenericPlaceholder<String> implements StringPlaceholder {

    public ItemUpgradeLevelDescriptionPlaceholder(@NotNull GenericPlaceholder.GenericPlaceholderArguments arguments) {
        super(arguments);
    }

    @Override
    @Nullable
    public String applyWithMetaKeywords(PlaceholderContext placeholderContext) {
        try {
            final CrucibleItem crucibleItem = this.getCrucibleItem(placeholderContext);
            return this.getDescription(crucibleItem, placeholderContext);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lookup order: with no meta at all, the context's item stack alone decides. When meta exists,
     * a "mythic-type" metadata entry wins over the stack. Otherwise the stack is used, and a
     * missing stack gives null. The metadata value is cast to String, and a failed cast lands in
     * the catch in applyWithMetaKeywords.
     */
    private CrucibleItem getCrucibleItem(PlaceholderContext context) {
        final ItemStack item = context.getItemStack().orElse(null);
        // if there's no meta, just get the crucible item from the context's item stack
        if (context.meta() == null) {
            return MythicCrucible.inst().getItemManager().getItem(item).orElse(null);
        }

        final Optional<Object> metaItemId = context.meta().getMetadata("mythic-type");
        if (metaItemId.isPresent()) {
            return MythicCrucible.inst().getItemManager().getItem((String) metaItemId.get()).orElse(null);
        }
        if (item == null) {
            return null;
        }
        return MythicCrucible.inst().getItemManager().getItem(item).orElse(null);
    }

    private String getDescription(final CrucibleItem item, PlaceholderContext context) {
        try {
            // Items that are not Crucible items, or that have no upgrade data, give null, so
            // nothing is rendered for them.
            if (item == null) return null;
            if (item.getUpgradeData().isEmpty()) return null;

            // A context without an item stack, or a stack without the LEVEL key, reads as the
            // default level.
            int currentLevel = item.getUpgradeData().get().getDefaultLevel();
            if (context.getItemStack().isPresent()) {
                final PersistentDataContainer itemPDC = context.getItemStack().get().getItemMeta().getPersistentDataContainer();
                // The level on the stack overrides the default only when the LEVEL key exists.
                // Example: default level 1 and a stack holding LEVEL 3 gives 3; a stack without
                // the key stays at 1.
                currentLevel = itemPDC.getOrDefault(MobKeys.LEVEL, PersistentDataType.INTEGER, currentLevel);
            }


            List<String> description = item.getUpgradeData().get().getLevelDescription(currentLevel, context);

            String result = String.join("\n", description);
            // <lvl> is replaced after joining, so every line gets the level. Example: lines
            // ["Damage +<lvl>", "Tier"] at level 3 become "Damage +3\nTier".
            result = result.replace("<lvl>", String.valueOf(currentLevel));
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
