/*
 * Wraps a MythicItem with Crucible behaviour: the constructor reads the item's config into option
 * fields, special-purpose contexts, augment slot definitions, skill mechanics grouped by trigger
 * and stat definitions. When an item stack is generated, applyData rolls the configured stats and
 * augment slots, writes them into the stack's persistent data container and then builds the lore.
 * The two-argument generateLore reads those stored values back from the container, so lore can be
 * rebuilt later without rolling again, and regenerateItem uses it to reset name and lore. The
 * mechanics map is filled only during construction through saveSkill and is read through the skill
 * getters.
 */
package io.lumine.mythiccrucible.items;

import com.google.common.collect.Maps;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.drops.DropMetadata;
import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.api.skills.SkillHolder;
import io.lumine.mythic.api.skills.SkillTrigger;
import io.lumine.mythic.api.skills.placeholders.PlaceholderColor;
import io.lumine.mythic.api.skills.placeholders.PlaceholderDouble;
import io.lumine.mythic.api.skills.placeholders.PlaceholderInt;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.adapters.BukkitItemStack;
import io.lumine.mythic.bukkit.events.MythicMobItemGenerateEvent;
import io.lumine.mythic.bukkit.utils.numbers.Numbers;
import io.lumine.mythic.bukkit.utils.text.Text;
import io.lumine.mythic.core.config.MythicLineConfigImpl;
import io.lumine.mythic.core.constants.MobKeys;
import io.lumine.mythic.core.drops.EquipSlot;
import io.lumine.mythic.core.items.MythicItem;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.skills.SkillMechanic;
import io.lumine.mythic.core.skills.SkillString;
import io.lumine.mythic.core.skills.SkillTriggers;
import io.lumine.mythic.core.skills.placeholders.PlaceholderMeta;
import io.lumine.mythic.core.skills.placeholders.parsers.RandomDouble;
import io.lumine.mythic.core.skills.stats.PercentModifyer;
import io.lumine.mythic.core.skills.stats.StatModifierType;
import io.lumine.mythic.core.skills.stats.StatType;
import io.lumine.mythic.core.utils.Patterns;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.generation.CustomArmorType;
import io.lumine.mythiccrucible.generation.ItemGenerationData;
import io.lumine.mythiccrucible.items.ammo.AmmoData;
import io.lumine.mythiccrucible.items.augments.AugmentItemContext;
import io.lumine.mythiccrucible.items.augments.AugmentSlot;
import io.lumine.mythiccrucible.items.bags.BagItemContext;
import io.lumine.mythiccrucible.items.blocks.CustomBlockItemContext;
import io.lumine.mythiccrucible.items.furniture.FurnitureItemContext;
import io.lumine.mythiccrucible.items.lore.LoreTemplate;
import io.lumine.mythiccrucible.items.recipes.RecipeItemContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Acts as the SkillHolder of every mechanic it loads, because each loaded mechanic gets this
 * object as its parent.
 */
public class CrucibleItem implements SkillHolder {

    private final ItemManager manager;

    private MythicItem mythicItem;
    private MythicConfig config;

    private CrucibleItemType type;

    // Special Item Data
    private AmmoData ammo = null;
    /**
     * Each context below stays null unless its config section or item type calls for it, so
     * callers of the matching getters must check for null.
     */
    private CustomBlockItemContext blockData = null;
    private FurnitureItemContext furnitureData = null;
    private AugmentItemContext gemData = null;
    private RecipeItemContext recipeData = null;
    private BagItemContext inventoryData = null;
    private ItemGenerationData generationData = null;

    /**
     * When empty, generateLore falls back to the item's raw lore lines instead of a template.
     */
    private Optional<LoreTemplate> loreTemplate = Optional.empty();
    /**
     * Only assigned when a named template resolves, so it is null for inline templates and items
     * without a template.
     */
    private Map<String, PlaceholderString> loreTemplateData;

    private EquipSlot equipSlot = null;
    private String equipSlotRequirementSkill = null;
    private int levelRequirement = 0;
    private String levelRequirementSkill = null;
    private String levelRequirementKey = null;
    private boolean cancelDamage = false;
    private boolean preventDropping = false;
    /**
     * Unlike the other options this one defaults to true when the config leaves it out.
     */
    private boolean preventRenaming = true;
    private boolean destroyOnDrop = false;
    private boolean keepOnDeath = false;
    private boolean placeable = false;
    private boolean destroy = false;

    private Optional<String> permission = Optional.empty();
    private Optional<String> itemTypeOverride = Optional.empty();

    private int customDurability = 0;

    /**
     * Each trigger maps to its mechanics in the order their Skills lines appear; a trigger with no
     * mechanics has no key at all.
     */
    private Map<SkillTrigger, Queue<SkillMechanic>> mechanics = Maps.newConcurrentMap();
    /**
     * Stays null until the first valid timer line is loaded; hasTimerSkills relies on that null.
     */
    private Queue<SkillMechanic> timerMechanics = null;

    /**
     * Keyed by slot type, so two slot definitions with the same type leave only the later one.
     */
    private Map<String, AugmentSlot> augmentationSlots = Maps.newConcurrentMap();

    /**
     * Replaced by a LinkedHashMap in the constructor so stats keep config order; maps the stat
     * name as written to one value per operation.
     */
    private Map<String, Map<StatModifierType, PlaceholderDouble>> stats = Maps.newConcurrentMap();

    /**
     * Maps a stat name to the index of the first raw lore line containing its <stat.NAME> tag.
     */
    private Map<String, Integer> statLoreLines = Maps.newConcurrentMap();


    @SuppressWarnings("unchecked")
    public CrucibleItem(ItemManager manager, MythicItem item) {
        this.manager = manager;
        this.mythicItem = item;
        this.config = item.getConfig();

        // The type name is upper-cased before lookup, so "bag" resolves to BAG; any name that is
        // not a constant falls back to ITEM.
        var strType = this.config.getString("Type", "ITEM");
        try {
            type = CrucibleItemType.valueOf(strType.toUpperCase());
        } catch (Exception | Error ex) {
            type = CrucibleItemType.ITEM;
        }

        // Equippable
        var strSlot = config.getString("EquipSlot", null);
        // A missing or unknown slot name leaves equipSlot null instead of failing the item load.
        try {
            equipSlot = EquipSlot.of(strSlot);
        } catch (Exception | Error ex) {
            equipSlot = null;
        }

        equipSlotRequirementSkill = config.getString("EquipSlotSkill", null);
        levelRequirement = config.getInt("EquipLevel", 0);
        levelRequirementSkill = config.getString("EquipLevelSkill", null);
        levelRequirementKey = config.getString("EquipLevelKey", null);

        var maybeLoreTemplate = item.getLoreTemplate();

        // Without a named template, lore lines starting with '{' are used as an inline lore template.
        if (maybeLoreTemplate.isEmpty()) {
            boolean found = false;
            for (var line : item.getLore()) {
                if (line.startsWith("{")) {
                    found = true;
                    break;
                }
            }

            if (found) {
                // The whole lore list is passed to the template manager, not only the lines that
                // start with a brace.
                var template = manager.getLoreTemplateManager().createLoreTemplate(item.getLore());
                this.loreTemplate = Optional.of(template);
            }
        } else {
            var template = maybeLoreTemplate.get();

            // A template name that does not resolve leaves loreTemplate empty, so the item then
            // uses its raw lore.
            this.loreTemplate = this.manager.getLoreTemplateManager().getLoreTemplate(template);
            if (this.loreTemplate.isPresent()) {

                // Load selected templates data...
                loreTemplateData = Maps.newConcurrentMap();
                // Every key under Lore except Template becomes named template data; for example
                // Lore.Rarity set to "Epic" is stored under the key Rarity.
                for (var loreNode : config.getKeys("Lore")) {
                    if (loreNode.equals("Template")) continue;

                    var loreValue = config.getString("Lore." + loreNode);
                    if (loreValue == null) continue;

                    loreTemplateData.put(loreNode, PlaceholderString.of(loreValue));
                }
            }
        }

        cancelDamage = config.getBoolean("Options.CancelDamage", false);
        preventDropping = config.getBoolean("Options.PreventDropping", false);
        preventRenaming = config.getBoolean("Options.PreventRenaming", true);
        destroy = config.getBoolean("Options.Destroy", false);
        destroyOnDrop = config.getBoolean("Options.DestroyOnDrop", false);
        keepOnDeath = config.getBoolean("Options.KeepOnDeath", false);
        placeable = config.getBoolean("Options.Placeable", false);

        permission = Optional.ofNullable(config.getString("Options.Permission", null));
        itemTypeOverride = Optional.ofNullable(config.getString("Options.SkillType", null));

        // The override is pushed into the wrapped MythicItem as well as kept here for
        // getItemTypeOverride.
        if (itemTypeOverride.isPresent()) {
            mythicItem.setMythicTypeOverride(itemTypeOverride.get());
        }

        // The contexts built from here on receive this object while the constructor is still
        // running, so only fields assigned above are already loaded when they run.
        if (config.isSet("Recipes")) {
            recipeData = new RecipeItemContext(manager, this);
        }

        if (config.getBoolean("Ammo.Enabled", false)) {
            ammo = new AmmoData(this);
        }

        if (config.isSet("Generation")) {
            generationData = new ItemGenerationData(manager, this);
            if (generationData.getArmorKey() != null) {
                // For trims the armor key becomes the trim value "custom_armor.<key>", the trim is
                // hidden, and the item cache is rebuilt after the changes.
                if (generationData.getMethod() == CustomArmorType.TRIMS) {
                    mythicItem.setArmorTrim(PlaceholderString.of("custom_armor." + generationData.getArmorKey()));

                    mythicItem.getHideOptions().add("HIDE_ARMOR_TRIM");
                    mythicItem.buildItemCache();
                } else if (generationData.getMethod() == CustomArmorType.SHADERS) {
                    // A shader index of zero or less leaves the item unchanged; otherwise the
                    // index is used as the colour text, so index 5 becomes "5", and the dye is
                    // hidden.
                    if (generationData.getShaderIndex() > 0) {
                        mythicItem.setColor(PlaceholderColor.of(generationData.getShaderIndex() + ""));
                        mythicItem.getHideOptions().add("HIDE_DYE");
                        mythicItem.buildItemCache();
                    }
                }
            }
        }

        // Only these three types get a context; every other type leaves all three fields null.
        switch (type) {
            case BAG -> inventoryData = new BagItemContext(manager, this);
            case BLOCK -> blockData = new CustomBlockItemContext(manager, this);
            case FURNITURE -> furnitureData = new FurnitureItemContext(manager, this);
        }

        if (config.isSet("Augmentation")) {
            gemData = new AugmentItemContext(manager, this);
        }

        // Slot definitions are read only when the item is not itself an augment; a single section
        // gives one slot, while a list gives one slot per entry.
        if (gemData == null && config.isSet("AugmentationSlots")) {
            if (config.isConfigurationSection("AugmentationSlots")) {
                var slot = new AugmentSlot(this, config.getNestedConfig("AugmentationSlots"));
                augmentationSlots.put(slot.getType(), slot);
            } else {
                var mapList = config.getMapList("AugmentationSlots");
                for (var map : mapList) {
                    // List entries without a Type are skipped, and a missing Amount or Chance
                    // defaults to "1", so each such slot yields one slot at chance 1.
                    var type = (String) map.get("Type");
                    var objAmount = map.get("Amount");
                    var objChance = map.get("Chance");

                    if (type == null) continue;

                    String amount;
                    if (objAmount == null) amount = "1"; else amount = objAmount.toString();

                    String chance;
                    if (objChance == null) chance = "1"; else chance = objChance.toString();

                    var slot = new AugmentSlot(this, type, PlaceholderInt.of(amount), PlaceholderDouble.of(chance));
                    // A later entry with the same type replaces the earlier one in the map.
                    augmentationSlots.put(slot.getType(), slot);
                }
            }
        }

        // Load skills
        MythicBukkit.inst().getSkillManager();
        File file = mythicItem.getFile();

        List<String> skills = config.getStringList("Skills");
        mythicItem.setAppendType(true);

        for (String s : skills) {
            MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "Loading mechanic line: {0}", s);
            // The line is unparsed before lookup, and the unparsed text is also what the trigger
            // checks below search.
            s = MythicLineConfigImpl.unparseBlock(s);

            SkillMechanic ms = MythicBukkit.inst().getSkillManager().getMechanic(file, s);
            // Only used for timer lines; every other mechanic keeps the parser's own trigger.
            int interval = 1;

            // Lines whose mechanic cannot be built are only logged and otherwise ignored.
            if (ms != null) {
                ms.setParent(this);

                MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "Base skill found.");

                // The timer check comes first, so a line that also names another trigger is stored
                // only as a timer mechanic.
                if (s.contains("~onTimer")) {
                    MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "SkillTrigger is Timer. Assigning skill to Timer...");

                    Pattern Rpattern = Pattern.compile("~onTimer:([0-9]+)");
                    Matcher Rmatcher = Rpattern.matcher(s);
                    // For "~onTimer:20" the group is 20; with no digits after the colon, find
                    // fails and group(1) throws, so the line is logged and skipped.
                    Rmatcher.find();

                    try {
                        interval = Integer.parseInt(Rmatcher.group(1));
                    } catch (Exception e) {
                        MythicLogger.error("Error parsing Timer skill, invalid interval specified (must be an integer). AbstractSkill=" + s);
                        continue;
                    }

                    MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "AbstractSkill set on timer with interval " + interval);

                    ms.setTimerInterval(interval);
                    // The queue is created only on the first timer line so that hasTimerSkills can
                    // tell whether any exist.
                    if (timerMechanics == null) timerMechanics = new LinkedList<>();
                    timerMechanics.add(ms);
                    continue;
                }

                if (s.contains("~onSignal:")) {
                    MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "SkillTrigger is Signal.");

                    // The captured signal name is only written to the debug log here; the mechanic
                    // itself is filed under the general SIGNAL trigger.
                    Pattern Rpattern = Pattern.compile("~onSignal:([a-zA-Z0-9_-]*)");
                    Matcher Rmatcher = Rpattern.matcher(s);
                    Rmatcher.find();

                    String signal;
                    try {
                        signal = Rmatcher.group(1);
                    } catch (Exception e) {
                        MythicLogger.error("Error parsing Signal skill, invalid signal specified (contains invalid characters). AbstractSkill=" + s);
                        continue;
                    }

                    MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "AbstractSkill set on Signal with index " + signal);

                    saveSkill(SkillTriggers.SIGNAL, ms);
                    continue;
                }

                MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "SkillTrigger is NOT Timer. Assigning skill to regular skill tree...");
                // All remaining lines are filed under the trigger the skill manager parsed for
                // them.
                saveSkill(ms.getTrigger(), ms);
                continue;
            } else {
                MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "Base skill was not found.");
            }
        }

        // Each Stats line is split on spaces into name, value and an optional operation; "DAMAGE
        // 4" becomes DAMAGE with value 4 as ADDITIVE, and a line with no value throws and is
        // logged as invalid syntax.
        List<String> lstStats = config.getStringList("Stats");
        stats = Maps.newLinkedHashMap();
        if (!lstStats.isEmpty()) {
            for (var stat : lstStats) {
                try {
                    var split = stat.split(" ");
                    var type = split[0];

                    // Use of PlaceholderDouble.of will correctly parse fixed fields and ranges.
                    var value = PlaceholderDouble.of(split[1]);
                    StatModifierType operation;

                    if (split.length > 2)
                        operation = StatModifierType.get(split[2]);
                    else
                        operation = StatModifierType.ADDITIVE;

                    // A repeated stat with the same operation overwrites the earlier value, while
                    // a different operation adds a second entry for that stat.
                    stats.computeIfAbsent(type, t -> Maps.newLinkedHashMap()).put(operation, value);
                } catch (Exception ex) {
                    MythicLogger.errorItemConfig(item, config, "Invalid syntax for Stat line: " + stat);
                }
            }
        }

        // Records where each stat tag sits in the raw lore; with lore ["Stats", "<stat.DAMAGE>"]
        // and stat DAMAGE the stored index is 1. Keys keep the case used in the Stats list.
        if (this.getMythicItem().getLore() != null && !getMythicItem().getLore().isEmpty()) {
            for (var stat : stats.keySet()) {
                for (int i = 0; i < getMythicItem().getLore().size(); i++) {
                    if (getMythicItem().getLore().get(i).contains("<stat." + stat + ">")) {
                        statLoreLines.put(stat, i);
                        break;
                    }
                }
            }
        }
    }

    public String getInternalName() {
        return mythicItem.getInternalName();
    }

    public Pack getPack() {
        return mythicItem.getPack();
    }

    /**
     * Rolls each configured stat against the drop metadata, rounds it per stat, stores the results
     * and optional range ratios in the container, rolls augment slots, marks paint-brush and hat
     * types, tags augment items with their type, and finally generates lore from the freshly
     * rolled data.
     */
    public void applyData(MythicMobItemGenerateEvent event) {
        var item = event.getItemStack();
        var dropMeta = event.getMetadata();
        var itemMeta = item.getItemMeta();
        var itemPDC = itemMeta.getPersistentDataContainer();
        event.getMetadata().getLevel();
        var itemGenerationMeta = new ItemGenerationMeta();

        var itemStats = Maps.<StatType, Map<StatModifierType, Double>>newLinkedHashMap();
        var itemStatsToApply = Maps.<String, HashMap<String, Double>>newLinkedHashMap();

        LinkedHashMap<String, HashMap<String, Double>> itemRatios = null;

        // Stats
        for (var entry : stats.entrySet()) {
            // The name is upper-cased both for the stat lookup and for the stored key; a name the
            // stat manager does not know is skipped.
            var stat = entry.getKey().toUpperCase();
            var valueMap = entry.getValue();

            for (var opEntry : valueMap.entrySet()) {
                var operation = opEntry.getKey();

                // We use a PlaceholderDouble to store stat ranges, so we can pull the value here.
                double statValue = opEntry.getValue().get(dropMeta);

                var maybeStatType = MythicBukkit.inst().getStatManager().getStat(stat);
                if (maybeStatType.isEmpty()) continue;
                StatType statType = maybeStatType.get();

                // ADDITIVE counts as a percentage only for PercentModifyer stats, both multiplier
                // kinds always do, and any other operation never does.
                var isPercentStat = switch (operation) {
                    case ADDITIVE -> statType instanceof PercentModifyer;
                    case COMPOUND_MULTIPLIER, ADDITIVE_MULTIPLIER -> true;
                    default -> false;
                };

                // calculate the rounding for this value
                int statRounding = statType.getFormattingRounding();

                // if the stat is being applied as a percentage, that requires two more decimals to have the same
                // amount of decimal places, e.g 1%
                if (isPercentStat) statRounding += 2;

                // Round the value to the stat's number of decimals.
                double value = Numbers.round(statValue, statRounding);

                // The first operation of a stat creates its entries in both maps; itemStats is
                // keyed by StatType for lore, while the stored map uses the stat name and the
                // operation's name.
                if (!itemStats.containsKey(statType)) {
                    itemStats.put(statType, Maps.newHashMap());
                    itemStatsToApply.put(stat, Maps.newHashMap());
                }

                itemStats.get(statType).put(operation, value);
                itemStatsToApply.get(stat).put(operation.toString(), value);

                // Ratios are saved only when the plugin configuration enables it and the
                // configured value is a range.
                if (((MythicCrucible) manager.getPlugin()).getConfiguration().isStatsSaveRatios()) {

                    // Check if this value is a range so we can save the ratio.
                    if (opEntry.getValue() instanceof RandomDouble ranged) {
                        if (itemRatios == null) itemRatios = Maps.newLinkedHashMap();

                        var ratioMap = itemRatios.computeIfAbsent(stat, s -> Maps.newHashMap());

                        // position of the value within the range, 0-1
                        double ratio = (value - ranged.getMin()) / (ranged.getMax() - ranged.getMin());

                        ratioMap.put(operation.toString(), ratio);
                    }
                }
            }
        }

        // Nothing is written to the container when no configured stat resolved to a known
        // StatType.
        if (!itemStatsToApply.isEmpty()) {
            itemGenerationMeta.setItemStats(itemStats);
            itemPDC.set(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS, itemStatsToApply);

            if (itemRatios != null)
                itemPDC.set(MobKeys.STAT_RATIOS, MobKeys.STAT_FIELD_ITEMS, itemRatios);
        }

        // Generate augmentation slots, if present.
        if (!augmentationSlots.isEmpty()) {
            Map<AugmentSlot, Integer> augmentSlots = Maps.newLinkedHashMap();
            // Each slot definition rolls its own amount, and a roll of zero or less adds no slots
            // for it.
            for (AugmentSlot slot : augmentationSlots.values()) {
                var amount = slot.roll();
                if (amount <= 0) continue;
                augmentSlots.put(slot, amount);
            }

            if (!augmentSlots.isEmpty()) {
                LinkedHashMap<UUID, String> augmentSlotData = Maps.newLinkedHashMap();

                for (var slot : augmentSlots.entrySet()) {
                    // Each rolled unit becomes its own slot under a fresh random UUID; a roll of 2
                    // for type "gem" stores two UUIDs both mapped to "gem".
                    for (int i = 0; i < slot.getValue(); i++) {
                        augmentSlotData.put(UUID.randomUUID(), slot.getKey().getType());
                    }
                }

                itemPDC.set(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS, augmentSlotData);
                itemGenerationMeta.setItemAugmentSlots(augmentSlotData);
            }
        }

        if (type == CrucibleItemType.PAINT_BRUSH) {
            // A single byte of 1 marks the stack; no other value is ever written under these keys
            // here.
            itemPDC.set(ItemDataKeys.IS_PAINT_BRUSH, PersistentDataType.BYTE, (byte) 1);
        } else if (type == CrucibleItemType.HAT) {
            itemPDC.set(ItemDataKeys.IS_HAT, PersistentDataType.BYTE, (byte) 1);
        }

        if (gemData != null) {
            itemPDC.set(ItemDataKeys.AUGMENT, PersistentDataType.STRING, gemData.getType());
        }

        // Apply the item meta before generating lore.
        item.setItemMeta(itemMeta);

        // Generate Lore
        generateLore(dropMeta, item, itemGenerationMeta);
    }

    /**
     * Resets the display name through the Bukkit adapter of the stack, then rebuilds lore from the
     * stored data, and returns the same stack it was given.
     */
    public ItemStack regenerateItem(PlaceholderMeta meta, ItemStack item) {
        var aItem = BukkitAdapter.adapt(item);

        aItem.name(Text.parse(this.mythicItem.getDisplayName()));

        this.generateLore(meta, item);
        return item;
    }

    @SuppressWarnings("unchecked")
    public void generateLore(PlaceholderMeta meta, ItemStack item) {
        var itemGenerationMeta = new ItemGenerationMeta();
        if (!item.hasItemMeta()) {
            generateLore(meta, item, itemGenerationMeta);
            return;
        }

        var data = item.getItemMeta().getPersistentDataContainer();
        if (data.has(MobKeys.STATS)) {
            var itemStats = Maps.<StatType, Map<StatModifierType, Double>>newLinkedHashMap();
            // Reads back the map that applyData stored, keyed by stat name and then by operation
            // name.
            HashMap<String, HashMap<String, Double>> stats = (HashMap) data.get(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS);
            for (var statEntry : stats.entrySet()) {
                var statName = statEntry.getKey();
                var maybeStat = MythicBukkit.inst().getStatManager().getStat(statName);
                if (maybeStat.isEmpty()) continue;

                var statType = maybeStat.get();
                // compute always installs a new empty map, so any earlier entry for the same
                // StatType is discarded.
                var statMap = itemStats.compute(statType, (x, y) -> Maps.<StatModifierType, Double>newHashMap());

                for (var entry : statEntry.getValue().entrySet()) {
                    // An operation name that is not a StatModifierType constant makes valueOf
                    // throw out of this method.
                    StatModifierType operation = StatModifierType.valueOf(entry.getKey());
                    // Stored values are rounded again with the plugin's global stat rounding, not
                    // with the per-stat rounding used by applyData.
                    double value = Numbers.round(entry.getValue(), ((MythicCrucible) manager.getPlugin()).getConfiguration().getStatsRounding());

                    statMap.put(operation, value);
                }

                itemStats.put(statType, statMap);
            }

            itemGenerationMeta.setItemStats(itemStats);
        }

        // Load augmentation slots, if present.
        if (data.has(ItemDataKeys.AUGMENT_SLOTS)) {
            LinkedHashMap<UUID, String> augmentSlots = (LinkedHashMap) data.get(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS);
            itemGenerationMeta.setItemAugmentSlots(augmentSlots);

            // Per-slot data is only read when slot assignments exist, since it is only consulted
            // alongside them.
            if (data.has(ItemDataKeys.AUGMENT_SLOTS_DATA)) {
                LinkedHashMap<UUID, String> augmentSlotData = (LinkedHashMap) data.get(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA);
                itemGenerationMeta.setItemAugmentSlotData(augmentSlotData);
            }
        }

        generateLore(meta, item, itemGenerationMeta);
    }

    /**
     * Puts the stack and its generation data into the placeholder metadata under "item" and
     * "item-generation-data" so lore placeholders can read them, then applies either the template
     * or the raw lore.
     */
    public void generateLore(PlaceholderMeta meta, ItemStack item, ItemGenerationMeta itemGenerationMeta) {
        meta.setMetadata("item", item);
        meta.setMetadata("item-generation-data", itemGenerationMeta);

        if (this.loreTemplate.isPresent()) {
            this.loreTemplate.get().apply(this, meta, item, itemGenerationMeta);
        } else {
            // Without raw lore the stack's existing lore is left untouched.
            if (mythicItem.getLoreRaw() == null) return;
            item.getItemMeta();

            var loreBuilder = new ArrayList<Component>();
            for (PlaceholderString pl : mythicItem.getLoreRaw()) {
                var loreString = pl.get(meta);
                loreString = SkillString.parseMessageSpecialChars(loreString);
                if (loreString.contains("{")) {
                    Matcher pMatcher = Patterns.LoreRanges.matcher(loreString);
                    // Each range match is replaced by a random whole number from min to max
                    // inclusive; groups 3 and 5 give randomInt(3) plus 3.
                    while (pMatcher.find()) {
                        int min = Integer.parseInt(pMatcher.group(1));
                        int max = Integer.parseInt(pMatcher.group(2));
                        int num = Numbers.randomInt(max - min + 1) + min;
                        loreString = loreString.replace(pMatcher.group(0), "" + num);
                    }
                }

                loreBuilder.add(Text.parse(loreString));
            }

            // Replaces the whole lore with the built lines in raw-lore order.
            item.lore(loreBuilder);
        }
    }


    /**
     * Creates the trigger's queue on first use and appends, so mechanics keep config order.
     */
    private void saveSkill(SkillTrigger trigger, SkillMechanic skill) {
        if (!mechanics.containsKey(trigger)) mechanics.put(trigger, new LinkedList<>());
        mechanics.get(trigger).add(skill);
    }

    /**
     * Same result as hasMechanics(trigger): true only if at least one mechanic was saved for the
     * trigger.
     */
    public boolean hasSkills(SkillTrigger trigger) {
        return mechanics.containsKey(trigger);
    }

    public boolean preventDropping() {
        return preventDropping;
    }

    public boolean destroyOnDrop() {
        return destroyOnDrop;
    }

    public Map<SkillTrigger, Queue<SkillMechanic>> getSkills() {
        return this.mechanics;
    }

    /**
     * Empty when no mechanic was saved for the trigger, unlike getMechanics, which returns null.
     */
    public Optional<Queue<SkillMechanic>> getSkills(SkillTrigger trigger) {
        return Optional.ofNullable(mechanics.getOrDefault(trigger, null));
    }

    public String getDisplayName() {
        return this.mythicItem.getDisplayName();
    }

    public boolean getKeepOnDeath() {
        return keepOnDeath;
    }

    public Optional<String> getPermission() {
        return permission;
    }

    public boolean hasMechanics() {
        return !mechanics.isEmpty();
    }

    public boolean hasMechanics(SkillTrigger trigger) {
        return mechanics.containsKey(trigger);
    }

    /**
     * Returns null for a trigger with no saved mechanics.
     */
    public Queue<SkillMechanic> getMechanics(SkillTrigger trigger) {
        return mechanics.get(trigger);
    }

    /**
     * True once at least one timer line was loaded successfully.
     */
    public boolean hasTimerSkills() {
        return timerMechanics != null;
    }

    public Queue<SkillMechanic> getTimerSkills() {
        return timerMechanics;
    }

    /**
     * True only when Ammo.Enabled was set to true in the config.
     */
    public boolean getUseAmmoSystem() {
        return ammo != null;
    }

    public ItemManager getManager() {
        return manager;
    }

    public MythicItem getMythicItem() {
        return mythicItem;
    }

    public MythicConfig getConfig() {
        return config;
    }

    public CrucibleItemType getType() {
        return type;
    }

    public AmmoData getAmmo() {
        return ammo;
    }

    public CustomBlockItemContext getBlockData() {
        return blockData;
    }

    public FurnitureItemContext getFurnitureData() {
        return furnitureData;
    }

    public AugmentItemContext getGemData() {
        return gemData;
    }

    public RecipeItemContext getRecipeData() {
        return recipeData;
    }

    public BagItemContext getInventoryData() {
        return inventoryData;
    }

    public ItemGenerationData getGenerationData() {
        return generationData;
    }

    public Optional<LoreTemplate> getLoreTemplate() {
        return loreTemplate;
    }

    /**
     * Null unless a named lore template resolved during construction.
     */
    public Map<String, PlaceholderString> getLoreTemplateData() {
        return loreTemplateData;
    }

    public EquipSlot getEquipSlot() {
        return equipSlot;
    }

    public String getEquipSlotRequirementSkill() {
        return equipSlotRequirementSkill;
    }

    public int getLevelRequirement() {
        return levelRequirement;
    }

    public String getLevelRequirementSkill() {
        return levelRequirementSkill;
    }

    public String getLevelRequirementKey() {
        return levelRequirementKey;
    }

    public boolean isCancelDamage() {
        return cancelDamage;
    }

    public boolean isPreventDropping() {
        return preventDropping;
    }

    public boolean isPreventRenaming() {
        return preventRenaming;
    }

    public boolean isDestroyOnDrop() {
        return destroyOnDrop;
    }

    public boolean isPlaceable() {
        return placeable;
    }

    public boolean isDestroy() {
        return destroy;
    }

    public Optional<String> getItemTypeOverride() {
        return itemTypeOverride;
    }

    public int getCustomDurability() {
        return customDurability;
    }

    /**
     * Returns the live map, with stat names in their config case rather than upper-cased.
     */
    public Map<String, Map<StatModifierType, PlaceholderDouble>> getStats() {
        return stats;
    }

    /**
     * Indexes refer to the wrapped MythicItem's raw lore list, counted from 0.
     */
    public Map<String, Integer> getStatLoreLines() {
        return statLoreLines;
    }
}
