/*
 * Loads the extra equipment slots from the host's config folder into a concurrent map keyed by
 * upper-cased type, and answers lookups by type in any case. Each reload rebuilds the map from
 * scratch. Every slot gets a player variable and its parsed conditions. A missing file or node
 * leaves no slots defined.
 */
package io.lumine.mythiccrucible.items.equippables;

import com.google.common.collect.Maps;

import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythic.core.skills.SkillCondition;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.ItemManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The extra equipment slots, read from config-items.yml (in the host's config folder):
 * <pre>
 * Configuration:
 *   CustomEquippables:
 *     RING:
 *       Variable: equippable_ring   # the player variable holding the worn item (this default)
 *       Conditions:                 # conditions on the wearer, with the item as "item"
 *       - ...
 * </pre>
 * Types are upper-cased; items name them with "EquipSlot: RING".
 */
public class CustomEquippablesManager extends ReloadableModule<MythicCrucible> {
    public static final String FILE = "config-items.yml";
    public static final String NODE = "Configuration.CustomEquippables";

    /**
     * Keys are always upper-cased with Locale.ROOT, which getCustomEquippable relies on when it
     * upper-cases the requested type.
     */
    private final Map<String, CustomEquippable> equippables = Maps.newConcurrentMap();

    public CustomEquippablesManager(ItemManager itemManager, MythicCrucible plugin) {
        super(plugin, false);
        this.load(plugin);
    }

    @Override
    public void load(MythicCrucible plugin) {
        // Cleared before the file checks, so a deleted file or node also removes the slots from an
        // earlier load.
        equippables.clear();
        File folder = MythicBukkit.inst().getConfiguration().getConfigFolder();
        File file = new File(folder, FILE);
        if (!file.exists()) {
            return;
        }
        ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection(NODE);
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            // Locale.ROOT keeps case conversion independent of the server locale; keys differing
            // only in case, such as "ring" and "RING", map to one slot, and the later one in
            // getKeys order replaces the earlier.
            String type = key.toUpperCase(Locale.ROOT);
            ConfigurationSection node = section.getConfigurationSection(key);
            // A key whose value is not a section, such as "RING: true", still defines a slot, with
            // the default variable and no conditions.
            String variable = node == null ? null : node.getString("Variable", null);
            if (variable == null || variable.isBlank()) {
                variable = "equippable_" + type.toLowerCase(Locale.ROOT);
            }
            List<String> conditionLines = node == null ? List.of() : node.getStringList("Conditions");
            Collection<SkillCondition> conditions = new ArrayList<>();
            // Parsing is skipped for an empty list, and a null parse result leaves the slot with
            // no conditions.
            if (!conditionLines.isEmpty()) {
                var parsed = MythicBukkit.inst().getSkillManager().getConditions(conditionLines);
                if (parsed != null) {
                    conditions.addAll(parsed);
                }
            }
            equippables.put(type, new CustomEquippable(type, variable, conditions));
        }
    }

    @Override
    public void unload() {
        equippables.clear();
    }

    /** The slot of that type (any case), or null. */
    public CustomEquippable getCustomEquippable(String type) {
        return type == null ? null : equippables.get(type.toUpperCase(Locale.ROOT));
    }

    public Collection<String> getCustomEquippableTypes() {
        // Returns a copy, so callers cannot change the map and a later reload does not alter the
        // list they hold.
        return new ArrayList<>(equippables.keySet());
    }
}
