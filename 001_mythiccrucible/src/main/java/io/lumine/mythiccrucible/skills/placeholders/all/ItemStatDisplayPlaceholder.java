/*
 * Renders one stat of an item as text, formatted by the stat type for its modifier. The stat name
 * comes from the wildcard segment and the optional modifier from the extra arguments, and both are
 * resolved once when the placeholder is built. Item-generation metadata, when present, decides the
 * result before any stack is looked at. Otherwise the stats map in the stack's persistent data is
 * read. Missing data mostly gives an empty string, and a context without a stack gives null.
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
		placeholder = "item.stat.display.*", usedPlaceholderArguments = 1
)
public class ItemStatDisplayPlaceholder extends GenericPlaceholder<String> implements StringPlaceholder {

    /**
     * Field initializers run after super(arguments) returns. An unknown stat name leaves this
     * null, and both lookups then return an empty string.
     */
    private final StatType statType = this.getResolver().segIndex(0)
            .segValueParser(stat -> MythicBukkit.inst().getStatManager().getStat(stat).orElse(null))
            .listSource(SegmentSource.WILDCARD_ARGS)
            .build().get().value();
    /**
     * Null when no modifier is given or StatModifierType.get rejects it; the first stored modifier
     * is then shown instead.
     */
    private final StatModifierType modifierType = this.getResolver().segIndex(0)
            .segValueParser(StatModifierType::get)
            .segValueChecker(string -> StatModifierType.get(string) != null)
            .listSource(SegmentSource.EXTRA_ARGS)
            .defaultValue(null)
            .build().get().value();

    public ItemStatDisplayPlaceholder(@NotNull GenericPlaceholderArguments arguments) {
        super(arguments);
    }

    @Nullable
    @Override
    public String applyWithMetaKeywords(PlaceholderContext placeholderContext) {
        // The metadata value must be an ItemGenerationMeta, or the cast below throws.
        Optional<Object> maybeItemGenerationData = placeholderContext.meta().getMetadata("item-generation-data");
        if (maybeItemGenerationData.isPresent()) {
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
            if (statValues == null) return "";
            if (modifierType == null) {
                // With no modifier, the first entry the map iterates is formatted with its own
                // modifier; an empty map gives the literal 0.
                for (Map.Entry<StatModifierType, Double> val : statValues.entrySet()) {
                    return this.statType.getFormattedValue(val.getKey(), val.getValue());
                }
                return "0";
            }
            // A requested modifier that is missing from the map is formatted from 0.0.
            return this.statType.getFormattedValue(modifierType, statValues.getOrDefault(modifierType, 0D));
        }
        return "";
    }

    private String getValueFromItem(ItemStack item) {
        if (!item.hasItemMeta()) return "";
        if (statType == null) return "";
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer data = meta.getPersistentDataContainer();
        // Stored as stat key to modifier name to value, so the lookups use the stat's key and the
        // modifier's string form.
        HashMap<String, HashMap<String, Double>> stats = data.get(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS);
        if (stats == null) return "";
        HashMap<String, Double> statValues = stats.get(this.statType.getKey());
        if (statValues == null) return "";
        if (modifierType == null) {
            for (Map.Entry<String, Double> val : statValues.entrySet()) {
                // Keys that StatModifierType.get cannot parse are skipped; if none parse, the
                // result is empty.
                StatModifierType operation = StatModifierType.get(val.getKey());
                if (operation == null) continue;
                return statType.getFormattedValue(operation, val.getValue());
            }
            return "";
        }

        return this.statType.getFormattedValue(modifierType, statValues.getOrDefault(modifierType.toString(), 0D));
    }
}
