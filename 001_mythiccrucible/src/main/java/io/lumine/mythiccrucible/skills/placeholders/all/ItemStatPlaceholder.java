/*
 * Returns one stat of an item as a plain number string made with String.valueOf. The stat comes
 * from the wildcard segment and the optional modifier from the extra arguments, and both are
 * resolved once at construction. Item-generation metadata, when present, is used instead of the
 * context stack. Otherwise the stats map in the stack's persistent data is read. Missing data
 * yields "0", or "0.0" for an absent modifier, and only a context without a stack yields null.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.constants.MobKeys;
import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.segments.SegmentSource;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholder;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholderTypes.StringPlaceholder;
import io.lumine.mythic.core.skills.stats.StatModifierType;
import io.lumine.mythic.core.skills.stats.StatType;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;
import io.lumine.mythiccrucible.items.ItemGenerationMeta;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@MythicPlaceholder(
		placeholder = "item.stat.*", usedPlaceholderArguments = 1
)
public class ItemStatPlaceholder extends GenericPlaceholder<String> implements StringPlaceholder {

    /**
     * An unknown stat name leaves this null, and both lookups then return 0.
     */
    private final StatType statType = this.getResolver().segIndex(0)
            .segValueParser(stat -> MythicBukkit.inst().getStatManager().getStat(stat).orElse(null))
            .listSource(SegmentSource.WILDCARD_ARGS)
            .build().get().value();
    /**
     * Null when no modifier is given or it is not recognised; the first stored value is then
     * returned.
     */
    private final StatModifierType modifierType = this.getResolver().segIndex(0)
            .segValueParser(StatModifierType::get)
            .segValueChecker(string -> StatModifierType.get(string) != null)
            .listSource(SegmentSource.EXTRA_ARGS)
            .defaultValue(null)
            .build().get().value();

    public ItemStatPlaceholder(@NotNull GenericPlaceholder.GenericPlaceholderArguments arguments) {
        super(arguments);
    }

    @Nullable
    @Override
    public String applyWithMetaKeywords(PlaceholderContext placeholderContext) {
        Optional<Object> maybeItemGenerationData = placeholderContext.meta().getMetadata("item-generation-data");
        if (maybeItemGenerationData.isPresent()) {
            // The metadata value must be an ItemGenerationMeta, or the cast throws.
            ItemGenerationMeta itemGenerationData = (ItemGenerationMeta) maybeItemGenerationData.get();
            return this.getValueFromGenerationData(itemGenerationData);
        }

        ItemStack item = placeholderContext.getItemStack().orElse(null);
        if (item == null) return null;
        return this.getValueFromItem(item);
    }

    private String getValueFromGenerationData(ItemGenerationMeta itemGenerationData) {
        if (itemGenerationData.getItemStats() != null && statType != null) {
            Map<StatModifierType, Double> statValues = itemGenerationData.getItemStats().get(statType);
            if (statValues == null) return "0";
            if (modifierType == null) {
                // With no modifier, the first value the map iterates is returned, so a map holding
                // only 5.0 gives 5.0; an empty map gives 0.
                for (Double val : statValues.values()) {
                    return String.valueOf(val);
                }
                return "0";
            }
            // An absent modifier gives String.valueOf(0D), which is 0.0 rather than the literal 0
            // returned above.
            return String.valueOf(statValues.getOrDefault(modifierType, 0D));
        }
        return "0";
    }

    private String getValueFromItem(ItemStack item) {
        if (!item.hasItemMeta()) return "0";
        if (statType == null) return "0";
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer data = meta.getPersistentDataContainer();
        // Stored as stat key to modifier name to value; the modifier is matched by its toString
        // form.
        HashMap<String, HashMap<String, Double>> stats = data.get(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS);
        if (stats == null) return "0";
        HashMap<String, Double> statValues = stats.get(this.statType.getKey());
        if (statValues == null) return "0";
        if (modifierType == null) {
            for (Double val : statValues.values()) {
                return String.valueOf(val);
            }
            return "0";
        }

        return String.valueOf(statValues.getOrDefault(modifierType.toString(), 0D));
    }
}
