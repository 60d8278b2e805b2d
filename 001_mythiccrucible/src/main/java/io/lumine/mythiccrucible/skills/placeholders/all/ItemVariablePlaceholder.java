/*
 * Reads one named variable from a JSON map stored in an item's persistent data under
 * ItemDataKeys.VARIABLES. The variable name is fixed by the first constructor argument. Both apply
 * overloads turn their input into a Bukkit ItemStack and share getValueFromItem. One takes an item
 * directly; the other finds the item through the placeholder meta with the inherited getItem.
 * Every failure path, including unparsable JSON, returns an empty string rather than null.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import com.google.gson.Gson;

import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.utils.logging.Log;
import io.lumine.mythic.core.skills.placeholders.PlaceholderExecutor;
import io.lumine.mythic.core.skills.placeholders.PlaceholderMeta;
import io.lumine.mythic.core.skills.placeholders.types.ItemPlaceholder;
import io.lumine.mythic.core.skills.placeholders.types.MetaPlaceholder;
import io.lumine.mythiccrucible.items.ItemDataKeys;

import java.util.Map;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Placeholder to access item variables from triggered items
 */
@Deprecated
public class ItemVariablePlaceholder extends ItemTriggerPlaceholder implements ItemPlaceholder, MetaPlaceholder {
    /**
     * Null when the placeholder was built with no arguments, which makes every lookup return "".
     */
    private final String variableKey;

    public ItemVariablePlaceholder(PlaceholderExecutor manager, MythicLineConfig config, String[] args) {
        super(manager);
        this.variableKey = args.length > 0 ? args[0] : null;
    }

    /**
     * argument is ignored; the variable name comes only from the constructor.
     */
    public String apply(AbstractItemStack item, String argument) {
        ItemStack bukkitItem = BukkitAdapter.adapt(item);
        return getValueFromItem(bukkitItem);
    }

    @Override
    public String apply(PlaceholderMeta meta, String end) {
        ItemStack item = this.getItem(meta);
        return getValueFromItem(item);
    }

    /**
     * Get value from item
     *
     * @param item Item to get value from
     * @return Item value
     */
    private String getValueFromItem(ItemStack item) {
        // A missing item, an item without meta, or no variable name all read as an empty value.
        if (item == null || !item.hasItemMeta() || variableKey == null || variableKey.isEmpty()) {
            return "";
        }
        
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
        
        // Get variables from PDC
        if (dataContainer.has(ItemDataKeys.VARIABLES, PersistentDataType.STRING)) {
            String jsonVariables = dataContainer.get(ItemDataKeys.VARIABLES, PersistentDataType.STRING);
            try {
                // Example: a stored JSON of {"charge":"5"} with variableKey charge gives "5", and
                // a name absent from the map gives "".
                Map<String, String> variables = new Gson().fromJson(jsonVariables, Map.class);
                return variables.getOrDefault(variableKey, "");
            } catch (Exception e) {
                // A parse failure is logged and then treated the same as a missing variable.
                Log.error("Failed to parse item variables JSON: " + e.getMessage());
                return "";
            }
        }
        
        return "";
    }
}
