/*
 * Builds the upgrade description of a Crucible item for its current upgrade level, joining the
 * description lines and filling in <lvl>. The item definition is found first. The level is then
 * read from the context stack's persistent data, relative to the definition's default level. A
 * missing item, missing upgrade data or any exception gives null, and exceptions print their stack
 * trace.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.bukkit.utils.logging.Log;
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
    placeholder = "item.upgrade.description"
)
public class ItemUpgradeDescriptionPlaceholder extends GenericPlaceholder<String> implements StringPlaceholder {
    
    public ItemUpgradeDescriptionPlaceholder(@NotNull GenericPlaceholder.GenericPlaceholderArguments arguments) {
        super(arguments);
    }

    @Nullable
    @Override
    public String applyWithMetaKeywords(PlaceholderContext placeholderContext) {
        try {
            CrucibleItem crucibleItem = this.getCrucibleItem(placeholderContext);
            return this.getDescription(crucibleItem, placeholderContext);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Without meta, the stack is looked up directly. Otherwise a mythic-type metadata entry, cast
     * to String, names the item and wins over the stack. Only then is the stack used, giving null
     * when there is none.
     */
    private CrucibleItem getCrucibleItem(PlaceholderContext context) {
        ItemStack item = context.getItemStack().orElse(null);
        if (context.meta() == null)
            return MythicCrucible.inst().getItemManager().getItem(item).orElse(null);

        Optional<Object> metaItemId = context.meta().getMetadata("mythic-type");
        if (metaItemId.isPresent()) {
            return MythicCrucible.inst().getItemManager().getItem((String) metaItemId.get()).orElse(null);
        }

        if (item == null) return null;
        return MythicCrucible.inst().getItemManager().getItem(item).orElse(null);
    }

    private String getDescription(CrucibleItem item, PlaceholderContext context) {
        try {
            if (item == null) {
                Log.info("upgrade descr item is null");
                return null;
            }
            if (item.getUpgradeData().isEmpty()) {
                Log.info("upgrade descr upgradedata is null");
                return null;
            }

            int defaultLevel = ((ItemUpgradeData) item.getUpgradeData().get()).getDefaultLevel();
            int currentLevel = defaultLevel;

            // The level comes from the context stack even when the definition was chosen through
            // mythic-type metadata.
            if (context.getItemStack().isPresent()) {
                PersistentDataContainer itemPDC = context.getItemStack().get().getItemMeta().getPersistentDataContainer();
                // A stack without a stored level reads as the default, which gives
                // upgrade level 0.
                currentLevel = itemPDC.getOrDefault(MobKeys.LEVEL, PersistentDataType.INTEGER, defaultLevel);
            }

            // Levels are relative: with default level 1 and a stored level of 4, upgradeLevel is
            // 3, and every <lvl> in the joined text becomes 3.
            int upgradeLevel = currentLevel - defaultLevel;
            List<String> description = ((ItemUpgradeData) item.getUpgradeData().get()).getUpgradeDescription(upgradeLevel, context);
            // The lines are joined with line breaks before <lvl> is replaced, so the token is
            // replaced in every line at once.
            String result = String.join("\n", description);
            result = result.replace("<lvl>", String.valueOf(upgradeLevel));

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
