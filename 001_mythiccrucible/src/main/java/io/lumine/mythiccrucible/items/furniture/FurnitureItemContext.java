/*
 * Turns one item's "Furniture" config into a reusable definition and uses it to place, remove,
 * rotate and re-create that furniture in the world. The constructor parses entity type, placement,
 * orientation, model, drops, seats, barrier and light offsets, states, skills and default
 * variables into fields. Player placement checks the attach face, the supporting block and whether
 * the spot fits, fires a cancellable event, then calls placeFrame. placeFrame spawns the frame
 * entity, tags blocks, and adds a hitbox, barriers, lights and seats. Removal runs the same steps
 * in reverse. Skills are split by trigger, with separate timer and random-tick lists that outside
 * callers drive through runTimerSkills and runRandomTickSkills.
 */
package io.lumine.mythiccrucible.items.furniture;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.skills.IParentSkill;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillTrigger;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.adapters.BukkitBlockMatcher;
import io.lumine.mythic.bukkit.adapters.BukkitItemStack;
import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.types.EnumProp;
import io.lumine.mythic.bukkit.utils.items.ItemUtils;
import io.lumine.mythic.bukkit.utils.numbers.Numbers;
import io.lumine.mythic.bukkit.utils.particles.Particle;
import io.lumine.mythic.bukkit.utils.serialize.BlockLocus;
import io.lumine.mythic.bukkit.utils.serialize.Chroma;
import io.lumine.mythic.bukkit.utils.serialize.Direction;
import io.lumine.mythic.bukkit.utils.serialize.Locus;
import io.lumine.mythic.bukkit.utils.serialize.Orient;
import io.lumine.mythic.core.config.MythicLineConfigImpl;
import io.lumine.mythic.core.config.Scope;
import io.lumine.mythic.core.drops.DropMetadataImpl;
import io.lumine.mythic.core.drops.DropTable;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.logging.MythicLogger.DebugLevel;
import io.lumine.mythic.core.skills.SkillMechanic;
import io.lumine.mythic.core.skills.SkillMetadataImpl;
import io.lumine.mythic.core.skills.SkillTriggers;
import io.lumine.mythic.core.skills.TriggeredSkill;
import io.lumine.mythic.core.skills.variables.Variable;
import io.lumine.mythic.core.skills.variables.VariableRegistry;
import io.lumine.mythic.core.skills.variables.VariableUtils;
import io.lumine.mythic.core.utils.MythicGson;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.events.MythicFurniturePlaceEvent;
import io.lumine.mythiccrucible.events.MythicFurnitureRemoveEvent;
import io.lumine.mythiccrucible.events.MythicFurnitureRotateEvent;
import io.lumine.mythiccrucible.generation.ItemGenerationData;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.ItemDataKeys;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.items.SkillHolder;
import io.lumine.mythiccrucible.items.blocks.RandomTickSkill;
import io.lumine.mythiccrucible.items.furniture.types.ArmorStandFurniture;
import io.lumine.mythiccrucible.items.furniture.types.DisplayFurniture;
import io.lumine.mythiccrucible.items.furniture.types.ItemFrameFurniture;
import io.lumine.mythiccrucible.items.furniture.types.ModelEngineFurniture;
import io.lumine.mythiccrucible.skills.ItemSkillTriggers;
import io.lumine.mythiccrucible.utils.CustomBlockData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Rotation;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Light;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Each Furniture this class places is built with a reference to it (new Furniture(this, frame)),
 * so the offsets, states, skills and hitbox settings held here apply to every placed copy of this
 * item.
 */
public class FurnitureItemContext implements SkillHolder {

    /**
     * Global setting, read when the Type key is missing or cannot be parsed. It yields DISPLAY
     * when the setting itself is unset.
     */
    private static final EnumProp<FurnitureEntityType> DEFAULT_FURNITURE_TYPE = Property.Enum(
            Scope.CONFIG_ITEMS, FurnitureEntityType.class, "Configuration.Furniture.DefaultType", FurnitureEntityType.DISPLAY
    );

    @Getter
    private final ItemManager manager;
    /* Items */
    @Getter
    private final CrucibleItem item;
    /* Configurations */
    @Getter
    private final MythicConfig config;
    /**
     * Parsed from Type. It is forced to ITEM_FRAME when placement is HANGING, whatever Type says.
     */
    @Getter
    private FurnitureEntityType furnitureEntityType;
    /**
     * Chosen from the entity type. ARMOR_STAND, MODEL_ENGINE and DISPLAY have their own class, and
     * every other value uses ItemFrameFurniture.
     */
    @Getter
    private FurnitureFrame furnitureFrame;
    /**
     * Falls back to the item's own material when Material is unset or is not a valid Material
     * name.
     */
    @Getter
    private Material material;
    /**
     * Left null when Model is a plain number. Replaced by the generated model key when generation
     * data is registered and Model was absent or implicitly generated.
     */
    @Getter
    private NamespacedKey itemModel;
    /**
     * Stays 0 unless Model is numeric or CustomModelData is set. getFurnitureItem applies it only
     * when it is above 0.
     */
    @Getter
    private int customModelData;
    /* Placement */
    @Getter
    private FurniturePlacement placement;
    @Getter
    private FurnitureOrientation orientation;
    /**
     * Built from Replaceable (default "#replaceable"). Blocks it matches count as empty in
     * isBlockEmpty, so furniture can be placed over them.
     */
    private BukkitBlockMatcher placeableOn;
    /**
     * Set from Color or DefaultColor. Used when a placement passes no color, and by both
     * getFurnitureItem overloads when no color is given.
     */
    private Chroma furnitureColor;
    /* Configuration */
    @Getter
    private final FurnitureState defaultState;
    /**
     * Named extra states from the States section, keyed by section key. The default state is held
     * separately and is not in this map.
     */
    @Getter
    private final Map<String, FurnitureState> states = Maps.newConcurrentMap();
    @Getter
    private int health = 3;
    @Getter
    private boolean colorable;
    @Getter
    private boolean snapToBlock;
    @Getter
    private boolean lockRotation;
    @Getter
    private boolean rotatable;
    @Getter
    private boolean diagonalable = false;
    @Getter
    private boolean glowingItem;
    /**
     * Stays null unless the Cullable key is present, so callers can tell "unset" apart from an
     * explicit false.
     */
    @Getter
    private Boolean cullable = null;
    /**
     * When true, placement needs a solid block on the attach face, and torches, solid blocks and
     * non-water liquids in the way block placement. When false, placing without a solid support
     * returns true and spawns nothing.
     */
    private boolean isSolid = true;
    /**
     * The constructor always overwrites this from CanPlaceUnderwater (default false). When true,
     * water in the target block counts as empty.
     */
    private boolean isWaterloggable = true;
    /**
     * Overwritten from CanPlaceOnSlabs, then forced false for item frames, or when barriers,
     * lights or any state barriers are configured.
     */
    private boolean isSlabbable = true;
    /**
     * Hitbox sizes from Hitbox.Height and Hitbox.Width. They default to 1 when the default state
     * has no barriers and to 0 otherwise.
     */
    private float hitboxHeight = 0.0f;
    private float hitboxWidth = 0.0f;
    /**
     * True only when both hitbox sizes are above 0. It controls both spawnHitbox and checkHitbox.
     */
    @Getter
    private Boolean hasHitbox = false;
    /**
     * One Orient per Seats entry: an offset from the base block plus a direction whose yaw is
     * added to the placement yaw in placeFrame.
     */
    private Collection<Orient> seatOffsets = Sets.newConcurrentHashSet();
    @Getter
    private Optional<DropTable> inventory = Optional.empty();
    /**
     * True when the default state has barriers or lights, or any seats are configured. placeFrame
     * skips barrier, light and seat spawning entirely when this is false.
     */
    private boolean hasExtras = false;
    @Getter
    private ConnectableFurniture connectable;
    /**
     * Defaults to true only when no Drops list is configured. DropSelf overrides it either way.
     */
    @Getter
    private Boolean dropSelf;
    @Getter
    private DropTable dropTable;
    /**
     * Skills that are neither timer nor random-tick skills, grouped by their trigger. runSkills
     * and getSkills look them up by trigger.
     */
    private Map<SkillTrigger, Queue<SkillMechanic>> mechanics = Maps.newConcurrentMap();
    /**
     * Stays null until the first ~onTimer skill loads. hasTimerSkills relies on that null.
     */
    private Queue<SkillMechanic> timerMechanics = null;
    /**
     * Stays null until the first ~onRandomTick skill loads. hasRandomTickSkills relies on that
     * null.
     */
    private List<RandomTickSkill> randomTickSkills = null;
    /**
     * forceTracking comes from Tracked. It defaults to true when variables are kept on drop or
     * default variables exist, so such furniture is tracked even without timer or random-tick
     * skills.
     */
    public final boolean forceTracking, keepVariablesOnDrop;
    /**
     * Null when there is no Variables section. When present, it is copied into each new
     * Furniture's variables before any caller-supplied registry.
     */
    @Getter private final ImmutableMap<String, Variable> defaultVariables;

    /**
     * Null until at least one KillMessages entry is loaded. hasKillMessages checks for both null
     * and empty.
     */
    protected List<PlaceholderString> killMessages;

    /**
     * Passed into the synthetic BlockPlaceEvent in isBlockEmpty, so other listeners judge the spot
     * as if a barrier block were being placed there.
     */
    private final ItemStack barrierCheckItem = new ItemStack(Material.BARRIER);

    /**
     * Reads every setting once. Its order matters: placement decides the orientation default and
     * can force the entity type; the model result feeds generation; barrier offsets decide the
     * hitbox default; and the default state must exist before the hitbox and extras checks.
     */
    public FurnitureItemContext(ItemManager manager, CrucibleItem item) {
        this.manager = manager;
        this.item = item;

        // Used to name the furniture drop table ("Furniture:" + name).
        String internalName = item.getMythicItem().getInternalName();
        // Every key below is read from this nested section, except the Model fallback and
        // FurnitureSkills, which come from the item's top-level config.
        this.config = item.getMythicItem().getConfig().getNestedConfig("Furniture");

        // An unknown Type name prints a stack trace and falls back to the global default type
        // rather than failing the item.
        FurnitureEntityType defaultFurnitureType = DEFAULT_FURNITURE_TYPE.get();
        String strFurnitureEntityType = this.config.getString("Type", defaultFurnitureType.toString());
        try {
            this.furnitureEntityType = FurnitureEntityType.fromName(strFurnitureEntityType.toUpperCase());
        } catch (Exception ex) {
            ex.printStackTrace();
            this.furnitureEntityType = DEFAULT_FURNITURE_TYPE.get();
        }

        // An invalid or missing Placement quietly becomes FLOOR.
        String strPlacement = this.config.getString("Placement", "FLOOR");
        try {
            this.placement = FurniturePlacement.valueOf(strPlacement.toUpperCase());
        } catch (Exception | Error ex) {
            this.placement = FurniturePlacement.FLOOR;
        }
        // The orientation default depends on the placement that was just resolved, and an invalid
        // value falls back to that same default.
        String strOrientation = this.config.getString("Orientation", this.placement.getDefaultOrientation().toString());
        try {
            this.orientation = FurnitureOrientation.valueOf(strOrientation.toUpperCase());
        } catch (Exception | Error ex) {
            this.orientation = this.placement.getDefaultOrientation();
        }

        // Runs after Type has been parsed, so HANGING always wins over the configured Type.
        if (this.placement == FurniturePlacement.HANGING) {
            this.furnitureEntityType = FurnitureEntityType.ITEM_FRAME;
        }

        // The matcher string is resolved by the Mythic bootstrap and cast to the Bukkit
        // implementation that isBlockEmpty calls matches on.
        String placeableOn = this.config.getString("Replaceable", "#replaceable");
        this.placeableOn = (BukkitBlockMatcher) MythicBukkit.inst().getBootstrap().getBlockMatcher(placeableOn);

        FurnitureFrame frame;
        // The frame object handles spawning and rotating the entity. Each implementation receives
        // this context and the Furniture section.
        switch (this.furnitureEntityType) {
            case ARMOR_STAND:
                frame = new ArmorStandFurniture(this, this.config);
                break;
            case MODEL_ENGINE:
                frame = new ModelEngineFurniture(this, this.config);
                break;
            case DISPLAY:
                frame = new DisplayFurniture(this, this.config);
                break;
            default:
                frame = new ItemFrameFurniture(this, this.config);
                break;
        }
        this.furnitureFrame = frame;
        // The default is the item's material name, so a missing Material key gives the same
        // material as the item.
        String strFurnitureMaterial = this.config.getString("Material", item.getMythicItem().getMaterial().toString());
        try {
            this.material = Material.valueOf(strFurnitureMaterial.toUpperCase());
        } catch (Exception | Error ex) {
            this.material = item.getMythicItem().getMaterial();
        }

        // A Model key in the Furniture section takes priority over the item's own Model. Both may
        // be absent, which gives null.
        String model = this.config.getString("Model", item.getMythicItem().getConfig().getString("Model"));

        boolean implicitGeneration = false;
        // With no Model, getGeneratedItemModel is used. Generation data registered below can still
        // replace this value.
        if (model == null) {

            // No model given, use the item's own or generated item model
            this.itemModel = this.getGeneratedItemModel();

        } else {

            // A numeric Model such as "1234" sets customModelData to 1234 and clears itemModel. A
            // CustomModelData key, read just after this block, still overrides that number.
            OptionalInt maybeNumber = Numbers.parseInteger(model);
            if (maybeNumber.isPresent()) {
                this.customModelData = maybeNumber.getAsInt();
                // Overwrite implicit item model generation
                this.itemModel = null;
            } else if (MythicCrucible.inst().getConfiguration().doImplicitGeneration()) {
                // Add item folder if an entire model path has not been given
                if (MythicCrucible.inst().getConfiguration().prependItemFolderForGeneration() && !model.startsWith("item/")) {
                    // With prepending on, "chair" becomes "item/chair", while "item/chair" is left
                    // as is. The path is then written to Generation.Model, so the Generation check
                    // below registers generation data for it.
                    model = "item/" + model;
                }
                // Records that the model came from implicit generation, so the generated key later
                // replaces itemModel.
                implicitGeneration = true;
                this.config.set("Generation.Model", model);
            } else {
                // Without implicit generation the model is used as a key directly: "chair" becomes
                // "minecraft:chair", and "pack:chair" is kept.
                if (!model.contains(":")) {
                    model = "minecraft:" + model;
                }
                this.itemModel = NamespacedKey.fromString(model);
            }
        }

        // Explicit custom model data
        this.customModelData = this.config.getInt("CustomModelData", this.customModelData);

        // Health defaults to 3. The remaining flags come straight from their keys with the
        // defaults shown.
        this.health = this.config.getInt("Health", 3);
        this.colorable = this.config.getBoolean("Colorable", false);
        this.snapToBlock = this.config.getBoolean("SnapToBlock", true);
        this.rotatable = this.config.getBoolean("CanRotate", true);
        this.diagonalable = this.config.getBoolean("Diagonalable", false);
        this.glowingItem = this.config.getBoolean("GlowingItem", false);
        // Cullable is read only when present, so cullable stays null otherwise.
        if (this.config.isSet("Cullable")) {
            this.cullable = this.config.getBoolean("Cullable", true);
        }

        // Both keys default to false, which replaces the field initializers of true.
        this.isWaterloggable = this.config.getBoolean("CanPlaceUnderwater", false);
        this.isSlabbable = this.config.getBoolean("CanPlaceOnSlabs", false);

        // Connection behavior exists only when ConnectionModels is set. Every place and remove
        // path checks connectable for null first.
        if (this.config.isSet("ConnectionModels")) {
            this.connectable = new ConnectableFurniture(this.config);
        }

        // A non-empty Inventory list becomes a drop table, exposed through the Optional getter. An
        // empty list leaves it empty.
        List<String> inv = this.config.getStringList("Inventory");
        if (!inv.isEmpty()) {
            this.inventory = Optional.of(new DropTable(item.getMythicItem().getFile().getAbsolutePath(), "Furniture:" + item.getMythicItem().getInternalName(), inv, true));
        }

        // Reads Color or DefaultColor. When neither is set, furnitureColor stays null and items
        // keep their uncolored look.
        String color = this.config.getString(new String[]{"Color", "DefaultColor"}, null);
        if (color != null) {
            this.furnitureColor = Chroma.of(color);
        }

        // Example: with no Drops key, the table is empty and dropSelf defaults to true, so the
        // furniture drops only its own item. With "Drops: [...]", the table is used and dropSelf
        // defaults to false.
        List<String> drops;
        boolean dropSelfDefault;
        if (this.config.isSet("Drops")) {
            drops = this.config.getStringList("Drops");
            dropSelfDefault = false;
        } else {
            drops = Lists.newArrayList();
            dropSelfDefault = true;
        }

        // The drop table path is empty when the section has no backing file.
        String dtFilePath = this.config.getFile() == null ? "" : this.config.getFile().getAbsolutePath();
        this.dropTable = new DropTable(dtFilePath, "Furniture:" + internalName, drops, true);
        this.dropSelf = this.config.getBoolean("DropSelf", dropSelfDefault);

        // Seats
        List<String> seats = this.config.getStringList("Seats");
        // Each seat string is deserialized with a default of offset 0,0,0, yaw 180 and pitch 0 for
        // any parts it does not give.
        for (String seat : seats) {
            Orient loci = Orient.deserialize(seat, Orient.of(0.0, 0.0, 0.0, 180.0f, 0.0f));
            this.seatOffsets.add(loci);
        }

        // Barriers
        List<String> barriers = this.config.getStringList("Barriers");
        // Barrier offsets are collected here and handed to the default state rather than kept in a
        // field.
        Collection<BlockLocus> barrierOffsets = Sets.newConcurrentHashSet();
        for (String barrier : barriers) {
            barrierOffsets.add(BlockLocus.deserialize(barrier));
        }

        // Lights
        List<String> lights = this.config.getStringList("Lights");
        Map<BlockLocus, Integer> lightOffsets = Maps.newConcurrentMap();
        // Each entry is "<offset> <level>". The first token is deserialized as a BlockLocus and
        // the second parsed as an int. Entries with a missing token, a bad offset or a non-integer
        // level are dropped by the catch.
        for (String light : lights) {
            try {
                String[] split = light.split(" ");
                BlockLocus offset = BlockLocus.deserialize(split[0]);
                int lightLevel = Integer.parseInt(split[1]);
                lightOffsets.put(offset, lightLevel);
            } catch (Exception | Error ex) {
                // Malformed light entries are skipped
            }
        }

        // Kill messages, loaded if one or more messages exist
        List<String> killMessages = this.config.getStringList("KillMessages");
        // The killMessages field stays null when no messages are configured, which hasKillMessages
        // depends on.
        if (killMessages != null && !killMessages.isEmpty()) {
            MythicLogger.debug(DebugLevel.SKILL, "Loading furniture kill messages...");
            if (this.killMessages == null) this.killMessages = new ArrayList<>();
            killMessages.forEach(message -> this.killMessages.add(PlaceholderString.of(message)));
        }

        // This is also reached when the implicit-generation branch above wrote Generation.Model.
        // The data is registered with the pack generation manager.
        if (this.config.isSet("Generation")) {
            ItemGenerationData itemGenerationData = new ItemGenerationData(manager, this);
            ((MythicCrucible) manager.getPlugin()).getPackGenerationManager().registerItemGenerationData(itemGenerationData);

            // Use the generated item model if none was given, or if Model was generated implicitly
            if (model == null || implicitGeneration) {
                // An explicit key or numeric Model keeps its own itemModel. Only an absent Model
                // or an implicitly generated one takes the generated key.
                this.itemModel = itemGenerationData.getItemModelData().getNamespacedKey();
            }
        }

        // Block / Furniture Pre-Requisites
        this.isSolid = this.config.getBoolean("IsSolid", true);

        // Default state
        String defaultStateName = this.config.getString("DefaultState", "DEFAULT");
        // The default state takes the parsed custom model data, glow flag, barriers and lights.
        // placeFrame, fits and the hitbox default all use it.
        this.defaultState = new FurnitureState(this, defaultStateName, this.furnitureFrame, this.customModelData, true, this.glowingItem, barrierOffsets, lightOffsets);

        // Example: with no barriers and no Hitbox keys, the size is 1 by 1, so an Interaction
        // hitbox spawns. With barriers, the size is 0 by 0 and no hitbox spawns unless both Hitbox
        // sizes are set above 0.
        int hitboxDefault = this.defaultState.getBarrierOffsets().isEmpty() ? 1 : 0;
        this.hitboxHeight = (float) this.config.getDouble("Hitbox.Height", hitboxDefault);
        this.hitboxWidth = (float) this.config.getDouble("Hitbox.Width", hitboxDefault);
        if (this.hitboxHeight > 0 && this.hitboxWidth > 0) {
            this.hasHitbox = true;
        }
        // Seats count as extras even though they are not part of a state.
        if (!this.defaultState.getBarrierOffsets().isEmpty() || !lightOffsets.isEmpty() || !seatOffsets.isEmpty()) {
            this.hasExtras = true;
        }

        // Every key under States becomes its own FurnitureState, built from the same section.
        if (this.config.isSet("States")) {
            Set<String> states = this.config.getKeys("States");
            for (String state : states) {
                FurnitureState furnitureState = new FurnitureState(this, this.config, state);
                this.states.put(state, furnitureState);

                // A state with barriers turns off slab placement for the whole item.
                if (!furnitureState.getBarrierOffsets().isEmpty()) {
                    this.isSlabbable = false;
                }
            }
        }
        // Uses the raw Barriers and Lights lists, so any configured entry disables slab placement,
        // even one the lights loop skipped.
        if (this.furnitureEntityType == FurnitureEntityType.ITEM_FRAME || !barriers.isEmpty() || !lights.isEmpty()) {
            this.isSlabbable = false;
        }

        MythicBukkit.inst().getSkillManager();

        // Skills are read from the item's top-level FurnitureSkills list, not from the Furniture
        // section.
        List<String> skills = item.getMythicItem().getConfig().getStringList("FurnitureSkills");

        // A line whose mechanic cannot be resolved is only logged at debug level and skipped.
        for (String s : skills) {
            MythicLogger.debug(DebugLevel.SKILL_CHECK, "Loading mechanic line: {0}", s);
            s = MythicLineConfigImpl.unparseBlock(s);
            SkillMechanic ms = MythicBukkit.inst().getSkillManager().getMechanic(s);
            int interval = 1;
            if (ms != null) {
                MythicLogger.debug(DebugLevel.SKILL_CHECK, "Base skill found.");
                //checking if skill is Timer or Regular
                if (s.contains("~onTimer")) {
                    // Timer lines go only to timerMechanics, never to the trigger map, so they run
                    // only through runTimerSkills.
                    MythicLogger.debug(DebugLevel.SKILL_CHECK, "SkillTrigger is Timer. Assigning skill to Timer...");
                    //retrieve tick interval for Timer mechanic
                    Pattern Rpattern = Pattern.compile("~onTimer:([0-9]+)");
                    // Example: "~onTimer:20" gives an interval of 20. "~onTimer" without digits
                    // makes find fail, so group throws, the error is logged and the skill is
                    // skipped.
                    Matcher Rmatcher = Rpattern.matcher(s);
                    Rmatcher.find();
                    try {
                        // The parsed interval is stored on the mechanic itself; runTimerSkills
                        // reads it back with getTimerInterval.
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
                    this.timerMechanics.add(ms);
                } else {
                    // Random-tick lines also stay out of the trigger map and are wrapped with
                    // their interval in a RandomTickSkill.
                    if (s.contains("~onRandomTick")) {
                        MythicLogger.debug(DebugLevel.SKILL_CHECK, "SkillTrigger is RandomTick. Assigning skill to RandomTick...");
                        // Used when no number follows the tag: "~onRandomTick" gives 4096, and
                        // "~onRandomTick:100" gives 100.
                        int rtInterval = 4096;
                        Pattern rtPattern = Pattern.compile("~onRandomTick:([0-9]+)");
                        Matcher rtMatcher = rtPattern.matcher(s);
                        // Unlike the timer case, a missing number is allowed here. Only a number
                        // that fails to parse, such as one too large for an int, skips the skill.
                        if (rtMatcher.find()) {
                            try {
                                rtInterval = Integer.parseInt(rtMatcher.group(1));
                            } catch (Exception e) {
                                MythicLogger.error("Error parsing RandomTick skill, invalid interval specified (must be an integer). Skill=" + s);
                                continue;
                            }
                        }
                        MythicLogger.debug(DebugLevel.SKILL_CHECK, "Skill set on random tick with interval {0}", rtInterval);
                        if (this.randomTickSkills == null) {
                            this.randomTickSkills = new ArrayList<>();
                        }
                        this.randomTickSkills.add(new RandomTickSkill(ms, rtInterval));
                    } else {
                        MythicLogger.debug(DebugLevel.SKILL_CHECK, "SkillTrigger is NOT Timer. Assigning skill to regular skill tree...");
                        // Every other mechanic is filed under its own declared trigger for
                        // runSkills.
                        this.saveSkill(ms.getTrigger(), ms);
                    }
                }
            } else MythicLogger.debug(DebugLevel.SKILL_CHECK, "Base skill was not found.");
        }

        // Also feeds the forceTracking default computed right after the variables.
        this.keepVariablesOnDrop = this.config.getBoolean("KeepVariablesOnDrop", false);

        // Both checks are needed: a scalar value under Variables is set but is not a section, and
        // then defaultVariables stays null.
        if (this.config.isSet("Variables") && this.config.isConfigurationSection("Variables")) {
            VariableRegistry defaultVariablesRegistry = new VariableRegistry();
            for (String node : this.config.getKeys("Variables")) {
                String innerNode = "Variables." + node;
                String value = this.config.getString(innerNode);
                // Each key's string value is turned into a typed Variable by its prefix, and the
                // key is kept as the variable name.
                defaultVariablesRegistry.put(node, VariableUtils.createVariableFromPrefixedValue(value));
            }
            this.defaultVariables = defaultVariablesRegistry.asMap();
        } else this.defaultVariables = null;

        // Tracked
        this.forceTracking = this.config.getBoolean("Tracked", this.keepVariablesOnDrop || this.defaultVariables != null);
    }

    /**
     * Helper method to get the itemModel that may get generated later
     */
    public NamespacedKey getGeneratedItemModel() {
        // Returns the item's own model key first, then its generation data's key, else null. The
        // constructor calls this before its own generation data is registered, so a
        // Furniture-level Generation section can still replace the result later.
        NamespacedKey existingItemModel = this.item.getMythicItem().getItemModel();
        if (existingItemModel != null) return existingItemModel;
        if (this.item.getGenerationData() != null && this.item.getGenerationData().getItemModelData() != null) {
            return this.item.getGenerationData().getItemModelData().getNamespacedKey();
        }
        return null;
    }

    /**
     * Creates the per-trigger queue on first use. Skills for one trigger stay in config order,
     * which TriggeredSkill receives as a queue.
     */
    private void saveSkill(SkillTrigger trigger, SkillMechanic skill) {
        if (!this.mechanics.containsKey(trigger)) {
            this.mechanics.put(trigger, new LinkedList<>());
        }
        this.mechanics.get(trigger).add(skill);
    }

    /* Placement */
    public boolean place(Player player, Block block) {
        // Player overloads default to face UP, no color and no variable registry. All of them end
        // in the five-argument version.
        return this.place(player, block, BlockFace.UP, null);
    }

    public boolean place(Player player, Block block, Chroma color) {
        return this.place(player, block, BlockFace.UP, color);
    }

    public boolean place(Player player, Block block, BlockFace face) {
        return this.place(player, block, face, null);
    }

    public boolean place(Player player, Block block, BlockFace face, Chroma color) {
        return this.place(player, block, face, color, null);
    }

    /**
     * Player placement. The steps run in order: resolve the attach face, check the support block,
     * check the fit, fire the cancellable event, spawn the frame, run BLOCK_PLACE skills, then
     * register. A player hears the villager "no" sound on every refusal after face resolution.
     */
    public boolean place(Player player, Block block, BlockFace face, Chroma color, VariableRegistry registry) {

        // Must Wall / Any / Ceiling
        if (this.placement == FurniturePlacement.ANY) {
            // ANY flips the clicked face, so clicking the top of a block (UP) attaches to DOWN,
            // the block below.
            face = face.getOppositeFace();
        } else if (this.orientation == FurnitureOrientation.STATIC) {
            // STATIC always attaches to the floor below, and FLIPPED always attaches to the
            // ceiling above, whatever face was clicked.
            face = BlockFace.DOWN;
        } else if (this.orientation == FurnitureOrientation.FLIPPED) {
            face = BlockFace.UP;
        } else {
            // For other orientations only side faces work: clicking EAST attaches to WEST. A top
            // or bottom click returns false with no sound.
            if (this.placement == FurniturePlacement.ANY || !(face == BlockFace.DOWN || face == BlockFace.UP)) {
                face = face.getOppositeFace();
            } else return false;
        }

        // The block on the attach face must be solid. If it is not, solid furniture is refused,
        // and non-solid furniture returns true without spawning anything.
        if (block.getRelative(face).getType().isSolid()) { // Valid surface to attach to
        } else if (this.isSolid) {
            player.playSound(block.getLocation(), "entity.villager.no", 1, 1);
            return false;
        } else {
            return true;
        }

        // The fit check uses the player's yaw, the same yaw later used to rotate barrier, light
        // and seat offsets.
        if (!this.fits(player, block, player.getLocation().getYaw())) {
            player.playSound(block.getLocation(), "entity.villager.no", 1, 1);
            return false;
        }

        // The event carries the resolved face, yaw and requested color. Any listener can cancel
        // placement here, before anything is spawned.
        float yaw = player.getLocation().getYaw();
        MythicFurniturePlaceEvent event = new MythicFurniturePlaceEvent(player, this, block, face, yaw, color);
        Events.call(event);
        if (event.isCancelled()) {
            player.playSound(block.getLocation(), "entity.villager.no", 1, 1);
            return false;
        }

        // Fall back to the default color
        if (color == null) color = this.furnitureColor;

        // The color has already fallen back to the item default, so both the frame and the
        // Furniture see the final color.
        Entity frame = this.placeFrame(block, face, yaw, color);
        Furniture furniture = new Furniture(this, frame);
        if (this.defaultVariables != null) furniture.getVariables().putAll(this.defaultVariables);
        // The registry's entries are added after the defaults, so a dropped item's saved variables
        // are applied on top of the configured ones.
        if (registry != null) furniture.getVariables().putAll(registry.asMap());

        // BLOCK_PLACE skills run before registration, with the player as trigger. Their cancel
        // result is ignored, so placement still completes.
        this.runSkills(furniture, SkillTriggers.BLOCK_PLACE, furniture.getLocation(), BukkitAdapter.adapt(player), null);

        this.manager.getFurnitureManager().registerFurniture(furniture);

        // The new piece updates its own connection state first and then its neighbors'.
        if (this.connectable != null) {
            connectable.updateState(frame, this);
            connectable.updateSurrounding(frame, this);
        }

        return true;
    }

    /**
     * Non-player overloads: the caller supplies the yaw, the face defaults to UP, and there is no
     * color or registry.
     */
    public boolean place(Block block, float yaw) {
        return this.place(block, BlockFace.UP, yaw, null);
    }

    public boolean place(Block block, float yaw, Chroma color) {
        return this.place(block, BlockFace.UP, yaw, color);
    }

    public boolean place(Block block, BlockFace face, float yaw) {
        return this.place(block, face, yaw, null);
    }

    public boolean place(Block block, BlockFace face, float yaw, Chroma color) {
        return this.place(block, face, yaw, color, null);
    }

    /**
     * Non-player placement. It fires no event and plays no sound, and it passes a null player to
     * fits, which skips the BlockPlaceEvent check and the particles.
     */
    public boolean place(Block block, BlockFace face, float yaw, Chroma color, VariableRegistry registry) {

        // Must Wall / Any / Ceiling
        if (this.placement == FurniturePlacement.FLOOR) {
            // Here the face comes from placement, not orientation: FLOOR attaches below and
            // CEILING above, whatever face is passed.
            face = BlockFace.DOWN;
        } else if (this.placement == FurniturePlacement.CEILING) {
            face = BlockFace.UP;
        } else {
            // Any other placement needs a side face and attaches to its opposite. UP or DOWN
            // returns false.
            if (!(face == BlockFace.DOWN || face == BlockFace.UP)) {
                face = face.getOppositeFace();
            } else return false;
        }

        // If the support is not solid, solid furniture returns false, and non-solid furniture
        // returns true without spawning anything.
        if (block.getRelative(face).getType().isSolid()) { // Valid surface to attach to
        } else return !this.isSolid;

        if (!this.fits(null, block, yaw)) return false;

        // The color is passed as given, with no fallback to furnitureColor, unlike player
        // placement.
        Entity frame = this.placeFrame(block, face, yaw, color);
        Furniture furniture = new Furniture(this, frame);
        if (this.defaultVariables != null) furniture.getVariables().putAll(this.defaultVariables);
        if (registry != null) furniture.getVariables().putAll(registry.asMap());

        this.runSkills(furniture, SkillTriggers.BLOCK_PLACE, furniture.getLocation(), null, null);

        this.manager.getFurnitureManager().registerFurniture(furniture);

        if (this.connectable != null) {
            connectable.updateState(frame, this);
            connectable.updateSurrounding(frame, this);
        }

        return true;
    }

    /**
     * Skips the support check, the fit check and events, so it can overwrite whatever occupies the
     * spot. It returns null only when a wall-type placement gets UP or DOWN. No variable registry
     * is applied.
     */
    public Furniture placeForced(Block block, BlockFace face, float yaw, Chroma color) {

        // Must Wall / Any / Ceiling
        if (this.placement == FurniturePlacement.FLOOR) {
            // Uses the same face rules as non-player placement, so reinitialized furniture
            // attaches the same way as newly placed furniture.
            face = BlockFace.DOWN;
        } else if (this.placement == FurniturePlacement.CEILING) {
            face = BlockFace.UP;
        } else {
            if (!(face == BlockFace.DOWN || face == BlockFace.UP)) {
                face = face.getOppositeFace();
            } else return null;
        }

        // Spawning, BLOCK_PLACE skills, registration and connection updates match the normal
        // placement paths.
        Entity frame = this.placeFrame(block, face, yaw, color);
        Furniture furniture = new Furniture(this, frame);
        if (this.defaultVariables != null) furniture.getVariables().putAll(this.defaultVariables);

        this.runSkills(furniture, SkillTriggers.BLOCK_PLACE, furniture.getLocation(), null, null);

        this.manager.getFurnitureManager().registerFurniture(furniture);

        if (this.connectable != null) {
            connectable.updateState(frame, this);
            connectable.updateSurrounding(frame, this);
        }

        return furniture;
    }

    /* Removal */
    public boolean remove(Furniture furniture, Entity breaker) {
        // Default removal runs break skills and drops, and spills any stored inventory.
        return this.remove(furniture, breaker, true, true);
    }

    /**
     * Returns false when the event or a BLOCK_BREAK skill cancels, leaving the furniture
     * untouched. Otherwise it clears everything placeFrame created and removes the entity last,
     * because earlier steps read its location and data container.
     */
    public boolean remove(Furniture furniture, Entity breaker, boolean doActions, boolean dropInventory) {

        // Fire removal event
        Entity entity = furniture.getEntity().getBukkitEntity();
        // The world is captured up front for rebuilding barrier and light locations from offsets.
        World world = entity.getWorld();
        // breaker may be null. The "no" sound plays only when a player breaker is refused.
        MythicFurnitureRemoveEvent event = new MythicFurnitureRemoveEvent(breaker, this, furniture);
        Events.call(event);
        if (event.isCancelled()) {
            if (breaker instanceof Player player)
                player.playSound(entity.getLocation(), "entity.villager.no", 1, 1);
            return false;
        }

        // With doActions false, skills, loot and the self-drop are skipped, but the cleanup below
        // still runs.
        if (doActions) {

            // Run Skills
            AbstractEntity abreaker = breaker == null ? null : BukkitAdapter.adapt(breaker);
            // A cancelled BLOCK_BREAK skill aborts removal before any drop or cleanup.
            boolean b = this.runSkills(furniture, SkillTriggers.BLOCK_BREAK, furniture.getLocation(), abreaker, null);
            if (b) {
                return false;
            }

            // Drop Loot
            DropMetadataImpl meta = new DropMetadataImpl(furniture, abreaker);
            // Loot drops at the entity location shifted by half a block on each axis.
            AbstractLocation dropLocation = BukkitAdapter.adapt(entity.getLocation()).add(0.5, 0.5, 0.5);
            this.dropTable.generate(meta).drop(dropLocation);

            // Drop Furniture Item
            if (this.dropSelf) {
                // The self-drop carries the furniture's color and, when enabled, its variables
                // (see getDropItem).
                entity.getLocation().getWorld().dropItemNaturally(entity.getLocation().toCenterLocation(), this.getDropItem(furniture));
            }
        }

        // Unloaded from the manager before blocks are cleared and the entity is removed.
        this.manager.getFurnitureManager().unloadFurniture(furniture);

        // Only neighbors are updated; the removed piece's own connection state is not changed.
        if (this.connectable != null) connectable.updateSurrounding(entity, this);

        // Uses the current state's offsets, not the default's, because a state change can alter
        // which barrier and light blocks exist.
        if (!furniture.getState().getBarrierOffsets().isEmpty() || !furniture.getState().getLightOffsets().isEmpty()) {

            // Clear Data
            BlockLocus baseLocus = BlockLocus.of(entity.getLocation().getBlock());
            // Prefers the orientation stored on the entity, falling back to its current yaw, so
            // the rotated offsets here resolve to the blocks that were filled at placement.
            float yaw = entity.getPersistentDataContainer().getOrDefault(FurnitureDataKeys.FURNITURE_ORIENTATION, PersistentDataType.FLOAT, entity.getYaw());
            for (BlockLocus locus : furniture.getState().getBarrierOffsets()) {
                // Each offset is moved onto the base block, rotated in 2D by yaw around the base x
                // and z, then turned into a world location. Its block data is cleared and the
                // block set to air.
                Location barrierLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ()).transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0, 0).toLocation(world);
                CustomBlockData data = CustomBlockData.of(barrierLocation.getBlock(), this.manager.getPlugin());
                data.clear();
                barrierLocation.getBlock().setType(Material.AIR);
            }
            for (Map.Entry<BlockLocus, Integer> entry : furniture.getState().getLightOffsets().entrySet()) {
                BlockLocus locus = entry.getKey();
                Location lightLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ()).transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0, 0).toLocation(world);
                CustomBlockData data = CustomBlockData.of(lightLocation.getBlock(), this.manager.getPlugin());
                data.clear();
                lightLocation.getBlock().setType(Material.AIR);
            }
        }

        // Seat and hitbox entities are found through the UUIDs stored on the frame. Ones that no
        // longer resolve are skipped.
        this.getSeats(entity).forEach(Entity::remove);
        this.getHitbox(entity).ifPresent(Entity::remove);

        // The inventory is always unregistered as open. Its contents drop at the entity location
        // and it is cleared only when dropInventory is true.
        if (furniture.hasInventory()) {
            Inventory inv = furniture.getInventory("dropping", 54);
            this.manager.getFurnitureManager().unregisterOpenFurnitureInventory(null, furniture, inv);

            if (dropInventory) {
                for (ItemStack item : inv.getContents()) {
                    if (ItemUtils.isValid(item)) entity.getLocation().getWorld().dropItem(entity.getLocation(), item);
                }
                inv.clear();
            }
        }

        // Clears the base block's furniture tags, which placeFrame wrote, so later lookups at this
        // block no longer find this item.
        CustomBlockData data = CustomBlockData.of(entity.getLocation().getBlock(), this.manager.getPlugin());
        data.clear();

        // Removed last, because every step above reads its location, world or data container.
        entity.remove();
        return true;
    }

    /**
     * Builds a single item from the Mythic item definition. Color is applied both visually and as
     * a hex string in the data container, so it can be read back when the item is placed again.
     */
    public ItemStack getDropItem(Furniture furniture) {
        // Generate Drop
        BukkitItemStack furnitureDrop = (BukkitItemStack) this.getItem().getMythicItem().generateItemStack(1);
        // Furniture without a color drops the plain generated item.
        if (furniture.hasColor()) {
            furnitureDrop.color(furniture.getColor());

            furnitureDrop.editMeta(meta -> meta.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_COLOR, PersistentDataType.STRING, furniture.getColor().toHexString()));
        }
        // The setting is read from the furniture's own context. Variables are stored as JSON only
        // when there is at least one.
        if (furniture.getFurnitureData().keepVariablesOnDrop) {
            VariableRegistry registry = furniture.getVariables();
            if (!registry.asMap().isEmpty()) {
                furnitureDrop.editMeta(meta -> meta.getPersistentDataContainer().set(ItemDataKeys.VARIABLES, PersistentDataType.STRING, MythicGson.get().toJson(registry, VariableRegistry.class)));
            }
        }
        return BukkitAdapter.adapt(furnitureDrop);
    }

    /* Functionality */
    public boolean rotate(Player player, Furniture furniture) {

        // Permission
        try {
            // Without the rotate permission, rotation returns false. A NoClassDefFoundError from
            // the permission check is also treated as no permission.
            if (!player.hasPermission("mythiccrucible.furniture.rotate")) return false;
        } catch (NoClassDefFoundError e) {
            return false;
        }

        // Non-rotatable furniture runs its BLOCK_ROTATE skills instead and returns true, even
        // though nothing turns.
        if (!this.rotatable) {
            this.runSkills(furniture, ItemSkillTriggers.BLOCK_ROTATE, BukkitAdapter.adapt(furniture.getFrame().getLocation()), BukkitAdapter.adapt(player), null);
            return true;
        }

        // The rotate event gets the frame's context. If the event is not cancelled, the frame
        // implementation rotates the furniture and its result is returned.
        if (new MythicFurnitureRotateEvent(player, this.furnitureFrame.furnitureContext).callEvent()) {
            return this.furnitureFrame.rotate(player, furniture);
        } else {
            return false;
        }
    }

    /**
     * Checks the base block, then every default-state barrier and light position rotated by yaw.
     * Seat positions are not checked. With a player, each refused block shows an angry-villager
     * particle.
     */
    public boolean fits(Player player, Block block, float yaw) {

        // Check the base block
        if (!this.isBlockEmpty(player, block)) return false;

        // Other Empty Checks
        if (!this.defaultState.getBarrierOffsets().isEmpty() || !this.defaultState.getLightOffsets().isEmpty()) {
            // Uses the same offset, rotate and convert steps as placeFrame, so exactly the blocks
            // that would be filled are tested.
            BlockLocus baseLocus = BlockLocus.of(block);
            for (BlockLocus locus : this.defaultState.getBarrierOffsets()) {
                Location barrierLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ()).transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0, 0).toLocation(block.getWorld());
                if (!this.isBlockEmpty(player, barrierLocation.getBlock())) return false;
            }
            for (Map.Entry<BlockLocus, Integer> entry : this.defaultState.getLightOffsets().entrySet()) {
                BlockLocus locus = entry.getKey();
                Location lightLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ()).transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0, 0).toLocation(block.getWorld());
                if (!this.isBlockEmpty(player, lightLocation.getBlock())) {
                    // The particle marks the blocking light position for the placing player only.
                    if (player != null) Particle.VILLAGER_ANGRY.create().at(lightLocation.getBlock().getLocation().add(0.5, 0.5, 0.5)).send(player);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns true when furniture may occupy the block. Air passes straight to the event check.
     * Blocks the Replaceable matcher accepts also pass. Torches and solid blocks pass only for
     * non-solid furniture. Water passes when underwater placement is on. Other liquids pass only
     * for non-solid furniture. Any other non-empty block passes.
     */
    private boolean isBlockEmpty(Player player, Block block) {
        if (!block.isEmpty()) {
            boolean bool = true;
            // A replaceable match is checked first, so a replaceable block that is also solid or
            // liquid still counts as empty.
            if (this.placeableOn.matches(block)) {
                bool = true;
            } else if (block.getType() == Material.TORCH || block.getType() == Material.WALL_TORCH || block.getType() == Material.SOUL_TORCH || block.getType() == Material.SOUL_WALL_TORCH) {
                // Torches are not solid, so they are listed by name to block solid furniture.
                bool = !this.isSolid;
            } else if (block.isSolid()) {
                bool = !this.isSolid;
            } else if (block.isLiquid()) {
                // Example: water with CanPlaceUnderwater passes. Lava, or water without the
                // option, passes only when IsSolid is false.
                if (this.isWaterloggable && block.getType() == Material.WATER) {
                    bool = true;
                } else {
                    bool = !this.isSolid;
                }
            }
            // bool is false only in the torch, solid and liquid branches above, and only when the
            // furniture is solid.
            if (!bool) {
                if (player != null) Particle.VILLAGER_ANGRY.create().at(block.getLocation().add(0.5, 0.5, 0.5)).send(player);
                return false;
            }
        }
        // A synthetic BlockPlaceEvent for a barrier at this block lets other listeners veto the
        // spot. It is skipped when no player is given.
        if (player != null) {
            BlockPlaceEvent checkEvent = Events.callAndReturn(new BlockPlaceEvent(block, block.getState(), block, this.barrierCheckItem, player, true));
            if (checkEvent.isCancelled()) {
                Particle.VILLAGER_ANGRY.create().at(block.getLocation().add(0.5, 0.5, 0.5)).send(player);
                return false;
            }
        }
        // A block tagged with furniture data is rejected when a frame entity still stands there.
        // Tags with no frame at the location are treated as leftover and allow placement.
        Optional<FurnitureItemContext> maybeFurniture = this.manager.getFurnitureManager().getFurnitureData(block);
        if (maybeFurniture.isPresent()) {
            Optional<Entity> maybeFrame = this.manager.getFurnitureManager().getFurnitureFrame(block.getLocation());
            if (maybeFrame.isEmpty()) {
                return true;
            } else {
                if (player != null) Particle.VILLAGER_ANGRY.create().at(block.getLocation().add(0.5, 0.5, 0.5)).send(player);
                return false;
            }
        }
        return true;
    }

    /**
     * Spawns using the default state.
     */
    public Entity placeFrame(Block block, BlockFace face, float yaw, Chroma color) {
        return this.placeFrame(block, face, yaw, this.defaultState, color);
    }

    /**
     * Spawns the frame for the given state (null means default) and writes the tags and linked
     * entities that remove, getHitbox and getSeats read back later.
     */
    public Entity placeFrame(Block block, BlockFace face, float yaw, FurnitureState state, Chroma color) {
        if (state == null) state = this.defaultState;
        // The frame gets a Rotation made from yaw, with diagonals allowed only when Diagonalable
        // is set.
        Entity frame = this.furnitureFrame.spawnFrame(block, face, yaw, this.getFurnitureItemRotation(yaw, this.diagonalable), state, color);

        // PDC
        PersistentDataContainer frameData = frame.getPersistentDataContainer();
        // Tags the base block with its own locus and the item's internal name, so the block can be
        // mapped back to this item.
        CustomBlockData frameBlockData = CustomBlockData.of(block, this.manager.getPlugin());
        frameBlockData.set(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING, BlockLocus.of(block).serializeShortForm());
        frameBlockData.set(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING, this.item.getMythicItem().getInternalName());

        // Spawn Entity Hitbox
        this.spawnHitbox(frame, frameData, block, face, yaw);

        // Gated on extras computed from the default state and seats, so a state's barriers and
        // lights are spawned only when this flag is set.
        if (this.hasExtras) {

            // Spawn Barriers
            BlockLocus baseLocus = BlockLocus.of(block);
            for (BlockLocus locus : state.getBarrierOffsets()) {
                Location barrierLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ()).transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0, 0).toLocation(block.getWorld());
                Block barrierBlock = barrierLocation.getBlock();
                // Checked before the block is replaced, so water in the spot can be kept as a
                // waterlogged barrier when the barrier's block data supports it.
                boolean isWaterlogged = barrierBlock.getType() == Material.WATER;
                barrierBlock.setType(Material.BARRIER);
                // The barrier is set first, then its block data is re-applied with waterlogged
                // set.
                if (isWaterlogged && barrierBlock.getBlockData() instanceof Waterlogged waterlogged) {
                    waterlogged.setWaterlogged(true);
                    barrierBlock.setBlockData(waterlogged);
                }

                CustomBlockData data = CustomBlockData.of(barrierBlock, this.manager.getPlugin());
                data.set(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING, baseLocus.serializeShortForm());
                data.set(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING, this.item.getMythicItem().getInternalName());
            }

            // Spawn Lights
            for (Map.Entry<BlockLocus, Integer> entry : state.getLightOffsets().entrySet()) {
                BlockLocus locus = entry.getKey();
                Integer lightLevel = entry.getValue();
                // Lights are placed the same way as barriers, then get their configured level and
                // the waterlogged flag in one block-data update.
                Location lightLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ()).transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0, 0).toLocation(block.getWorld());
                Block lightBlock = lightLocation.getBlock();
                boolean isWaterlogged = lightBlock.getType() == Material.WATER;
                lightBlock.setType(Material.LIGHT);
                Light lightData = (Light) lightBlock.getBlockData();
                lightData.setLevel(lightLevel);
                lightData.setWaterlogged(isWaterlogged);
                // The false argument applies the data without a physics update.
                lightBlock.setBlockData(lightData, false);

                CustomBlockData data = CustomBlockData.of(lightBlock, this.manager.getPlugin());
                data.set(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING, baseLocus.serializeShortForm());
                data.set(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING, this.item.getMythicItem().getInternalName());
            }

            // Spawn Seats
            if (this.hasSeats()) {
                // Seat UUIDs are collected so they can be written to the frame as one string.
                ArrayList<Object> seatIds = Lists.newArrayList();
                for (Orient orient : this.seatOffsets) {
                    Locus locus = orient.getLocus();
                    Direction direction = orient.getDirection();

                    // Example: a seat with the default direction yaw of 180, placed at yaw 90,
                    // gives 180+90+180 = 450. The single wrap below turns that into 90.
                    float rotation = direction.getYaw() + yaw + 180;

                    // If it goes beyond 180, subtract 360 from it
                    if (rotation > 180) rotation -= 360;

                    float rot = rotation;
                    // The seat stands at the center of the rotated offset block, lowered 1.5
                    // blocks so a small invisible armor stand's rider sits at that height.
                    Location seatLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ()).transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0, 0).toLocationCenter(block.getWorld()).add(0, -1.5, 0);
                    seatLocation.setYaw(rot);
                    // Spawned with the setup callback, so the stand is invisible, silent,
                    // invulnerable, non-colliding and gravity-free before it enters the world.
                    ArmorStand seat = seatLocation.getWorld().spawn(seatLocation, ArmorStand.class, (as) -> {
                        as.setRotation(rot, 0.0f);
                        as.setSmall(true);
                        as.setVisible(false);
                        as.setPersistent(true);
                        as.setInvulnerable(true);
                        as.setPersistent(true);
                        as.setSilent(true);
                        as.setCollidable(false);
                        as.setCustomNameVisible(false);
                        as.setGravity(false);
                        as.setAI(false);

                        as.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING, baseLocus.serializeShortForm());

                        as.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING, this.item.getMythicItem().getInternalName());
                        // The seat flag of 1 is what isSeatEntity checks, and the base and type
                        // tags link the seat to this furniture.
                        as.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_SEAT, PersistentDataType.BYTE, (byte) 1);
                    });
                    seatIds.add(seat.getUniqueId());
                }
                // Stored as UUIDs joined by ";", which getSeats splits on the same separator.
                String seatList = StringUtils.join(seatIds, ";");
                frameData.set(FurnitureDataKeys.FURNITURE_SEATS, PersistentDataType.STRING, seatList);
            }
        }
        return frame;
    }

    /**
     * Places or clears the current state's light blocks at positions rotated by the orientation
     * stored on the frame, then records the on/off flag. It always returns true.
     */
    public boolean toggleLights(Furniture furniture, boolean state) {
        Entity itemFrame = furniture.getItemFrame();
        Block block = itemFrame.getLocation().getBlock();
        PersistentDataContainer data = itemFrame.getPersistentDataContainer();

        BlockLocus baseLocus = BlockLocus.of(block);
        // The yaw is read from the frame's data container, so the positions match the ones
        // placeFrame filled.
        Float yaw = data.get(FurnitureDataKeys.FURNITURE_ORIENTATION, PersistentDataType.FLOAT);
        for (Map.Entry<BlockLocus, Integer> entry : furniture.getState().getLightOffsets().entrySet()) {
            BlockLocus locus = entry.getKey();
            Integer lightLevel = entry.getValue();
            Location lightLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ()).transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0, 0).toLocation(block.getWorld());
            Block lightBlock = lightLocation.getBlock();
            // Turning on keeps any existing water as the light's waterlogged flag, the same way
            // placeFrame does.
            if (state) {
                boolean isWaterlogged = lightBlock.getType() == Material.WATER;
                lightBlock.setType(Material.LIGHT);
                Light lightData = (Light) lightBlock.getBlockData();
                lightData.setLevel(lightLevel);
                lightData.setWaterlogged(isWaterlogged);
                lightBlock.setBlockData(lightData, false);
            } else {
                // Turning off puts water back where a waterlogged light stood, and air everywhere
                // else.
                if (lightBlock.getBlockData() instanceof Light light && light.isWaterlogged()) {
                    lightBlock.setType(Material.WATER);
                } else {
                    lightBlock.setType(Material.AIR);
                }
            }
        }

        // Stored as byte 1 or 0 on the frame.
        data.set(FurnitureDataKeys.FURNITURE_LIGHTS, PersistentDataType.BYTE, state ? (byte) 1 : (byte) 0);
        return true;
    }

    /**
     * Builds the display item for a state. MODEL_ENGINE furniture returns the bare material stack,
     * with no model, model data or color.
     */
    public ItemStack getFurnitureItem(FurnitureState state, Chroma color) {
        BukkitItemStack factory = BukkitAdapter.adapt(this.material);
        // Model, custom model data and color apply only to the other entity types.
        if (this.furnitureEntityType == FurnitureEntityType.MODEL_ENGINE) {
            return factory.getItemStack();
        }
        if (state.getItemModel() != null) factory.itemModel(state.getItemModel());
        // Custom model data is applied only when above 0, so the default of 0 leaves it off.
        if (state.getCustomModelData() > 0) factory.modelData(state.getCustomModelData());
        // A passed color wins over the item's default color; with neither, the item stays
        // uncolored.
        if (color != null) factory = factory.color(color);
        else if (this.furnitureColor != null) factory = factory.color(this.furnitureColor);

        return factory.getItemStack();
    }
    /**
     * Same as the state version, but uses the item-level model key and model data and has no
     * MODEL_ENGINE shortcut.
     */
    public ItemStack getFurnitureItem(Chroma color) {
        BukkitItemStack factory = BukkitAdapter.adapt(this.material);
        if (this.itemModel != null) factory = factory.itemModel(this.itemModel);
        if (this.customModelData > 0) factory = factory.modelData(this.customModelData);
        if (color != null) factory = factory.color(color);
        else if (this.furnitureColor != null) factory = factory.color(this.furnitureColor);

        return factory.getItemStack();
    }

    /**
     * Maps a yaw onto the Bukkit Rotation used by the frame. ATTACHED orientation always gives
     * NONE.
     */
    public Rotation getFurnitureItemRotation(float yaw, boolean allowDiagonals) {
        if (this.orientation == FurnitureOrientation.ATTACHED) {
            return Rotation.NONE;
        } else if (allowDiagonals) {
            // Eight 45-degree steps. Example: yaw 0 gives floor((0+180)*8/360 + 0.5) = floor(4.5)
            // = 4, which is FLIPPED in Rotation's declared order.
            int index = Numbers.floor((Location.normalizeYaw(yaw) + 180.0f) * 8.0f / 360.0f + 0.5f) % 8;
            return Rotation.values()[index];
        } else {
            // Four 90-degree steps. Examples: yaw 0 gives floor(2.5) = 2, FLIPPED. Yaw 90 gives
            // floor(3.5) = 3, COUNTER_CLOCKWISE. Yaw 179 gives floor(4.49) = 4, which wraps
            // through % 4 to 0, NONE.
            int index = Numbers.floor((Location.normalizeYaw(yaw) + 180.0f) * 4.0f / 360.0f + 0.5f) % 4;
            return switch (index) {
                case 0 -> Rotation.NONE;
                case 1 -> Rotation.CLOCKWISE;
                case 2 -> Rotation.FLIPPED;
                case 3 -> Rotation.COUNTER_CLOCKWISE;
                default -> Rotation.NONE;
            };
        }
    }

    /**
     * Does nothing without a hitbox. Otherwise it spawns a non-responsive Interaction entity at
     * the frame with the configured size and stores its UUID on the frame for getHitbox.
     */
    private void spawnHitbox(Entity frame, PersistentDataContainer frameData, Block block, BlockFace face, float yaw) {
        if (!this.hasHitbox) return;
        // The setup callback tags the hitbox with the base locus and the item name, and matches
        // the frame's yaw.
        frame.getWorld().spawn(frame.getLocation(), Interaction.class, hitboxEntity -> {
            hitboxEntity.setInteractionHeight(this.hitboxHeight);
            hitboxEntity.setInteractionWidth(this.hitboxWidth);
            hitboxEntity.setResponsive(false);
            hitboxEntity.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING, BlockLocus.of(block).serializeShortForm());
            hitboxEntity.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING, this.item.getMythicItem().getInternalName());
            hitboxEntity.setRotation(frame.getLocation().getYaw(), 0.0f);
            frameData.set(FurnitureDataKeys.FURNITURE_HITBOX, PersistentDataType.STRING, hitboxEntity.getUniqueId().toString());
        });
    }

    /**
     * Spawns a replacement hitbox when one is configured but the stored UUID does not resolve. It
     * returns true only when it spawned one.
     */
    public boolean checkHitbox(Entity frame) {
        if (this.hasHitbox && !this.getHitbox(frame).isPresent()) {
            Block block = frame.getLocation().getBlock();
            PersistentDataContainer frameData = frame.getPersistentDataContainer();
            frame.getWorld().spawn(frame.getLocation(), Interaction.class, hitboxEntity -> {
                hitboxEntity.setInteractionHeight(this.hitboxHeight);
                hitboxEntity.setInteractionWidth(this.hitboxWidth);
                hitboxEntity.setResponsive(false);
                hitboxEntity.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING, BlockLocus.of(block).serializeShortForm());
                hitboxEntity.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING, this.item.getMythicItem().getInternalName());
                hitboxEntity.setRotation(frame.getLocation().getYaw(), 0.0f);
                frameData.set(FurnitureDataKeys.FURNITURE_HITBOX, PersistentDataType.STRING, hitboxEntity.getUniqueId().toString());
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Empty when no UUID is stored or the world cannot find that entity, for example because it is
     * no longer loaded.
     */
    public Optional<Entity> getHitbox(Entity frame) {
        String in = frame.getPersistentDataContainer().getOrDefault(FurnitureDataKeys.FURNITURE_HITBOX, PersistentDataType.STRING, null);
        if (in == null) {
            return Optional.empty();
        }
        // The stored string is the UUID spawnHitbox wrote.
        UUID id = UUID.fromString(in);
        return Optional.ofNullable(frame.getWorld().getEntity(id));
    }

    /**
     * Based on the configured seat offsets, not on spawned entities.
     */
    public boolean hasSeats() {
        return !this.seatOffsets.isEmpty();
    }

    /**
     * Returns the seat entities listed on the frame. UUIDs that no longer resolve in the frame's
     * world are left out, and no stored list gives an empty collection.
     */
    public Collection<Entity> getSeats(Entity frame) {
        String in = frame.getPersistentDataContainer().getOrDefault(FurnitureDataKeys.FURNITURE_SEATS, PersistentDataType.STRING, null);
        if (in == null) {
            return Lists.newArrayList();
        }
        Collection<Entity> seats = Lists.newArrayList();
        // Splits on the same ";" separator placeFrame joined with.
        for (String spl : in.split(";")) {
            UUID id = UUID.fromString(spl);
            Entity entity = frame.getWorld().getEntity(id);
            if (entity != null) seats.add(entity);
        }
        return seats;
    }

    /* SkillHolder */
    @Override
    public boolean runSkills(SkillCaster caster, SkillTrigger cause, AbstractLocation origin, AbstractEntity trigger, Consumer<SkillMetadata> transformer) {
        // With no skills for this trigger, nothing runs and the result is false (not cancelled).
        if (!this.mechanics.containsKey(cause)) return false;
        // Runs the trigger's skill queue in order. The wrapper passes metadata to transformer only
        // when one is given.
        TriggeredSkill ts = new TriggeredSkill(cause, caster, origin, trigger, this.mechanics.get(cause), true, (meta) -> {
            if (transformer != null) transformer.accept(meta);
        });
        // remove checks this cancel flag for BLOCK_BREAK to abort removal.
        return ts.getCancelled();
    }

    @Override
    public void runSkills(IParentSkill parent, SkillMetadata data) {
    }

    @Override
    public boolean hasTimerSkills() {
        return this.timerMechanics != null;
    }

    /**
     * Furniture needs tracking when it has timer or random-tick skills, or when forceTracking is
     * set.
     */
    public boolean shouldBeTracked() {
        return this.hasTimerSkills() || this.hasRandomTickSkills() || this.forceTracking;
    }

    public boolean hasRandomTickSkills() {
        return this.randomTickSkills != null;
    }

    /**
     * Gives each random-tick skill its own roll per call. Non-positive tick speeds and a missing
     * skill list do nothing.
     */
    public void runRandomTickSkills(SkillCaster caster, int randomTickSpeed, int clockInterval) {
        if (this.randomTickSkills == null || randomTickSpeed <= 0) return;
        for (RandomTickSkill rts : this.randomTickSkills) {
            // Example: speed 3, clock interval 1 and the default interval 4096 give a chance of
            // 3/4096 per call. Once speed times clock interval reaches the skill's interval, the
            // chance is at least 1 and it fires every call.
            double chance = (double)(randomTickSpeed * clockInterval) / rts.interval();
            if (ThreadLocalRandom.current().nextDouble() < chance) {
                // Each firing gets fresh metadata with the RANDOM_TICK trigger and no target
                // entity.
                SkillMetadata data = new SkillMetadataImpl(ItemSkillTriggers.RANDOM_TICK, caster, null);
                if (rts.mechanic().isUsableFromCaster(data)) {
                    rts.mechanic().execute(data);
                }
            }
        }
    }

    /**
     * Runs each timer mechanic whose interval, expressed in main-clock ticks, divides the running
     * timer count.
     */
    @Override
    public void runTimerSkills(SkillCaster caster, long timer) {
        // Furniture without timer skills returns at once.
        if (this.timerMechanics == null) return;
        int clockInterval = MythicBukkit.inst().getConfiguration().getClockIntervalMain();
        SkillMetadata data = null;
        for (SkillMechanic mechanic : this.timerMechanics) {
            // Example: interval 20 with a clock interval of 5 gives 4, so the mechanic fires when
            // the timer count is 0, 4, 8 and so on.
            if (timer % ((double) mechanic.getTimerInterval() / clockInterval) == 0) {
                // Metadata is built once, on the first mechanic that fires, and shared by all
                // mechanics that fire in the same call.
                if (data == null) {
                    data = new SkillMetadataImpl(SkillTriggers.TIMER, caster, null);
                }
                if (mechanic.isUsableFromCaster(data)) {
                    mechanic.execute(data);
                }
            }
        }
    }

    /**
     * Returns null when no skill uses this trigger.
     */
    @Override
    public Queue<SkillMechanic> getSkills(SkillTrigger cause) {
        return this.mechanics.get(cause);
    }

    public boolean hasKillMessages() {
        return killMessages != null && killMessages.size() > 0;
    }

    /**
     * Returns null with no messages, otherwise a message picked at random.
     */
    public PlaceholderString getKillMessage() {
        if (!this.hasKillMessages()) return null;
        int id = Numbers.randomInt(killMessages.size());
        return killMessages.get(id);
    }

    // Re-initialize from an already placed entity
    public Furniture initializeFromPlacedEntity(Entity existing, float newYaw) {
        // Rebuilds furniture from an entity already in the world, facing newYaw. Invalid or
        // missing entities give null.
        if (existing == null || !existing.isValid()) return null;

        // Seat stands are removed rather than rebuilt, because placeForced spawns new seats along
        // with the frame.
        if (isSeatEntity(existing)) {
            try { existing.remove(); } catch (Throwable ignored) {}
            return null;
        }

        Block baseBlock = existing.getLocation().getBlock();

        // The color is recovered from the old entity's stored hex string. A missing or unreadable
        // value gives null, so the new frame has no color.
        PersistentDataContainer pdc = existing.getPersistentDataContainer();
        Chroma color = null;
        try {
            String colorHex = pdc.get(FurnitureDataKeys.FURNITURE_COLOR, PersistentDataType.STRING);
            if (colorHex != null && !colorHex.isEmpty()) color = Chroma.of(colorHex);
        } catch (Throwable ignored) {}

        // Chooses an attach face from placement, and for wall-type placement from the yaw and the
        // solid neighbors.
        BlockFace face = resolveAttachFaceForReinit(baseBlock, newYaw);

        float yawToUse = newYaw;
        // MODEL_ENGINE floor furniture has 180 degrees added to its yaw before placement.
        if (this.furnitureEntityType == FurnitureEntityType.MODEL_ENGINE
                && this.placement == FurniturePlacement.FLOOR) {
            yawToUse = Location.normalizeYaw(newYaw + 180.0f);
        }

        // Force placement skips the fit checks, so the old entity still standing on the block
        // cannot block the rebuild.
        Furniture furniture = placeForced(baseBlock, face, yawToUse, color);
        if (furniture == null) return null;

        // Discard the old entity
        try { existing.remove(); } catch (Throwable ignored) {}

        // The old entity is removed only after the new one exists. When placeForced returns null,
        // the original is left in place.
        return furniture;
    }

    /**
     * True only when the seat flag byte equals 1. Any error reading it counts as not a seat.
     */
    private boolean isSeatEntity(Entity e) {
        try {
            Byte seat = e.getPersistentDataContainer().get(
                    FurnitureDataKeys.FURNITURE_SEAT, PersistentDataType.BYTE);
            return seat != null && seat == 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * FLOOR and CEILING attach below and above. Other placements try the four sides starting from
     * the yaw's cardinal direction, then below, then above, and default to DOWN.
     */
    private BlockFace resolveAttachFaceForReinit(Block baseBlock, float yaw) {
        switch (this.placement) {
            case FLOOR:
                return BlockFace.DOWN;
            case CEILING:
                return BlockFace.UP;
            default: {
                // Example: yaw 90 maps to WEST, so the sides are tried in the order WEST, SOUTH,
                // NORTH, EAST.
                BlockFace facingFromYaw = yawToCardinal(yaw);
                final BlockFace[] order;

                switch (facingFromYaw) {
                    case NORTH:
                        order = new BlockFace[]{BlockFace.NORTH, BlockFace.EAST, BlockFace.WEST, BlockFace.SOUTH};
                        break;
                    case SOUTH:
                        order = new BlockFace[]{BlockFace.SOUTH, BlockFace.WEST, BlockFace.EAST, BlockFace.NORTH};
                        break;
                    case WEST:
                        order = new BlockFace[]{BlockFace.WEST,  BlockFace.SOUTH, BlockFace.NORTH, BlockFace.EAST};
                        break;
                    case EAST:
                        order = new BlockFace[]{BlockFace.EAST,  BlockFace.NORTH, BlockFace.SOUTH, BlockFace.WEST};
                        break;
                    default:
                        order = new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.WEST, BlockFace.EAST};
                        break;
                }

                // The first solid neighbor in that order becomes the attach face.
                for (BlockFace f : order) {
                    if (baseBlock.getRelative(f).getType().isSolid()) {
                        return f;
                    }
                }

                // With no solid side, the block below and then the block above are tried.
                if (baseBlock.getRelative(BlockFace.DOWN).getType().isSolid()) return BlockFace.DOWN;
                if (baseBlock.getRelative(BlockFace.UP).getType().isSolid()) return BlockFace.UP;

                // Nothing solid around still gives DOWN, so placeForced always gets a face.
                return BlockFace.DOWN;
            }
        }
    }

    /**
     * Uses Minecraft's yaw convention: 0 faces south, 90 west, 180 north and 270 east. Each face
     * covers a 90-degree span centered on its angle.
     */
    private static BlockFace yawToCardinal(float yaw) {
        float y = Location.normalizeYaw(yaw);
        if (y < 0) y += 360.0f;
        // Example: yaw -90 normalizes to -90, and adding 360 gives 270, which falls in the last
        // span and returns EAST.
        if (y >= 315.0f || y < 45.0f)   return BlockFace.SOUTH;
        if (y < 135.0f)                 return BlockFace.WEST;
        if (y < 225.0f)                 return BlockFace.NORTH;
        return BlockFace.EAST;
    }

}
