/*
 * Builds the runtime definition of one configured item from a MythicItem's config and applies it
 * to item stacks. The constructor reads options, skill lines, stat lines, augmentation settings,
 * lore template data and resource-pack generation settings into fields, and it changes the wrapped
 * MythicItem (type override, equippable or trim component, item model). applyData runs for each
 * generated stack: it may swap in a Nexo stack, rolls stats and augment slots, writes them and the
 * option flags into the persistent data container, then renders lore. generateLore(meta, item)
 * later rebuilds the same ItemGenerationMeta from the stored container values, so lore can be
 * re-rendered (regenerateItem) without rolling again. Skills are kept in a per-trigger map, with
 * timer skills in a separate queue, and are read through the SkillHolder methods.
 */
package io.lumine.mythiccrucible.items;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.lumine.mythic.api.adapters.items.components.AbstractItemEquippableComponent;
import io.lumine.mythic.api.adapters.items.components.AbstractItemTrimComponent;
import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.api.skills.SkillHolder;
import io.lumine.mythic.api.skills.SkillTrigger;
import io.lumine.mythic.api.skills.placeholders.PlaceholderDouble;
import io.lumine.mythic.api.skills.placeholders.PlaceholderInt;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.events.MythicMobItemGenerateEvent;
import io.lumine.mythic.bukkit.utils.numbers.Numbers;
import io.lumine.mythic.bukkit.utils.text.Text;
import io.lumine.mythic.bukkit.utils.version.MinecraftVersions;
import io.lumine.mythic.bukkit.utils.version.ServerVersion;
import io.lumine.mythic.core.config.MythicLineConfigImpl;
import io.lumine.mythic.core.constants.MobKeys;
import io.lumine.mythic.core.drops.EquipSlot;
import io.lumine.mythic.core.items.MythicItem;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.logging.MythicLogger.DebugLevel;
import io.lumine.mythic.core.skills.SkillCondition;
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
import io.lumine.mythiccrucible.compat.NexoSupport;
import io.lumine.mythiccrucible.generation.CustomArmorType;
import io.lumine.mythiccrucible.generation.ItemGenerationData;
import io.lumine.mythiccrucible.items.ammo.AmmoData;
import io.lumine.mythiccrucible.items.augments.AugmentItemContext;
import io.lumine.mythiccrucible.items.augments.AugmentRemoverItemContext;
import io.lumine.mythiccrucible.items.augments.AugmentSlot;
import io.lumine.mythiccrucible.items.augments.AugmentSocketItemContext;
import io.lumine.mythiccrucible.items.bags.BagItemContext;
import io.lumine.mythiccrucible.items.blocks.CustomBlockItemContext;
import io.lumine.mythiccrucible.items.furniture.FurnitureItemContext;
import io.lumine.mythiccrucible.items.lore.LoreTemplate;
import io.lumine.mythiccrucible.items.paintings.PaintingItemContext;
import io.lumine.mythiccrucible.items.recipes.RecipeItemContext;
import io.lumine.mythiccrucible.items.sets.EquipmentSet;
import io.lumine.mythiccrucible.items.upgrades.ItemUpgradeData;
import io.lumine.mythiccrucible.skills.SkilledItem;
import io.lumine.mythiccrucible.skills.TridentProjectileWrapper;

import java.util.ArrayList;
import java.util.Collection;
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

import lombok.Getter;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Parsed configuration of one Crucible item plus the logic that stamps it onto stacks; the
 * constructor must finish before applyData or generateLore run, since both read the maps and
 * contexts it fills.
 */
public class CrucibleItem implements SkilledItem, SkillHolder {

    /**
     * Source of equipment sets, lore templates and the owning plugin, which is cast to
     * MythicCrucible to reach the generation and painting managers.
     */
    @Getter
    private final ItemManager manager;

    /**
     * The base item; the constructor mutates it in place, so other code that holds the same
     * MythicItem sees the override, the component and the model changes.
     */
    @Getter
    private MythicItem mythicItem;

    @Getter
    private MythicConfig config;

    /**
     * Parsed from the Type key; unknown values fall back to ITEM, and only BAG, BLOCK, FURNITURE
     * and PAINTING create a type-specific context.
     */
    @Getter
    private CrucibleItemType type;

    /**
     * Stays null unless ArrowDamage is set; applyData writes it to the container only when
     * non-null.
     */
    @Getter
    private Double arrowDamage = null;

    /**
     * Non-null only when Ammo.Enabled is true, which is exactly what getUseAmmoSystem tests.
     */
    @Getter
    private AmmoData ammo = null;

    /**
     * This and the next three context fields stay null unless the item's type or config section
     * selects them.
     */
    @Getter
    private CustomBlockItemContext blockData = null;

    @Getter
    private FurnitureItemContext furnitureData = null;

    /**
     * When set, the item is an augment: the constructor then creates no AugmentationSlots and no
     * remover context for it.
     */
    @Getter
    private AugmentItemContext augmentData = null;

    @Getter
    private AugmentSocketItemContext augmentationSocketData = null;

    /**
     * Created only when neither augment data nor socket data exists, so at most one of the three
     * augmentation roles writes its type in applyData.
     */
    @Getter
    private AugmentRemoverItemContext augmentationRemoverData = null;

    @Getter
    private RecipeItemContext recipeData = null;

    @Getter
    private BagItemContext inventoryData = null;

    @Getter
    private PaintingItemContext paintingData = null;

    @Getter
    private Optional<EquipmentSet> equipmentSet = Optional.empty();

    @Getter
    private ItemGenerationData generationData = null;

    @Getter
    private Optional<LoreTemplate> loreTemplate = Optional.empty();

    /**
     * Created only when a named lore template resolves; for inline or missing templates it stays
     * null.
     */
    @Getter
    private Map<String, PlaceholderString> loreTemplateData;

    /**
     * One entry for each ItemData key whose value is a string; keys whose value is null are
     * skipped, so every stored Optional is present.
     */
    @Getter
    private Map<String, Optional<PlaceholderString>> itemData;

    /**
     * Raw EquipSlot text; getEquipSlot converts it when called and getEquipSlotKey returns it
     * unchanged.
     */
    private String equipSlot = null;

    @Getter
    private Collection<SkillCondition> equipConditions = Lists.newArrayList();

    @Getter
    private String equipSlotRequirementSkill = null;

    @Getter
    private String nexoItemId = null;

    /**
     * Fallback equip level from EquipLevel, used only when upgrade data does not control the
     * level.
     */
    private int levelRequirement = 0;

    @Getter
    private String levelRequirementSkill = null;

    @Getter
    private String levelRequirementKey = null;

    @Getter
    private boolean cancelDamage = false;

    @Getter
    private boolean preventDropping = false;

    /**
     * Defaults to true, unlike the other option flags, which default to false.
     */
    @Getter
    private boolean preventRenaming = true;

    @Getter
    private TridentProjectileWrapper customTridentProjectile = null;

    @Getter
    private boolean destroyOnDrop = false;

    @Getter
    private boolean keepOnDeath = false;

    @Getter
    private boolean placeable = false;

    @Getter
    private boolean destroy = false;

    @Getter
    private boolean infiniteQuiver = false;

    @Getter
    private boolean preventBlockInteraction = false;

    @Getter
    private Optional<String> permission = Optional.empty();

    @Getter
    private Optional<String> itemTypeOverride = Optional.empty();

    @Getter
    private int customDurability = 0;

    /**
     * Trigger to ordered mechanics; a trigger becomes a key only when saveSkill stores its first
     * mechanic.
     */
    private Map<SkillTrigger, Queue<SkillMechanic>> mechanics;
    /**
     * Null until the first timer skill loads; hasTimerSkills relies on that null.
     */
    private Queue<SkillMechanic> timerMechanics;

    /**
     * Keyed by slot type, so two slot entries with the same type leave only the later one.
     */
    @Getter
    private Map<String, AugmentSlot> augmentationSlots;

    /**
     * Stat name as written in config, then operation, then value placeholder; the constructor
     * replaces the initial map with a LinkedHashMap so config order is kept.
     */
    @Getter
    private Map<String, Map<StatModifierType, PlaceholderDouble>> stats;

    /**
     * For each stat, the index of the first lore line that contains its stat tag.
     */
    @Getter
    private Map<String, Integer> statLoreLines;

    @Getter
    private Optional<ItemUpgradeData> upgradeData = Optional.empty();

    /**
     * Steps run in a fixed order: type and options first, then generation (which can write into
     * config), item model, contexts, augmentation, skills, stats, then stat lore lines, which need
     * the stats map already filled.
     */
    public CrucibleItem(ItemManager manager, MythicItem item) {
        this.mechanics = Maps.newConcurrentMap();
        this.timerMechanics = null;
        this.augmentationSlots = Maps.newConcurrentMap();
        this.stats = Maps.newConcurrentMap();
        this.statLoreLines = Maps.newConcurrentMap();

        this.manager = manager;
        this.mythicItem = item;
        this.config = item.getConfig();

        this.itemData = Maps.newConcurrentMap();
        // Every ItemData value becomes a placeholder, resolved later against the metadata passed
        // by the caller.
        for (String key : config.getKeys("ItemData")) {
            String value = config.getString("ItemData." + key);
            if (value == null) {
                continue;
            }
            itemData.put(key, Optional.of(
                    PlaceholderString.of(value)
            ));
        }

        // Case-insensitive: "bag" becomes BAG; catching Error as well keeps a bad Type from
        // aborting the load, with an error logged instead.
        var strType = config.getString("Type", "ITEM");
        try {
            this.type = CrucibleItemType.valueOf(strType.toUpperCase());
        } catch (Exception | Error ex) {
            MythicLogger.errorItemConfig(item, config, "Invalid Type: " + strType);
            this.type = CrucibleItemType.ITEM;
        }

        this.nexoItemId = config.getString("NexoId", null);

        this.equipSlot = config.getString("EquipSlot", null);
        this.equipSlotRequirementSkill = config.getString("EquipSlotSkill", null);
        // Conditions are parsed once here, so a malformed line fails at load time, not on each
        // equip check.
        if (config.isSet("EquipConditions")) {
            List<String> craftConditions = config.getStringList("EquipConditions");
            if (!craftConditions.isEmpty()) {
                equipConditions.addAll(MythicBukkit.inst().getSkillManager().getConditions(craftConditions));
            }
        }

        // A custom trident projectile is built only for trident material with a TridentModel key.
        if (mythicItem.getMaterial() == Material.TRIDENT && config.isSet("TridentModel")) {
            this.customTridentProjectile = new TridentProjectileWrapper(this);
        }

        this.levelRequirement = config.getInt("EquipLevel", 0);
        this.levelRequirementSkill = config.getString("EquipLevelSkill", null);
        this.levelRequirementKey = config.getString("EquipLevelKey", null);

        // The name is replaced by the lookup result, so an unknown set name yields whatever
        // Optional the manager returns.
        var set = config.getString("EquipmentSet", null);
        if (set != null) {
            this.equipmentSet = manager.getEquipmentSetManager().getEquipmentSet(set);
        }

        if (config.isSet("ArrowDamage")) {
            this.arrowDamage = config.getDouble("ArrowDamage");
        }

        // Without a named template, a lore line starting with "{" turns the whole lore list into
        // an inline template; otherwise lore is rendered line by line in generateLore.
        var maybeLoreTemplate = item.getLoreTemplate();
        if (!maybeLoreTemplate.isPresent()) {
            boolean found = false;

            for (String line : item.getLore()) {
                if (line.startsWith("{")) {
                    found = true;
                    break;
                }
            }

            if (found) {
                LoreTemplate template = manager.getLoreTemplateManager().createLoreTemplate(item.getLore());
                this.loreTemplate = Optional.of(template);
            }

        } else {
            // With a named template, every Lore.* key except Template becomes a template variable;
            // if the name does not resolve, loreTemplate is left as the manager's result and no
            // variables are read.
            String template = maybeLoreTemplate.get();
            this.loreTemplate = manager.getLoreTemplateManager().getLoreTemplate(template);
            if (this.loreTemplate.isPresent()) {
                this.loreTemplateData = Maps.newConcurrentMap();
                for (String loreNode : config.getKeys("Lore")) {
                    if (loreNode.equals("Template")) {
                        continue;
                    }

                    String loreValue = config.getString("Lore." + loreNode);
                    if (loreValue == null) {
                        continue;
                    }

                    this.loreTemplateData.put(loreNode, PlaceholderString.of(loreValue));
                }
            }
        }

        this.cancelDamage = config.getBoolean("Options.CancelDamage", false);
        this.preventDropping = config.getBoolean("Options.PreventDropping", false);
        this.preventRenaming = config.getBoolean("Options.PreventRenaming", true);

        this.destroy = config.getBoolean("Options.Destroy", false);
        this.destroyOnDrop = config.getBoolean("Options.DestroyOnDrop", false);
        this.keepOnDeath = config.getBoolean("Options.KeepOnDeath", false);

        this.placeable = config.getBoolean("Options.Placeable", false);
        this.infiniteQuiver = config.getBoolean("Options.InfiniteQuiver", false);
        this.preventBlockInteraction = config.getBoolean("Options.PreventBlockInteraction", false);

        this.permission = Optional.ofNullable(config.getString("Options.Permission", null));
        // The SkillType option is pushed into the MythicItem as its type override.
        this.itemTypeOverride = Optional.ofNullable(config.getString("Options.SkillType", null));
        if (this.itemTypeOverride.isPresent()) {
            this.mythicItem.setMythicTypeOverride(itemTypeOverride.get());
        }

        if (config.isSet("Recipes")) {
            this.recipeData = new RecipeItemContext(manager, this);
        }

        if (config.getBoolean("Ammo.Enabled", false)) {
            this.ammo = new AmmoData(this);
        }

        // The per-item option wins; the plugin-wide setting is only its default.
        boolean doImplicitGeneration = config.getBoolean("Options.ImplicitGeneration", MythicCrucible.inst().getConfiguration().doImplicitGeneration());
        boolean implicitGeneration = false;
        if (doImplicitGeneration) {
            // Options.Model overrides Model, and "-1" is the default when neither is set.
            String model = config.getString("Model", "-1");
            model = config.getString("Options.Model", model);

            // A number such as "1001" disables implicit generation; a name such as "sword" becomes
            // "item/sword" when prepending is on and is written to Generation.Model, which makes
            // the Generation check below true.
            var maybeNumber = Numbers.parseInteger(model);
            if (maybeNumber.isEmpty()) {
                if (MythicCrucible.inst().getConfiguration().prependItemFolderForGeneration() && !model.startsWith("item/")) {
                    model = "item/" + model;
                }

                implicitGeneration = true;
                config.set("Generation.Model", model);
            }

            // EquipModel is copied into Generation.Armor only while implicit generation is
            // enabled; it does not need a non-numeric model.
            String armorModel = config.getString("EquipModel", null);
            if (armorModel != null) {
                config.set("Generation.Armor", armorModel);
            }
        }

        // Generation data is registered with the pack generation manager as soon as it is built.
        if (config.isSet("Generation")) {
            generationData = new ItemGenerationData(manager, this);
            ((MythicCrucible) manager.getPlugin()).getPackGenerationManager().registerItemGenerationData(generationData);

            if (generationData.getArmorData() != null && generationData.getArmorData().getArmorKey() != null) {
                // The component path runs only when the config has no Equippable.Model of its own,
                // so an explicit model is never replaced.
                if (generationData.getArmorData().getMethod() == CustomArmorType.COMPONENT && !config.isSet("Equippable.Model")) {
                    AbstractItemEquippableComponent equippableData = mythicItem.getEquippableData();

                    if (equippableData == null) {
                        equippableData = new AbstractItemEquippableComponent(mythicItem);
                    } else {
                        // The old component is removed before the list gets the updated one, so
                        // the components list holds it once.
                        mythicItem.getComponents().remove(equippableData);
                    }

                    // Example: armor key "Knight" gives the equippable model key mythic:knight.
                    equippableData.setModel(new NamespacedKey("mythic", generationData.getArmorData().getArmorKey().toLowerCase()));
                    mythicItem.setEquippableData(equippableData);
                    mythicItem.getComponents().add(equippableData);
                } else if (generationData.getArmorData().getMethod() == CustomArmorType.TRIMS) {
                    if (mythicItem.getTrimComponent() == null) {
                        var trimComponent = new AbstractItemTrimComponent(mythicItem, "custom_armor", generationData.getArmorData().getArmorKey());
                        mythicItem.setTrimComponent(trimComponent);
                        mythicItem.getComponents().add(trimComponent);
                    } else {
                        mythicItem.getTrimComponent().setTrimMaterial(PlaceholderString.of("custom_armor"));
                        mythicItem.getTrimComponent().setTrimPattern(PlaceholderString.of(generationData.getArmorData().getArmorKey()));
                        mythicItem.setArmorTrim(PlaceholderString.of("custom_armor." + generationData.getArmorData().getArmorKey()));
                    }
                    // Hide the trim.
                    mythicItem.getHideOptions().add("HIDE_ARMOR_TRIM");
                    // Runs only on the trims path, after the trim and hide-option changes.
                    mythicItem.buildItemCache();
                }
            }
        }

        // Only apply the generated item model if the model was generated implicitly or no model was specified.
        if ((implicitGeneration || (!config.isSet("Model") && !config.isSet("Options.Model"))) && generationData != null && generationData.getItemModelData() != null) {
            // Example: an explicit numeric Model "1001" with a Generation section keeps its own
            // model, because neither implicit generation nor an absent model applies.
            mythicItem.setItemModel(generationData.getItemModelData().getNamespacedKey());
        }

        // Other types, such as ITEM, HAT or PAINT_BRUSH, get no context here; HAT and PAINT_BRUSH
        // are handled in applyData.
        switch (this.type) {
            case BAG -> {
                this.inventoryData = new BagItemContext(manager, this);
            }
            case BLOCK -> {
                this.blockData = new CustomBlockItemContext(manager, this);
            }
            case FURNITURE -> {
                this.furnitureData = new FurnitureItemContext(manager, this);
            }
            case PAINTING -> {
                this.paintingData = new PaintingItemContext(this);
                // A painting is registered only if its context is valid and the plugin has a
                // painting manager.
                if (this.paintingData.isValid()) {
                    if (((MythicCrucible) manager.getPlugin()).getPaintingManager() != null) {
                        ((MythicCrucible) manager.getPlugin()).getPaintingManager().register(this, this.paintingData);
                    }
                }
            }
        }

        if (config.isSet("Augmentation")) {
            this.augmentData = new AugmentItemContext(manager, this);
        }

        if (config.isSet("AugmentationSocket")) {
            this.augmentationSocketData = new AugmentSocketItemContext(manager, this);
        }

        if (config.isSet("AugmentationRemover") && this.augmentData == null && this.augmentationSocketData == null) {
            this.augmentationRemoverData = new AugmentRemoverItemContext(this);
        }

        // The section form defines one slot; the list form gives one slot for each map.
        if (this.augmentData == null && config.isSet("AugmentationSlots")) {
            if (config.isConfigurationSection("AugmentationSlots")) {
                AugmentSlot slot = new AugmentSlot(this, config.getNestedConfig("AugmentationSlots"));
                augmentationSlots.put(slot.getType(), slot);
            } else {
                List<Map<?, ?>> mapList = config.getMapList("AugmentationSlots");
                for (Map<?, ?> map : mapList) {
                    // Entries without Type are skipped.
                    var type = (String) map.get("Type");
                    var objAmount = map.get("Amount");
                    var objChance = map.get("Chance");
                    var objMaxAmount = map.get("MaxAmount");

                    if (type == null) {
                        continue;
                    }

                    // Missing values default to Amount 1, Chance 1 and MaxAmount -1; for example
                    // {Type: GEM, Amount: 2} becomes a GEM slot with amount 2, chance 1 and max
                    // -1.
                    var amount = (objAmount == null) ? "1" : objAmount.toString();
                    var chance = (objChance == null) ? "1" : objChance.toString();
                    var maxAmount = (objMaxAmount == null) ? "-1" : objMaxAmount.toString();

                    AugmentSlot slot = new AugmentSlot(this, type, PlaceholderInt.of(amount), PlaceholderDouble.of(chance), PlaceholderInt.of(maxAmount));
                    augmentationSlots.put(slot.getType(), slot);
                }
            }
        }

        var mythic = MythicBukkit.inst();
        var mm = mythic.getSkillManager();
        var file = mythicItem.getFile();
        var skills = config.getStringList("Skills");

        // Set before any mechanic is loaded.
        mythicItem.setAppendType(true);
        for (var s : skills) {
            MythicLogger.debug(DebugLevel.SKILL_CHECK, "Loading mechanic line: {0}", s);
            // Each skill line is unparsed from block form before the skill manager parses it.
            s = MythicLineConfigImpl.unparseBlock(s);
            var ms = mythic.getSkillManager().getMechanic(file, s);

            // Only the timer branch reads this; 1 is kept unless a valid interval parses.
            var interval = 1;
            if (ms != null) {
                // The item becomes the mechanic's parent, so the mechanic refers back to this
                // SkillHolder.
                ms.setParent(this);
                MythicLogger.debug(DebugLevel.SKILL_CHECK, "Base skill found.");
                // Example: "~onTimer:20" gives interval 20; "~onTimer:x" finds no digit match, so
                // group(1) throws, the error is logged and the line is skipped.
                if (s.contains("~onTimer")) {
                    MythicLogger.debug(DebugLevel.SKILL_CHECK, "SkillTrigger is Timer. Assigning skill to Timer...");
                    var Rpattern = Pattern.compile("~onTimer:([0-9]+)");
                    var Rmatcher = Rpattern.matcher(s);
                    Rmatcher.find();
                    try {
                        interval = Integer.parseInt(Rmatcher.group(1));
                    } catch (Exception e) {
                        MythicLogger.error("Error parsing Timer skill, invalid interval specified (must be an integer). AbstractSkill=" + s);
                        continue;
                    }
                    MythicLogger.debug(DebugLevel.SKILL_CHECK, "AbstractSkill set on timer with interval " + interval);
                    ms.setTimerInterval(interval);
                    if (this.timerMechanics == null) {
                        this.timerMechanics = new LinkedList<>();
                    }
                    // Timer mechanics go only to this queue, never into the per-trigger map.
                    this.timerMechanics.add(ms);

                } else if (s.contains("~onSignal:")) {
                    MythicLogger.debug(DebugLevel.SKILL_CHECK, "SkillTrigger is Signal.");
                    // The pattern allows an empty name, so "~onSignal:" alone still matches with
                    // an empty signal.
                    var Rpattern = Pattern.compile("~onSignal:([a-zA-Z0-9_-]*)");
                    var Rmatcher = Rpattern.matcher(s);
                    Rmatcher.find();
                    String signal;
                    try {
                        signal = Rmatcher.group(1);
                    } catch (Exception e) {
                        MythicLogger.error("Error parsing Signal skill, invalid signal specified (contains invalid characters). AbstractSkill=" + s);
                        continue;
                    }
                    MythicLogger.debug(DebugLevel.SKILL_CHECK, "AbstractSkill set on Signal with index " + signal);
                    // The signal name is only logged; the mechanic is stored under the generic
                    // SIGNAL trigger.
                    saveSkill(SkillTriggers.SIGNAL, ms);

                } else {
                    MythicLogger.debug(DebugLevel.SKILL_CHECK, "SkillTrigger is NOT Timer. Assigning skill to regular skill tree...");
                    // Every other line is stored under the trigger the mechanic parsed for itself.
                    saveSkill(ms.getTrigger(), ms);
                }
            } else {
                // A line the skill manager cannot parse is dropped with only a debug message.
                MythicLogger.debug(DebugLevel.SKILL_CHECK, "Base skill was not found.");
            }
        }

        var lstStats = config.getStringList("Stats");
        // Replaces the concurrent map from the start of the constructor, so stats keep config
        // order.
        this.stats = Maps.newLinkedHashMap();
        if (!lstStats.isEmpty()) {
            for (String stat : lstStats) {
                try {
                    // Format is "NAME VALUE [OPERATION]" split on single spaces; "DAMAGE 5" is
                    // additive, and a line with no value throws an index error that is caught and
                    // logged.
                    String[] split = stat.split(" ");
                    String type = split[0];
                    PlaceholderDouble value = PlaceholderDouble.of(split[1]);
                    StatModifierType operation;

                    if (split.length > 2) {
                        operation = StatModifierType.get(split[2]);

                    } else {
                        operation = StatModifierType.ADDITIVE;
                    }

                    // Repeating the same stat and operation keeps the last value.
                    stats.computeIfAbsent(type, t -> Maps.newLinkedHashMap()).put(operation, value);

                } catch (Exception ex) {
                    MythicLogger.errorItemConfig(item, config, "Invalid syntax for Stat line: " + stat);
                }
            }
        }

        if (getMythicItem().getLore() != null && !getMythicItem().getLore().isEmpty()) {
            for (String stat : stats.keySet()) {
                for (int i = 0; i < getMythicItem().getLore().size(); i++) {
                    if (getMythicItem().getLore().get(i).contains("<stat." + stat + ">")) {
                        statLoreLines.put(stat, i);
                        break;
                    }
                }
            }
        }

        if (config.isSet("Upgrades")) {
            // Upgrade data reads the same config and the MythicItem.
            this.upgradeData = Optional.of(new ItemUpgradeData(config, mythicItem));
        }
    }

    /**
     * Upgrade data that sets an equip level takes precedence over EquipLevel.
     */
    public int getDefaultLevelRequirement() {
        if (upgradeData.isPresent() && upgradeData.get().isSetEquipLevel()) {
            return upgradeData.get().getDefaultLevel();
        }

        return levelRequirement;
    }

    /**
     * Same precedence, but the level comes from the stack's container, falling back to the upgrade
     * default level; the stack must have item meta.
     */
    public int getLevelRequirement(ItemStack item) {
        if (!upgradeData.isEmpty() && upgradeData.get().isSetEquipLevel()) {
            var itemPDC = item.getItemMeta().getPersistentDataContainer();
            return itemPDC.getOrDefault(MobKeys.LEVEL, PersistentDataType.INTEGER, upgradeData.get().getDefaultLevel());
        }

        return levelRequirement;
    }

    @Override
    public String getInternalName() {
        return mythicItem.getInternalName();
    }

    @Override
    public Pack getPack() {
        return mythicItem.getPack();
    }

    /**
     * NONE when EquipSlot was not configured.
     */
    public EquipSlot getEquipSlot() {
        return equipSlot == null ? EquipSlot.NONE : EquipSlot.of(equipSlot);
    }

    public String getEquipSlotKey() {
        return equipSlot;
    }

    /**
     * Order matters: the Nexo swap must come first so that every later write lands on the final
     * stack, and the meta is written back before lore is generated.
     */
    public void applyData(MythicMobItemGenerateEvent event) {
        // Only when a Nexo id is set and the Nexo plugin is enabled; a null result leaves the
        // event's stack unchanged.
        if (nexoItemId != null && Bukkit.getPluginManager().isPluginEnabled("Nexo")) {
            var stack = NexoSupport.getNexoItem(nexoItemId, mythicItem);
            if (stack != null) {
                var meta = stack.getItemMeta();
                // Tags the Nexo stack with the Mythic internal name under mythicmobs:type.
                meta.getPersistentDataContainer().set(new NamespacedKey("mythicmobs", "type"), PersistentDataType.STRING, mythicItem.getInternalName());
                stack.setItemMeta(meta);

                var aStack = BukkitAdapter.adapt(stack);
                // Every component of the MythicItem is reapplied onto the Nexo stack, followed by
                // the unbreakable and hide-flags settings.
                for (var component : mythicItem.getComponents()) {
                    component.apply(mythicItem, event.getMetadata(), aStack);
                }

                if (mythicItem.isUnbreakable()) {
                    aStack.breakable(false);
                }
                if (mythicItem.isHideFlags()) {
                    aStack.hideAll();
                }

                event.setItemStack(stack);
            }
        }

        // Read after the possible swap, so it is the Nexo stack when one was set.
        var item = event.getItemStack();
        var dropMeta = event.getMetadata();
        var itemMeta = item.getItemMeta();
        var itemPDC = itemMeta.getPersistentDataContainer();

        var level = event.getMetadata().getLevel();

        var itemGenerationMeta = new ItemGenerationMeta();

        if (arrowDamage != null) {
            itemPDC.set(ItemDataKeys.ARROW_DAMAGE, PersistentDataType.DOUBLE, arrowDamage);
        }

        // itemStats, keyed by StatType, feeds lore; itemStatsToApply, keyed by upper-cased name
        // and operation string, is what the container stores.
        Map<StatType, Map<StatModifierType, Double>> itemStats = Maps.newLinkedHashMap();
        LinkedHashMap<String, HashMap<String, Double>> itemStatsToApply = Maps.newLinkedHashMap();
        LinkedHashMap<String, HashMap<String, Double>> itemRatios = null;
        for (var entry : stats.entrySet()) {
            var stat = entry.getKey().toUpperCase();
            var valueMap = entry.getValue();
            for (var opEntry : valueMap.entrySet()) {
                var operation = opEntry.getKey();
                // Placeholders resolve against the drop metadata here, so random values are rolled
                // once per stack.
                var statValue = opEntry.getValue().get(dropMeta);

                var maybeStatType = MythicBukkit.inst().getStatManager().getStat(stat);
                // Stat names the stat manager does not know are skipped and are neither stored nor
                // shown.
                if (maybeStatType.isEmpty()) {
                    continue;
                }

                var statType = maybeStatType.get();
                // Multipliers are always treated as percent; additive values only when the stat
                // type is a PercentModifyer.
                var isPercentStat = switch (operation) {
                    case ADDITIVE -> statType instanceof PercentModifyer;
                    case ADDITIVE_MULTIPLIER -> true;
                    case COMPOUND_MULTIPLIER -> true;
                    default -> false;
                };

                var statRounding = statType.getFormattingRounding();
                if (isPercentStat) {
                    // Percent values keep two more decimals: rounding 1 becomes 3, so 0.12345 is
                    // stored as 0.123 rather than 0.1.
                    statRounding += 2;
                }

                var value = Numbers.round(statValue, statRounding);

                if (!itemStats.containsKey(statType)) {
                    itemStats.put(statType, Maps.newHashMap());
                    itemStatsToApply.put(stat, Maps.newHashMap());
                }

                itemStats.get(statType).put(operation, value);
                itemStatsToApply.get(stat).put(operation.toString(), value);

                // Save where the rolled value sits within its random range
                if (((MythicCrucible) manager.getPlugin()).getConfiguration().isStatsSaveRatios() && opEntry.getValue() instanceof RandomDouble ranged) {
                    if (itemRatios == null) {
                        itemRatios = Maps.newLinkedHashMap();
                    }
                    var ratioMap = itemRatios.computeIfAbsent(stat, (String s) -> Maps.newHashMap());

                    double ratio = 0;
                    var rangeSpan = ranged.getMax() - ranged.getMin();
                    if (rangeSpan != 0) {
                        // Uses the rounded value: range 10 to 20 with a roll of 15 gives 0.5; a
                        // zero-width range gives 0.
                        ratio = (value - ranged.getMin()) / rangeSpan;
                    }

                    ratioMap.put(operation.toString(), ratio);
                }
            }
        }

        upgradeData.ifPresent(data -> {
            data.wrapItemStack(itemPDC);
            // Only itemStats, which feeds lore, is passed to modifyStats at the default level; the
            // container map is not passed, and generateLore repeats this from the stored level.
            data.modifyStats(itemStats, data.getDefaultLevel(), getItemData());
        });

        // Stats and ratios are written only when at least one known stat was found.
        if (!itemStatsToApply.isEmpty()) {
            itemGenerationMeta.setItemStats(itemStats);
            itemGenerationMeta.setItemRatios(itemRatios);

            itemPDC.set(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS, itemStatsToApply);
            if (itemRatios != null) {
                itemPDC.set(MobKeys.STAT_RATIOS, MobKeys.STAT_FIELD_ITEMS, itemRatios);
            }
        }

        if (!augmentationSlots.isEmpty()) {
            var augmentSlots = Maps.<AugmentSlot, Integer>newLinkedHashMap();

            for (var slot : augmentationSlots.values()) {
                // Slots whose roll is zero or less add nothing.
                var amount = slot.roll();
                if (amount > 0) {
                    augmentSlots.put(slot, amount);
                }
            }

            if (!augmentSlots.isEmpty()) {
                var augmentSlotData = Maps.<UUID, String>newLinkedHashMap();

                for (var slot : augmentSlots.entrySet()) {
                    // One entry for each rolled unit, each under a new random UUID: a GEM slot
                    // rolled as 2 gives two GEM entries.
                    for (int i = 0; i < slot.getValue(); i++) {
                        augmentSlotData.put(UUID.randomUUID(), slot.getKey().getType());
                    }
                }

                itemPDC.set(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS, augmentSlotData);
                itemGenerationMeta.setItemAugmentSlots(augmentSlotData);
            }
        }

        // Boolean options are stored as the byte 1 and are simply absent when off.
        if (this.infiniteQuiver) {
            itemPDC.set(ItemDataKeys.INFINITE_ARROWS, PersistentDataType.BYTE, (byte) 1);
        }

        if (this.preventBlockInteraction) {
            itemPDC.set(ItemDataKeys.PREVENT_BLOCK_INTERACTION, PersistentDataType.BYTE, (byte) 1);
        }

        if (type == CrucibleItemType.PAINT_BRUSH) {
            itemPDC.set(ItemDataKeys.IS_PAINT_BRUSH, PersistentDataType.BYTE, (byte) 1);
        } else if (type == CrucibleItemType.HAT) {
            // On 1.21.3+ the equippable component puts the item on the head
            if (ServerVersion.isAfterOrEq(MinecraftVersions.v1_21_3)) {
                var equippable = itemMeta.getEquippable();
                equippable.setSlot(EquipmentSlot.HEAD);
                itemMeta.setEquippable(equippable);
            } else {
                itemPDC.set(ItemDataKeys.IS_HAT, PersistentDataType.BYTE, (byte) 1);
            }
        }

        if (augmentData != null) {
            itemPDC.set(ItemDataKeys.AUGMENT, PersistentDataType.STRING, augmentData.getType());
        }

        // Socket takes precedence over remover, though the constructor already never sets both.
        if (augmentationSocketData != null) {
            itemPDC.set(ItemDataKeys.AUGMENT_SOCKET, PersistentDataType.STRING, augmentationSocketData.getType());
        } else if (augmentationRemoverData != null) {
            itemPDC.set(ItemDataKeys.AUGMENT_REMOVER, PersistentDataType.STRING, augmentationRemoverData.getType());
        }

        // Bukkit's getItemMeta returns a copy, so the container edits only reach the stack once
        // the meta is set back.
        item.setItemMeta(itemMeta);
        generateLore(dropMeta, item, itemGenerationMeta);
    }

    /**
     * Resets the name from the display name and re-renders lore from the stored container data;
     * the same stack is returned.
     */
    public ItemStack regenerateItem(PlaceholderMeta meta, ItemStack item) {
        var aItem = BukkitAdapter.adapt(item);
        aItem.name(Text.parse(mythicItem.getDisplayName()));
        generateLore(meta, item);
        return item;
    }

    /**
     * Rebuilds generation data from the container values written by applyData, so re-rendered lore
     * shows the stored rolls and rolls nothing new.
     */
    public void generateLore(PlaceholderMeta meta, ItemStack item) {
        var itemGenerationMeta = new ItemGenerationMeta();

        // A stack without meta is rendered with empty generation data.
        if (!item.hasItemMeta()) {
            generateLore(meta, item, itemGenerationMeta);
            return;
        }

        var data = item.getItemMeta().getPersistentDataContainer();

        if (data.has(MobKeys.STATS)) {
            var newItemStats = Maps.<StatType, Map<StatModifierType, Double>>newLinkedHashMap();
            var oldItemStats = data.get(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS);

            for (var statEntry : oldItemStats.entrySet()) {
                var statName = statEntry.getKey();
                // Stored names that no longer resolve to a stat are skipped.
                var maybeStat = MythicBukkit.inst().getStatManager().getStat(statName);
                if (maybeStat.isEmpty()) {
                    continue;
                }

                var statType = maybeStat.get();
                // compute always starts a new map for the stat, dropping any earlier one.
                var statMap = newItemStats.compute(statType, (x, y) -> Maps.newHashMap());
                for (var entry : statEntry.getValue().entrySet()) {
                    // Operation names were stored with toString in applyData and are turned back
                    // into enum values here.
                    var operation = StatModifierType.valueOf(entry.getKey());
                    var value = entry.getValue();

                    statMap.put(operation, value);
                }

                newItemStats.put(statType, statMap);
            }

            // The level modifier is applied only when the stack stores a level and the item has
            // upgrade data.
            if (data.has(MobKeys.LEVEL, PersistentDataType.INTEGER)) {
                this.upgradeData.ifPresent((itemUpgradeData) -> {
                    var itemLevel = data.getOrDefault(MobKeys.LEVEL, PersistentDataType.INTEGER, itemUpgradeData.getDefaultLevel());
                    itemUpgradeData.modifyStats(newItemStats, itemLevel, this.getItemData());
                });
            }

            itemGenerationMeta.setItemStats(newItemStats);
        }

        // Slot data is read only when the stack has slots.
        if (data.has(ItemDataKeys.AUGMENT_SLOTS)) {
            LinkedHashMap<UUID, String> augmentSlots = data.get(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS);
            itemGenerationMeta.setItemAugmentSlots(augmentSlots);

            if (data.has(ItemDataKeys.AUGMENT_SLOTS_DATA)) {
                LinkedHashMap<UUID, String> augmentSlotData = data.get(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA);
                itemGenerationMeta.setItemAugmentSlotData(augmentSlotData);
            }
        }

        generateLore(meta, item, itemGenerationMeta);
    }

    /**
     * Publishes the stack, the generation data and the internal name as metadata for placeholders,
     * then renders either the template or the raw lore.
     */
    public void generateLore(PlaceholderMeta meta, ItemStack item, ItemGenerationMeta itemGenerationMeta) {
        meta.setMetadata("item", item);
        meta.setMetadata("item-generation-data", itemGenerationMeta);
        meta.setMetadata("mythic-type", getMythicItem().getInternalName());

        if (loreTemplate.isPresent()) {
            loreTemplate.get().apply(this, meta, item, itemGenerationMeta);
        } else {
            if (mythicItem.getLoreRaw() == null) {
                // No raw lore and no template leaves the stack's lore untouched.
                return;
            }

            var itemMeta = item.getItemMeta();
            var loreBuilder = new ArrayList<Component>();

            for (PlaceholderString pl : mythicItem.getLoreRaw()) {
                String loreString = pl.get(meta);

                // Placeholders resolve before special characters are parsed, so text produced by a
                // placeholder is parsed too.
                loreString = SkillString.parseMessageSpecialChars(loreString);

                if (loreString.contains("{")) {
                    Matcher pMatcher = Patterns.LoreRanges.matcher(loreString);
                    while (pMatcher.find()) {
                        int min = Integer.parseInt(pMatcher.group(1));
                        int max = Integer.parseInt(pMatcher.group(2));
                        // The range's first group is the minimum and its second the maximum; min 3
                        // and max 5 give a draw bound of 3, added to 3.
                        int num = Numbers.randomInt(max - min + 1) + min;
                        // replace changes every copy of the same range text to one number.
                        loreString = loreString.replace(pMatcher.group(0), "" + num);
                    }
                }

                // One config line can hold several lore lines separated by newlines.
                for (String loreLine : loreString.split("\n")) {
                    loreBuilder.add(Text.parse(loreLine));
                }
            }

            // Sets lore on the stack itself, not on a detached meta copy.
            item.lore(loreBuilder);
        }
    }

    @Override
    public String getDisplayName() {
        return mythicItem.getDisplayName();
    }

    /**
     * The Method that returns if the CrucibleItem doesn't get dropped
     *
     * @return Boolean
     */
    public boolean preventDropping() {
        return preventDropping;
    }

    /**
     * The Method that returns if the CrucibleItem gets destroyed on drop
     *
     * @return Boolean
     */
    public boolean destroyOnDrop() {
        return destroyOnDrop;
    }

    /**
     * The Method that returns wether the CrucibleItem uses the AmmoSystem or not
     *
     * @return Boolean
     */
    public boolean getUseAmmoSystem() {
        return this.ammo != null;
    }

    /**
     * Upgrades by a single level.
     */
    public boolean upgradeItem(ItemMeta meta) {
        return upgradeItem(meta, 1);
    }

    /**
     * Returns false when the item has no upgrade data; otherwise the upgrade data decides and
     * edits the given meta.
     */
    public boolean upgradeItem(ItemMeta meta, int levels) {
        if (this.upgradeData.isEmpty()) {
            return false;
        }

        return this.upgradeData.get().upgradeItem(meta, levels);
    }

    /**
     * Appends, so mechanics run in config order within a trigger.
     */
    private void saveSkill(SkillTrigger trigger, SkillMechanic skill) {
        if (!this.mechanics.containsKey(trigger)) {
            this.mechanics.put(trigger, new LinkedList<>());
        }
        this.mechanics.get(trigger).add(skill);
    }

    @Override
    public boolean hasSkills(SkillTrigger trigger) {
        // True only for triggers that have at least one saved mechanic; timer skills never count.
        return this.mechanics.containsKey(trigger);
    }

    @Override
    public Map<SkillTrigger, Queue<SkillMechanic>> getSkills() {
        // Returns the live map, so changes by callers affect this item.
        return this.mechanics;
    }

    @Override
    public Optional<Queue<SkillMechanic>> getSkills(SkillTrigger trigger) {
        // Empty when no mechanic uses the trigger.
        return Optional.ofNullable(this.mechanics.getOrDefault(trigger, null));
    }

    @Override
    public boolean hasTimerSkills() {
        return this.timerMechanics != null;
    }

    @Override
    public Queue<SkillMechanic> getTimerSkills() {
        // Null when no timer skill was loaded; check hasTimerSkills first.
        return this.timerMechanics;
    }
}
