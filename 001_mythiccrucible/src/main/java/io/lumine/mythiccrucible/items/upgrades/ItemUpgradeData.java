/*
 * Reads an item's upgrade settings from its config: the default and maximum level, lore lines
 * keyed by level, and stat equations that are either general or tied to a particular item data
 * value. The item's level is stored as an integer in its persistent data container. wrapItemStack
 * seeds that level and upgradeItem raises it, up to maxLevel. modifyStats rewrites a stat map in
 * place, applying the item-data equations before the general ones, so the general equations see
 * values the first pass has already changed. The description getters return the lore for the
 * highest configured level at or below the requested one.
 */
package io.lumine.mythiccrucible.items.upgrades;

import com.google.common.collect.Maps;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;
import io.lumine.mythic.core.constants.MobKeys;
import io.lumine.mythic.core.items.MythicItem;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.stats.StatModifierType;
import io.lumine.mythic.core.skills.stats.StatType;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.config.Configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import lombok.Getter;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

@Getter
public class ItemUpgradeData {
    private final int maxLevel;
    private final int defaultLevel;
    private final boolean setEquipLevel;
    /**
     * Kept sorted by level so floorEntry can find the nearest configured level at or below a
     * requested one; upgradeDescription below works the same way.
     */
    private final TreeMap<Integer, List<PlaceholderString>> perLevelDescription = new TreeMap<>();
    private final PlaceholderString defaultLevelDescription;
    private final TreeMap<Integer, List<PlaceholderString>> upgradeDescription = new TreeMap<>();
    private final PlaceholderString defaultUpgradeDescription;
    /**
     * Maps a stat key to its modifier type and the expression that recomputes that modifier's
     * value.
     */
    private Map<String, Map<StatModifierType, Expression>> perLevelStatEquation = Maps.newConcurrentMap();
    /**
     * Nested as item data key, then item data value, then stat key, then modifier type, ending in
     * an expression.
     */
    private Map<String, Map<String, Map<String, Map<StatModifierType, Expression>>>> itemDataStatEquations = Maps.newConcurrentMap();

    public ItemUpgradeData(MythicConfig config, MythicItem item){
        Configuration configuration = MythicCrucible.inst().getConfiguration();
        this.defaultLevel = config.getInt("Upgrades.DefaultLevel",0);
        this.maxLevel = config.getInt("Upgrades.MaxLevel",10);
        this.setEquipLevel = config.getBoolean("Upgrades.SetEquipLevel",false);
        this.defaultLevelDescription = config.getPlaceholderString("Upgrades.DefaultLevelDescription","");
        this.defaultUpgradeDescription = config.getPlaceholderString("Upgrades.DefaultUpgradeDescription","");

        for (String key : config.getKeys("Upgrades.LevelDescription")) {
            // Keys must be integers, because Integer.parseInt throws on any other key and nothing
            // here catches it. Keys such as "01" and "1" parse to the same level, and whichever is
            // read later replaces the other.
            int level =  Integer.parseInt(key);
            List<PlaceholderString> description = new ArrayList<>();
            String descPath = "Upgrades.LevelDescription." + key;

            // A level can hold a list of lines or a single string. If it holds neither, an empty
            // list is stored, so that level yields empty lore rather than the default description.
            if (config.isList(descPath)) {
                for (String line : config.getStringList(descPath)) {
                    description.add(PlaceholderString.of(line));
                }
            } else {
                String singleLine = config.getString(descPath,null);
                if (singleLine != null) {
                    description.add(PlaceholderString.of(singleLine));
                }
            }
            perLevelDescription.put(level, description);
        }

        // Uses the same format as LevelDescription, but fills the lore shown for upgrades.
        for (String key : config.getKeys("Upgrades.UpgradeDescription")) {
            int level =  Integer.parseInt(key);
            List<PlaceholderString> description = new ArrayList<>();
            String upgradePath = "Upgrades.UpgradeDescription." + key;

            if (config.isList(upgradePath)) {
                for (String line : config.getStringList(upgradePath)) {
                    description.add(PlaceholderString.of(line));
                }
            } else {
                String singleLine = config.getString(upgradePath,null);
                if (singleLine != null) {
                    description.add(PlaceholderString.of(singleLine));
                }
            }
            upgradeDescription.put(level, description);
        }
        // Load per level stats
        loadStatEquations(config, item, configuration);
        loadItemDataStatEquations(config, item, configuration);
    }

    private void loadItemDataStatEquations(MythicConfig config, MythicItem item, Configuration configuration) {
        Set<String> itemDataKeys = config.getKeys("Upgrades.ItemDataStats");
        // Starts from a fresh map on each call, so equations from an earlier load never carry
        // over.
        this.itemDataStatEquations = Maps.newConcurrentMap();
        if(itemDataKeys.isEmpty()){
            return;
        }

        for(String itemDataKey : itemDataKeys){
            Set<String> itemDataValues = config.getKeys("Upgrades.ItemDataStats." + itemDataKey);
            itemDataStatEquations.put(itemDataKey, new HashMap<>());
            for(String itemDataValue : itemDataValues){
                // Each value's entry is a list of lines in the form "STAT [MODIFIER] equation".
                List<String> lstLevelStats = config.getStringList("Upgrades.ItemDataStats." + itemDataKey + "." + itemDataValue, List.of());
                itemDataStatEquations.get(itemDataKey).put(itemDataValue, new HashMap<>());
                for(String stat : lstLevelStats){
                    try {
                        // Splitting on single spaces means the equation itself must contain no
                        // spaces, and any tokens after the third are ignored. With two tokens, as
                        // in "DAMAGE v+2*l", the modifier defaults to ADDITIVE. A line with one
                        // token throws on split[1], and the catch below logs it.
                        String[] split = stat.split(" ");
                        String type = split[0];
                        String stringEquation;
                        StatModifierType operation;
                        if (split.length > 2) {
                            operation = StatModifierType.get(split[1]);
                            stringEquation = split[2];
                        } else {
                            operation = StatModifierType.ADDITIVE;
                            stringEquation = split[1];
                        }
                        // The equation is lowercased so that its variable names match l and v.
                        // Only l (level) and v (current value) are declared here, so an equation
                        // that uses u fails to build and is logged.
                        Expression equation = new ExpressionBuilder(stringEquation.toLowerCase()).variables("l","v").build();
                        // A later line for the same stat and modifier replaces an earlier one.
                        itemDataStatEquations.get(itemDataKey).get(itemDataValue).computeIfAbsent(type, t-> Maps.newLinkedHashMap()).put(operation, equation);

                    } catch (Exception ex) {
                        MythicLogger.errorItemConfig(item, config, "Invalid syntax for Per Level Equation Stat line: " + stat);
                    }
                }
            }
        }

    }

    private void loadStatEquations(MythicConfig config, MythicItem item, Configuration configuration) {
        // If the item defines no equations, the plugin-wide list from the configuration is used
        // instead.
        List<String> lstLevelStats = config.getStringList("Upgrades.Stats.Equations", configuration.getItemUpgradesStatEquations());
        this.perLevelStatEquation = Maps.newLinkedHashMap();
        if (!lstLevelStats.isEmpty()) {
            for (String stat : lstLevelStats) {
                try {
                    String[] split = stat.split(" ");
                    String type = split[0];
                    String stringEquation;
                    StatModifierType operation;
                    if (split.length > 2) {
                        operation = StatModifierType.get(split[1]);
                        stringEquation = split[2];
                    } else {
                        operation = StatModifierType.ADDITIVE;
                        stringEquation = split[1];
                    }
                    // Also declares u, which modifyStatsEquation sets to the number of levels
                    // above defaultLevel.
                    Expression equation = new ExpressionBuilder(stringEquation.toLowerCase()).variables("l","v","u").build();
                    perLevelStatEquation.computeIfAbsent(type, t-> Maps.newLinkedHashMap()).put(operation, equation);

                } catch (Exception ex) {
                    MythicLogger.errorItemConfig(item, config, "Invalid syntax for Per Level Equation Stat line: " + stat);
                }
            }
        }
    }

    public void wrapItemStack(PersistentDataContainer itemPDC){
        // Writes defaultLevel without checking whether a level is already stored.
        itemPDC.set(MobKeys.LEVEL, PersistentDataType.INTEGER,defaultLevel);
    }

    public boolean upgradeItem(ItemMeta meta, int levels) {
        PersistentDataContainer itemPDC = meta.getPersistentDataContainer();
        // An item with no stored level counts as being at defaultLevel. Example: max 10 and stored
        // 9; adding 2 gives 11, which is over 10, so this returns false and 9 stays. Adding 1
        // stores 10 and returns true.
        int currentLevel = itemPDC.getOrDefault(MobKeys.LEVEL, PersistentDataType.INTEGER, defaultLevel);
        int newLevel = currentLevel + levels;
        if(newLevel > maxLevel){
            return false;
        }
        itemPDC.set(MobKeys.LEVEL, PersistentDataType.INTEGER,newLevel);
        return true;
    }

    public void modifyStats(Map<StatType, Map<StatModifierType, Double>> stats, int level, Map<String, Optional<PlaceholderString>> itemData) {
        // A level of zero or below leaves every stat unchanged, whatever defaultLevel is.
        if(level <= 0) {
            return;
        }
        // The item-data equations must run first, because modifyStatsEquation reads the values
        // they have already written.
        modifyItemDataStats(stats, level, itemData);
        modifyStatsEquation(stats, level);
    }

    private void modifyItemDataStats(Map<StatType, Map<StatModifierType, Double>> stats, int level, Map<String, Optional<PlaceholderString>> itemData) {
        // Loop through each key in item data
        for(var itemDataKeyEntry : this.itemDataStatEquations.entrySet()){
            String itemDataKey = itemDataKeyEntry.getKey();
            // if item data doesnt have key, skip
            if(!itemData.containsKey(itemDataKey)){
                continue;
            }
            for(var dataValueEquations : itemDataKeyEntry.getValue().entrySet()){
                String itemDataValue = dataValueEquations.getKey();
                // if item data doesnt have value, skip
                if(!itemData.get(itemDataKey).get().get().equalsIgnoreCase(itemDataValue)){
                    continue;
                }

                // Loop through all stats that item has
                for(var statTypeEntries : stats.entrySet()){
                    StatType statType = statTypeEntries.getKey();
                    // get stat entries
                    Map<StatModifierType, Double> statEntries = statTypeEntries.getValue();
                    // get upgrade entry
                    Map<StatModifierType, Expression> upgradeEntry = dataValueEquations.getValue().get(statType.getKey());
                    // If upgrade entry is not null that means we found the stat to modify.
                    if(upgradeEntry == null){
                        continue;
                    }

                    // Only the value of an existing key is replaced while iterating, which is not
                    // a structural change, so the loop continues without a
                    // ConcurrentModificationException.
                    for(var statEntry : statEntries.entrySet()){
                        StatModifierType modifier = statEntry.getKey();
                        Double currentStatValue = statEntry.getValue();
                        Expression equation = upgradeEntry.get(modifier);
                        // This stat is not modified. Skip it
                        if(equation == null){
                            continue;
                        }

                        // Example: v = 10, l = 3, and the equation v+2*l gives 16, which replaces
                        // the old value of 10.
                        double newValue = equation
                                .setVariable("v", currentStatValue)
                                .setVariable("l", level)
                                .evaluate();

                        stats.get(statType).put(modifier, newValue);
                    }
                }

            }
        }
    }

    private void modifyStatsEquation(Map<StatType, Map<StatModifierType, Double>> stats, int level) {
        // Loop through all stats that item has
        for(var statTypeEntries : stats.entrySet()){
            StatType statType = statTypeEntries.getKey();
            // get stat entries
            Map<StatModifierType, Double> statEntries = statTypeEntries.getValue();
            // get upgrade entry
            Map<StatModifierType, Expression> upgradeEntry = perLevelStatEquation.get(statType.getKey());
            // If upgrade entry is not null that means we found the stat to modify.
            if(upgradeEntry == null){
                continue;
            }

            for(var statEntry : statEntries.entrySet()){
                StatModifierType modifier = statEntry.getKey();
                Double currentStatValue = statEntry.getValue();
                Expression equation = upgradeEntry.get(modifier);
                // This stat is not modified. Skip it
                if(equation == null){
                    continue;
                }

                // Example: defaultLevel 1, level 4 gives u = 3. With v = 20 and the equation
                // v*(1+0.1*u), the result is 26.
                double newValue = equation
                        .setVariable("v", currentStatValue)
                        .setVariable("l", level)
                        .setVariable("u", level - this.defaultLevel)
                        .evaluate();

                stats.get(statType).put(modifier, newValue);
            }
        }
    }

    public List<String> getLevelDescription(int level, PlaceholderContext context){
        List<String> lore = new ArrayList<>();
        // Example: with descriptions configured at levels 1 and 5, level 3 uses level 1's lines
        // and level 7 uses level 5's. Level 0 finds no entry, so it falls back to the default
        // description as a single line.
        var lineEntry = perLevelDescription.floorEntry(level);
        if(lineEntry == null){
            return List.of(defaultLevelDescription.get(context));
        }
        for(var line : lineEntry.getValue()){
            lore.add(line.get(context));
        }
        return lore;
    }

    public List<String> getUpgradeDescription(int level, PlaceholderContext context){
        List<String> lore = new ArrayList<>();
        // Uses the same floor lookup and fallback as getLevelDescription, applied to the upgrade
        // lore and its default.
        var lineEntry = upgradeDescription.floorEntry(level);
        if(lineEntry == null){
            return List.of(defaultUpgradeDescription.get(context));
        }
        for(var line : lineEntry.getValue()){
            lore.add(line.get(context));
        }
        return lore;
    }
}
