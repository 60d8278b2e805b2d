/*
 * Turns the "Furniture" section of one Crucible item's config into a furniture definition, then
 * places, rotates and removes world instances of it. The constructor parses the settings once:
 * entity type and frame strategy, placement mode, material and model, drops, seat, barrier and
 * light offsets, hitbox size, states, and the FurnitureSkills mechanics grouped by trigger.
 * Placement runs a support check, then fits and isBlockEmpty, then a cancellable place event, then
 * placeFrame, which spawns the entity and writes persistent data linking the base block, hitbox,
 * barriers, lights and seats back to this item. Removal reads that data back, including
 * orientation and the hitbox and seat UUIDs, so it clears the same blocks and entities, and both
 * paths fire trigger skills through runSkills.
 */
package io.lumine.mythiccrucible.items.furniture;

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
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.adapters.BukkitItemStack;
import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.types.EnumProp;
import io.lumine.mythic.bukkit.utils.items.ItemFactory;
import io.lumine.mythic.bukkit.utils.items.ItemUtils;
import io.lumine.mythic.bukkit.utils.numbers.Numbers;
import io.lumine.mythic.bukkit.utils.particles.Particle;
import io.lumine.mythic.bukkit.utils.serialize.BlockLocus;
import io.lumine.mythic.bukkit.utils.serialize.Chroma;
import io.lumine.mythic.bukkit.utils.serialize.Direction;
import io.lumine.mythic.bukkit.utils.serialize.Locus;
import io.lumine.mythic.bukkit.utils.serialize.Orient;
import io.lumine.mythic.bukkit.utils.version.MinecraftVersions;
import io.lumine.mythic.bukkit.utils.version.ServerVersion;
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
import io.lumine.mythiccrucible.events.MythicFurniturePlaceEvent;
import io.lumine.mythiccrucible.events.MythicFurnitureRemoveEvent;
import io.lumine.mythiccrucible.events.MythicFurnitureRotateEvent;
import io.lumine.mythiccrucible.generation.ItemGenerationData;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.items.SkillHolder;
import io.lumine.mythiccrucible.items.furniture.types.ArmorStandFurniture;
import io.lumine.mythiccrucible.items.furniture.types.DisplayFurniture;
import io.lumine.mythiccrucible.items.furniture.types.ItemFrameFurniture;
import io.lumine.mythiccrucible.skills.ItemSkillTriggers;
import io.lumine.mythiccrucible.utils.CustomBlockData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Rotation;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Each instance holds one item's parsed settings, which every place, fit and remove call reads.
 * The offset collections are shared between placement and removal, so both rotate the same offsets
 * to find the same blocks.
 */
public class FurnitureItemContext implements SkillHolder {
    /**
     * Server-wide default entity type, used when an item sets no Type. Its version-adjusted value
     * is also the fallback when Type cannot be parsed.
     */
    private static final EnumProp<FurnitureEntityType> DEFAULT_FURNITURE_TYPE = Property.Enum(Scope.CONFIG_ITEMS,
            FurnitureEntityType.class, "Configuration.Furniture.DefaultType", FurnitureEntityType.DISPLAY);
    
    /**
     * manager supplies the furniture manager and plugin used for registration and CustomBlockData.
     * config is the nested "Furniture" section, not the whole item config.
     */
    private final ItemManager manager;
    private final CrucibleItem item;
    private final MythicConfig config;
    
    // Variables from Config
    private FurnitureEntityType furnitureEntityType;
    /**
     * Frame strategy chosen from furnitureEntityType in the constructor. placeFrame hands entity
     * spawning to it, and rotate hands turning to it.
     */
    private FurnitureFrame furnitureFrame;
    private Material furnitureMaterial;
    /**
     * Custom model number for the default appearance. Falls back to the item's own custom model
     * data when Model is not set.
     */
    private int furnitureModel;
    /**
     * Only an initial value: the constructor always reassigns it, falling back to FLOOR when
     * Placement is missing or invalid.
     */
    private FurniturePlacement placement = FurniturePlacement.FLOOR;
    /**
     * Default tint that getFurnitureItem applies only when the caller passes no color. Null when
     * neither Color nor DefaultColor is set.
     */
    private Chroma furnitureColor;
    
    // Default state
    private final FurnitureState defaultState;
    /**
     * Alternate states keyed by their config key under States. The default state is held
     * separately in defaultState and is not in this map.
     */
    private final Map<String, FurnitureState> states = Maps.newConcurrentMap();
    
    /**
     * Overwritten from the Health key, which also defaults to 3.
     */
    private int health = 3;
    private boolean colorable;
    private boolean snapToBlock;
    private boolean lockRotation;
    private boolean rotatable;
    /**
     * Passed to getFurnitureItemRotation from placeFrame; true allows eight 45-degree item
     * rotations instead of four.
     */
    private boolean diagonalable = false;
    private boolean glowingItem;
    /**
     * When true, furniture needs a solid supporting block and refuses to overlap solid, liquid or
     * torch blocks. When false, those particular checks pass.
     */
    private boolean isSolid = true;
    
    // Hitbox, seat, barrier and light data
    private float hitboxHeight = 0.0F;
    /**
     * Size of the Interaction hitbox. hasHitbox is set only when both height and width are above
     * zero, so a zero in either turns the hitbox off.
     */
    private float hitboxWidth = 0.0F;
    private boolean hasHitbox = false;
    /**
     * Offsets relative to the base block. placeFrame, fits and remove each rotate them by the
     * placement yaw, so all three agree on which positions belong to one piece.
     */
    private Collection<Orient> seatOffsets = Sets.newConcurrentHashSet();
    private Collection<BlockLocus> barrierOffsets = Sets.newConcurrentHashSet();
    /**
     * Maps each relative offset to the level written into the LIGHT block placed there.
     */
    private Map<BlockLocus, Integer> lightOffsets = Maps.newConcurrentMap();
    /**
     * Present only when the Inventory list is non-empty.
     */
    private Optional<DropTable> inventory = Optional.empty();
    /**
     * Set when any barrier, light or seat offset exists. placeFrame skips all three passes when it
     * is false.
     */
    private boolean hasExtras = false;
    
    // Drops
    private Boolean dropSelf;
    /**
     * Loot generated on removal with actions. It is empty when Drops is not set. dropSelf, just
     * above, decides whether the furniture item itself drops alongside this loot.
     */
    private DropTable dropTable;
    
    // Trigger mechanics
    private Map<SkillTrigger, Queue<SkillMechanic>> mechanics = Maps.newConcurrentMap();
    /**
     * Timer mechanics stay null until the first one is loaded, and hasTimerSkills tests that null.
     * All other mechanics go into mechanics, above, grouped by trigger. A trigger with no entry
     * there has no queue at all, not an empty one.
     */
    private Queue<SkillMechanic> timerMechanics = null;
    
    // Misc cache
    private final ItemStack barrierCheckItem = new ItemStack(Material.BARRIER);
    
    /**
     * Parses settings in a fixed order. Entity type and placement must be settled before the frame
     * strategy is built, barriers must be loaded before the hitbox default is computed, and the
     * frame and model must exist before the default state is built.
     */
    public FurnitureItemContext(ItemManager manager, CrucibleItem item) {
        this.manager = manager;
        this.item = item;
        final String internalName = item.getMythicItem().getInternalName();
                
        config = item.getMythicItem().getConfig().getNestedConfig("Furniture");
        
        // Furniture type
        FurnitureEntityType defaultFurnitureType = DEFAULT_FURNITURE_TYPE.get();
        // Display entities need 1.19.4, so on older servers a DISPLAY default becomes ITEM_FRAME.
        // This happens before the default is used as the Type fallback or the parse fallback.
        if (defaultFurnitureType == FurnitureEntityType.DISPLAY && ServerVersion.isBefore(MinecraftVersions.v1_19_4)) {
            defaultFurnitureType = FurnitureEntityType.ITEM_FRAME;
        }
        final String strFurnitureEntityType = config.getString("Type", defaultFurnitureType.toString());
        // An unknown Type prints a stack trace and uses the adjusted default, so the item still
        // loads. Names are upper-cased first, so lower case works.
        try {
            furnitureEntityType = FurnitureEntityType.valueOf(strFurnitureEntityType.toUpperCase());
        } catch(Exception ex) {
            ex.printStackTrace();
            furnitureEntityType = defaultFurnitureType;
        }
        
        // Furniture placement
        final String strPlacement = config.getString("Placement", "FLOOR");
        try {
            placement = FurniturePlacement.valueOf(strPlacement.toUpperCase());
        } catch (Exception | Error ex) {
            placement = FurniturePlacement.FLOOR;
        }
        
        // Hanging should always be ItemFrame
        if (placement == FurniturePlacement.HANGING) furnitureEntityType = FurnitureEntityType.ITEM_FRAME;
        
        // Furniture Rendering Frame
        FurnitureFrame frame;
        // HANGING has already forced ITEM_FRAME above, so the switch sees the final type. Any
        // value not listed falls through to item frames.
        switch (furnitureEntityType) {
        case ARMOR_STAND:
            frame = new ArmorStandFurniture(this, config);
            break;
        case DISPLAY:
            frame = new DisplayFurniture(this, config);
            break;
        case ITEM_FRAME:
        default:
            frame = new ItemFrameFurniture(this, config);
        }
        furnitureFrame = frame;
        
        // Furniture Item
        final String strFurnitureMaterial = config.getString("Material", item.getMythicItem().getMaterial().toString());
        // An unknown Material name falls back to the item's own material instead of failing.
        try {
            furnitureMaterial = Material.valueOf(strFurnitureMaterial.toUpperCase());
        } catch (Exception | Error ex) {
            furnitureMaterial = item.getMythicItem().getMaterial();
        }
        health = config.getInt("Health", 3);
        furnitureModel = config.getInt("Model", item.getMythicItem().getCustomModelData());
        colorable = config.getBoolean("Colorable", false);
        snapToBlock = config.getBoolean("SnapToBlock", true);
        // CanRotate defaults to true. When it is false, rotate only fires BLOCK_ROTATE skills and
        // does not turn the piece.
        rotatable = config.getBoolean("CanRotate", true);
        diagonalable = config.getBoolean("Diagonalable", false);
        glowingItem = config.getBoolean("GlowingItem", false);
        
        // Inventory
        List<String> inv = config.getStringList("Inventory");
        // The inventory drop table is keyed by the item file's absolute path and by "Furniture:"
        // plus the internal name.
        if (!inv.isEmpty()) {
            inventory = Optional.of(new DropTable(item.getMythicItem().getFile().getAbsolutePath(), "Furniture:"+item.getMythicItem().getInternalName(), inv, true));
        }
        
        // Default furniture color
        String color = config.getString(new String[] {"Color", "DefaultColor"}, null, new String[0]);
        // Chroma.of is called only when one of the two keys holds a value.
        if (color != null) {
            furnitureColor = Chroma.of(color);
        }
        
        // Drops
        boolean dropSelfDefault;
        List<String> drops;
        // Setting Drops at all, even to an empty list, switches the DropSelf default to false.
        // Without Drops, the table is empty and the item drops itself unless DropSelf says
        // otherwise.
        if (config.isSet("Drops")) {
            drops = config.getStringList("Drops");
            dropSelfDefault = false;
        } else {
            drops = Lists.newArrayList();
            dropSelfDefault = true;
        }
        
        // A config section with no backing file gives the drop table an empty path.
        final String dtFilePath = config.getFile() == null ? "" : config.getFile().getAbsolutePath();
        dropTable = new DropTable(dtFilePath, "Furniture:"+internalName, drops, true);
        dropSelf = config.getBoolean("DropSelf", dropSelfDefault);
        
        // Seats
        List<String> seats = config.getStringList("Seats");
        for (String seat : seats) {
            // Each seat line is parsed with a fixed Orient passed as the default to
            // Orient.deserialize.
            seatOffsets.add(Orient.deserialize(seat, Orient.of(0, 0, 0, 180, 0)));
        }
        
        // Barriers
        List<String> barriers = config.getStringList("Barriers");
        for (String barrier : barriers) {
            barrierOffsets.add(BlockLocus.deserialize(barrier));
        }
        
        // Lights
        List<String> lights = config.getStringList("Lights");
        for (String light : lights) {
            try {
                // Each light line is an offset and a level separated by one space, for example an
                // offset followed by "15". A line missing the level, or with a non-numeric level,
                // is silently skipped.
                String[] split = light.split(" ");
                BlockLocus offset = BlockLocus.deserialize(split[0]);
                int lightLevel = Integer.parseInt(split[1]);
                lightOffsets.put(offset, lightLevel);
            } catch(Exception | Error ex) {}
        }
        
        // Hitbox
        int hitboxDefault = barrierOffsets.isEmpty() ? 1 : 0;
        // The default size is 1 when there are no barriers and 0 otherwise. So furniture with
        // barriers has no Interaction hitbox unless Hitbox.Height and Hitbox.Width are both set
        // above zero.
        hitboxHeight = (float) config.getDouble("Hitbox.Height", hitboxDefault);
        hitboxWidth = (float) config.getDouble("Hitbox.Width", hitboxDefault);
        if (hitboxHeight > 0 && hitboxWidth > 0) hasHitbox = true;
        
        // Any extras? Uses a different generation strategy if needed
        if (!barrierOffsets.isEmpty() || !lightOffsets.isEmpty() || !seatOffsets.isEmpty()) hasExtras = true;
        
        // Generation
        if (config.isSet("Generation")) {
            // Built only when a Generation section exists. The instance is constructed with this
            // context and is not kept in a field here.
            new ItemGenerationData(manager, this);
        }
        
        // Read after hasHitbox and hasExtras are computed, so it has no effect on them; it only
        // changes the placement checks.
        isSolid = config.getBoolean("IsSolid", true);
        
        // Default Furniture State
        final String defaultStateName = config.getString("DefaultState", "DEFAULT");
        // The default state takes the frame, model and glow parsed above, so this line must stay
        // after them.
        defaultState = new FurnitureState(this, defaultStateName, furnitureFrame, furnitureModel, true, glowingItem);
        
        // Furniture States
        if (config.isSet("States")) {
            Set<String> states = config.getKeys("States");
            for (String state : states) {
                // Each state parses its own settings from the same Furniture config, under its
                // key.
                this.states.put(state, new FurnitureState(this, config, state));
            }
        }
        
        // Skills
        MythicBukkit.inst().getSkillManager();
        List<String> skills = item.getMythicItem().getConfig().getStringList("FurnitureSkills");
        
        int interval;
        // Each FurnitureSkills line is unparsed and looked up as a mechanic. Lines the skill
        // manager does not resolve are only logged at debug level and dropped.
        for (String s : skills) {
            MythicLogger.debug(DebugLevel.SKILL_CHECK, "Loading mechanic line: {0}", s);
            s = MythicLineConfigImpl.unparseBlock(s);
            
            SkillMechanic ms = MythicBukkit.inst().getSkillManager().getMechanic(s);
            // Reset for every line so one timer's interval cannot carry over into the next.
            interval = 1;
            
            if (ms != null) {
                MythicLogger.debug(DebugLevel.SKILL_CHECK, "Base skill found.");
                if (s.contains("~onTimer")) {
                    MythicLogger.debug(DebugLevel.SKILL_CHECK, "SkillTrigger is Timer. Assigning skill to Timer...");
                    
                    // Is a timer skill. Try to parse the interval.
                    Pattern Rpattern = Pattern.compile("~onTimer:([0-9]+)");
                    // For a line containing "~onTimer:40", group 1 yields 40. If no digits follow,
                    // find fails and group throws, so the line is logged as an error and skipped.
                    Matcher Rmatcher = Rpattern.matcher(s);
                    Rmatcher.find();
                    try {
                        interval = Integer.parseInt(Rmatcher.group(1));
                    } catch (Exception e) {
                        MythicLogger.error("Error parsing Timer skill, invalid interval specified (must be an integer). AbstractSkill=" + s);
                        continue;
                    }
                    MythicLogger.debug(DebugLevel.SKILL_CHECK, "AbstractSkill set on timer with interval " + interval);
                    
                    // Save interval & save mechanic to timer mechanics
                    ms.setTimerInterval(interval);
                    // The interval is stored on the mechanic itself and compared against the tick
                    // count in runTimerSkills. The list is created when the first timer line
                    // arrives.
                    if (timerMechanics == null) {
                        timerMechanics = new LinkedList<SkillMechanic>();
                    }
                    timerMechanics.add(ms);
                } else {
                    // Not a timer skill, save skill to generic skill holder
                    MythicLogger.debug(DebugLevel.SKILL_CHECK, "SkillTrigger is NOT Timer. Assigning skill to regular skill tree...");
                    // Save generic AbstractSkill
                    saveSkill(ms.getTrigger(), ms);
                }
            } else {
                MythicLogger.debug(DebugLevel.SKILL_CHECK, "Base skill was not found.");
            }
        }
    }
    
    /**
     * Creates the queue for a trigger on first use. Mechanics are kept in load order, and
     * duplicates are kept too.
     */
    private void saveSkill(SkillTrigger trigger, SkillMechanic skill) {
        if (!mechanics.containsKey(trigger)) {
            mechanics.put(trigger, new LinkedList<SkillMechanic>());
        }
        mechanics.get(trigger).add(skill);
    }
    
    /*
     * 
     * Placing/removing furniture
     * 
     */
    
    public boolean place(Player player, Block block) {
        return place(player, block, BlockFace.UP, null);
    }
    public boolean place(Player player, Block block, Chroma color) {
        return place(player, block, BlockFace.UP, color);
    }
    public boolean place(Player player, Block block, BlockFace face) {
        return place(player, block, face, null);
    }
    /**
     * The placement mode picks the supporting side. FLOOR always looks at the block below and
     * CEILING at the block above. Other modes reject a top or bottom face unless the mode is ANY,
     * then flip the face, so a NORTH face looks for support on the SOUTH side.
     */
    public boolean place(Player player, Block block, BlockFace face, Chroma color) {
        if (placement == FurniturePlacement.FLOOR) {
            face = BlockFace.DOWN;
        } else if (placement == FurniturePlacement.CEILING) {
            face = BlockFace.UP;
        } else {
            if (placement != FurniturePlacement.ANY && (face == BlockFace.DOWN || face == BlockFace.UP)) {
                return false;
            }
            face = face.getOppositeFace();
        }
        
        // If the spot has no support, solid furniture plays the refusal sound and fails. Non-solid
        // furniture returns true without spawning anything.
        if (!block.getRelative(face).getType().isSolid()) {
            if (isSolid) {
                player.playSound(block.getLocation(), "entity.villager.no", 1, 1);
                return false;
            } else {
                return true;
            }
        }
        
        // fits is checked with the player's current yaw, the same yaw used below to spawn and to
        // rotate the offsets, so the checked blocks are the ones that get filled.
        if (!fits(player, block, player.getLocation().getYaw())) {
            player.playSound(block.getLocation(), "entity.villager.no", 1, 1);
            return false;
        }
        
        float yaw = player.getLocation().getYaw();
        // Cancelling this event stops placement before any entity or block is created.
        MythicFurniturePlaceEvent event = new MythicFurniturePlaceEvent((Player) player, this, block, face, yaw, color);
        Events.call(event);
        if (event.isCancelled()) {
            player.playSound(block.getLocation(), "entity.villager.no", 1, 1);
            return false;
        }
        
        Entity frame = placeFrame(block, face, yaw, color);
        
        Furniture furniture = new Furniture(this, frame);
        // Placement skills run before registration, with the player as the trigger entity. Their
        // result is ignored here, so they cannot undo the placement.
        runSkills(furniture, SkillTriggers.BLOCK_PLACE, furniture.getLocation(), BukkitAdapter.adapt(player), null);
        manager.getFurnitureManager().registerFurniture(furniture);
        
        return true;
    }
    
    public boolean place(Block block, float yaw) {
        return place(block, BlockFace.UP, yaw, null);
    }
    public boolean place(Block block, float yaw, Chroma color) {
        return place(block, BlockFace.UP, yaw, color);
    }
    public boolean place(Block block, BlockFace face, float yaw) {
        return place(block, face, yaw, null);
    }
    /**
     * Variant without a player, for code-driven placement. It applies the same face rules, except
     * that top and bottom faces are rejected even in ANY mode. It produces no sound, particle or
     * place event.
     */
    public boolean place(Block block, BlockFace face, float yaw, Chroma color) {
        if (placement == FurniturePlacement.FLOOR) {
            face = BlockFace.DOWN;
        } else if (placement == FurniturePlacement.CEILING) {
            face = BlockFace.UP;
        } else {
            if (face == BlockFace.DOWN || face == BlockFace.UP) {
                return false;
            }
            face = face.getOppositeFace();
        }
        
        if (!block.getRelative(face).getType().isSolid()) {
            // For a spot without support, this returns false for solid furniture and true, with
            // nothing spawned, for non-solid furniture.
            return !isSolid;
        }
        
        // Passing a null player makes isBlockEmpty skip both the particles and the test
        // BlockPlaceEvent.
        if (!fits(null, block, yaw)) {
            return false;
        }
        
        Entity frame = placeFrame(block, face, yaw, color);
        
        Furniture furniture = new Furniture(this, frame);
        runSkills(furniture, SkillTriggers.BLOCK_PLACE, furniture.getLocation(), null, null);
        manager.getFurnitureManager().registerFurniture(furniture);
        
        return true;
    }
    
    /**
     * Skips the support, fits and event checks entirely. It returns null only when a side-mounted
     * mode gets a top or bottom face; otherwise it returns the newly registered furniture.
     */
    public Furniture placeForced(Block block, BlockFace face, float yaw, Chroma color) {
        if (placement == FurniturePlacement.FLOOR) {
            face = BlockFace.DOWN;
        } else if (placement == FurniturePlacement.CEILING) {
            face = BlockFace.UP;
        } else {
            if (face == BlockFace.DOWN || face == BlockFace.UP) {
                return null;
            }
            face = face.getOppositeFace();
        }
        
        Entity frame = placeFrame(block, face, yaw, color);
        
        Furniture furniture = new Furniture(this, frame);
        runSkills(furniture, SkillTriggers.BLOCK_PLACE, furniture.getLocation(), null, null);
        manager.getFurnitureManager().registerFurniture(furniture);
        
        return furniture;
    }
    
    public boolean remove(Furniture furniture, Entity breaker) {
        return remove(furniture, breaker, true, true);
    }
    
    /**
     * The order matters. The remove event and then the BLOCK_BREAK skills can each veto, so drops,
     * unloading and cleanup only happen after both pass. With doActions false, the event still
     * fires, but skills and drops are skipped and the piece is still unloaded and cleared.
     */
    public boolean remove(Furniture furniture, Entity breaker, boolean doActions, boolean dropInventory) {
        Entity entity = furniture.getEntity().getBukkitEntity();
        World world = entity.getWorld();
        
        MythicFurnitureRemoveEvent event = new MythicFurnitureRemoveEvent(breaker, this, furniture);
        Events.call(event);
        if (event.isCancelled()) {
            if (breaker instanceof Player) {
                Player player = (Player) breaker;
                player.playSound(entity.getLocation(), "entity.villager.no", 1, 1);
            }
            return false;
        }
        
        if (doActions) {
            AbstractEntity abreaker = breaker == null ? null : BukkitAdapter.adapt(breaker);
            // A true result means a mechanic cancelled the break. Returning here leaves the
            // furniture, its blocks and its entities in place.
            boolean b = runSkills(furniture, SkillTriggers.BLOCK_BREAK, furniture.getLocation(), BukkitAdapter.adapt(breaker), null);
            if (b) {
                // Cancelled
                return false;
            }
            
            DropMetadataImpl meta = new DropMetadataImpl(furniture, abreaker);
            // Drop-table loot lands offset by half a block on each axis from the entity position.
            // The self-drop and the inventory contents land at the exact entity position.
            AbstractLocation dropLocation = (BukkitAdapter.adapt(entity.getLocation())).add(0.5, 0.5, 0.5);
            dropTable.generate(meta).drop(dropLocation);
            if (dropSelf) {
                entity.getLocation().getWorld().dropItem(
                        entity.getLocation(), getDropItem(furniture));
            }
        }
        manager.getFurnitureManager().unloadFurniture(furniture);
        
        if (!barrierOffsets.isEmpty() || !lightOffsets.isEmpty()) {
            BlockLocus baseLocus = BlockLocus.of(entity.getLocation().getBlock());
            // Uses the orientation saved on the entity, falling back to its current yaw. This
            // turns the offsets the same way as at placement, so the same barrier and light blocks
            // are found.
            float yaw = entity.getPersistentDataContainer().getOrDefault(FurnitureDataKeys.FURNITURE_ORIENTATION, PersistentDataType.FLOAT, entity.getYaw());
            
            //Clear barrier blocks
            for (BlockLocus locus : barrierOffsets) {
                // Each offset is shifted to world coordinates and turned around the base block's X
                // and Z, the same computation placeFrame and fits use.
                Location barrierLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ()).transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0, 0)
                        .toLocation(world);
                CustomBlockData data = new CustomBlockData(barrierLocation.getBlock(), manager.getPlugin());
                // The block's furniture tags are cleared along with setting it to air, so no
                // furniture link stays at that position.
                data.clear();
                barrierLocation.getBlock().setType(Material.AIR);
            }
            // Light blocks are handled only from 1.17 on, matching the version gate in placeFrame.
            if (ServerVersion.isAfterOrEq(MinecraftVersions.v1_17)) {
                for (Map.Entry<BlockLocus, Integer> entry : lightOffsets.entrySet()) {
                    BlockLocus locus = entry.getKey();
                    //Clear light blocks
                    Location lightLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ()).transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0, 0)
                            .toLocation(world);
                    CustomBlockData data = new CustomBlockData(lightLocation.getBlock(), manager.getPlugin());
                    data.clear();
                    lightLocation.getBlock().setType(Material.AIR);
                }
            }
        }
        // Seats and the hitbox are found through the UUIDs stored on the frame at placement.
        // Entities Bukkit cannot find are not returned, so they are not removed here.
        getSeats(entity).forEach(Entity::remove);
        getHitbox(entity).ifPresent(Entity::remove);
        
        if (furniture.hasInventory()) {
            // The inventory is fetched under the "dropping" name with size 54. It is unregistered
            // from open-inventory tracking even when its contents are kept.
            Inventory inv = furniture.getInventory("dropping", 54);
            
            manager.getFurnitureManager().unregisterOpenFurnitureInventory(null, furniture, inv);
            // With dropInventory false, the items stay in the inventory object instead of being
            // dropped and cleared.
            if (dropInventory) {
                // Drop the inventory
                for (ItemStack item : inv.getContents()) {
                    if (ItemUtils.isValid(item)) {
                        entity.getLocation().getWorld().dropItem(entity.getLocation(), item);
                    }
                }
                inv.clear();
            }
        }
        
        // The base block's tags are cleared last, just before the entity itself is removed.
        CustomBlockData data = new CustomBlockData(entity.getLocation().getBlock(), manager.getPlugin());
        data.clear();
        entity.remove();
        
        return true;
    }
    
    /**
     * Builds a fresh one-item stack of this furniture. A colored piece also has its color recorded
     * as a hex string under FURNITURE_COLOR, so the color travels with the dropped item.
     */
    public ItemStack getDropItem(Furniture furniture) {
        BukkitItemStack furnitureDrop = (BukkitItemStack) getItem().getMythicItem().generateItemStack(1);
        if (furniture.hasColor()) {
            furnitureDrop.color(furniture.getColor());
            // Store the furniture color on the dropped item
            ItemStack furnitureDropItem = BukkitAdapter.adapt(furnitureDrop);
            ItemMeta itemMeta = furnitureDropItem.getItemMeta();
            itemMeta.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_COLOR, PersistentDataType.STRING, 
                    furniture.getColor().toHexString());
            furnitureDropItem.setItemMeta(itemMeta);
            return furnitureDropItem;
        } else {
            return BukkitAdapter.adapt(furnitureDrop);
        }
    }
    
    /*
     * 
     * Rotation
     * 
     */
    
    public boolean rotate(Player player, Furniture furniture) {
        // When rotation is off, BLOCK_ROTATE skills still fire and the method returns true, so
        // callers treat the click as handled even though nothing turns.
        if (!rotatable) {
            runSkills(furniture, ItemSkillTriggers.BLOCK_ROTATE, BukkitAdapter.adapt(furniture.getFrame().getLocation()),
                    BukkitAdapter.adapt(player), null);
            return true;
        }
        // The event is built from the frame strategy's context field. Cancelling it returns false
        // before the frame rotates.
        MythicFurnitureRotateEvent Event = new MythicFurnitureRotateEvent(player, furnitureFrame.furnitureContext);
        Event.callEvent();
        if(Event.isCancelled()) return false;
        return furnitureFrame.rotate(player, furniture);
    }
    
    /*
     * 
     * Placing/removing blocks
     * 
     */
    
    public boolean fits(Player player, Block block, float yaw) {
        // Checks the base block first, then every barrier offset through isBlockEmpty, then every
        // light offset on 1.17 and later. A null player turns off all particle feedback and the
        // test place event.
        if (!isBlockEmpty(player, block)) {
            return false;
        }
        
        if ((!barrierOffsets.isEmpty()) || (!lightOffsets.isEmpty())) {
            BlockLocus baseLocus = BlockLocus.of(block);
            
            for (BlockLocus locus : barrierOffsets) {
                Location barrierLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ())
                        .transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0, 0).toLocation(block.getWorld());
                if (!isBlockEmpty(player, barrierLocation.getBlock())) {
                    return false;
                }
            }
            if (ServerVersion.isAfterOrEq(MinecraftVersions.v1_17)) {
                for (Map.Entry<BlockLocus, Integer> entry : lightOffsets.entrySet()) {
                    BlockLocus locus = entry.getKey();
                    
                    Location lightLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ())
                            .transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0, 0).toLocation(block.getWorld());
                    // Light positions are stricter than barrier positions: anything other than AIR
                    // blocks placement, even for non-solid furniture.
                    if (lightLocation.getBlock().getType() != Material.AIR) {
                        if (player != null) {
                            Particle.VILLAGER_ANGRY.create().at(lightLocation.getBlock().getLocation().add(0.5, 0.5, 0.5)).send(player);
                        }
                        return false;
                    }
                }
            }
        }
        
        return true;
    }
    
    /**
     * Decides whether one block may be occupied. An occupied torch, solid or liquid block passes
     * only for non-solid furniture, and any other occupied block fails with a particle. An empty
     * block can still fail through the test place event or existing furniture.
     */
    private boolean isBlockEmpty(Player player, Block block) {
        if (!block.isEmpty()) {
            if (block.getType() == Material.TORCH ||
                    block.getType() == Material.WALL_TORCH ||
                    block.getType() == Material.SOUL_TORCH ||
                    block.getType() == Material.SOUL_WALL_TORCH ) {
                return !isSolid;
            }
            if (block.isSolid()) {
                return !isSolid;
            }
            if (block.isLiquid()) {
                return !isSolid;
            }
            if (player != null) {
                Particle.VILLAGER_ANGRY.create().at(block.getLocation().add(0.5, 0.5, 0.5)).send(player);
            }
            return false;
        }
        
        if (player != null) {
            // A BlockPlaceEvent carrying a barrier item is fired only to see whether any listener
            // cancels it for this block; nothing is actually placed. It runs only when a player is
            // known.
            BlockPlaceEvent checkEvent = Events.callAndReturn(
                    new BlockPlaceEvent(block, block.getState(), block, barrierCheckItem, player, true));
            if (checkEvent.isCancelled()) {
                Particle.VILLAGER_ANGRY.create().at(block.getLocation().add(0.5, 0.5, 0.5)).send(player);
                return false;
            }
        }
        
        // If the block carries furniture data but no frame entity is found at that location, the
        // block still counts as empty.
        Optional<FurnitureItemContext> maybeFurniture = manager.getFurnitureManager().getFurnitureData(block);
        if (maybeFurniture.isPresent()) {
            Optional<Entity> maybeFrame = manager.getFurnitureManager().getFurnitureFrame(block.getLocation());
            if (maybeFrame.isEmpty()) {
                return true;
            }
            if (player != null) {
                Particle.VILLAGER_ANGRY.create().at(block.getLocation().add(0.5, 0.5, 0.5)).send(player);
            }
            return false;
        }
        
        return true;
    }
    
    public Entity placeFrame(Block block, BlockFace face, float yaw, Chroma color) {
        return placeFrame(block, face, yaw, null, color);
    }
    
    /**
     * Spawns the entity through the frame strategy, with the item rotation derived from the yaw,
     * then tags the base block with its locus and item name. The hitbox and seat UUIDs go on the
     * frame's own container, where remove, getHitbox and getSeats read them.
     */
    public Entity placeFrame(Block block, BlockFace face, float yaw, FurnitureState state, Chroma color) {
        Entity frame = furnitureFrame.spawnFrame(block, face, yaw, getFurnitureItemRotation(yaw, diagonalable), state, color);
        
        PersistentDataContainer frameData = frame.getPersistentDataContainer();
        CustomBlockData frameBlockData = new CustomBlockData(block, manager.getPlugin());
        frameBlockData.set(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING, 
                BlockLocus.of(block).serializeShortForm());
        frameBlockData.set(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING, 
                item.getMythicItem().getInternalName());
        
        // Interaction hitbox
        if (hasHitbox && ServerVersion.isAfterOrEq(MinecraftVersions.v1_19_4)) {
            // The hitbox needs 1.19.4. It is set unresponsive, given the same base and type tags,
            // and its UUID is written to the frame inside the spawn callback.
            frame.getWorld().spawn(frame.getLocation(), Interaction.class, (hitboxEntity) -> {
                hitboxEntity.setInteractionHeight(hitboxHeight);
                hitboxEntity.setInteractionWidth(hitboxWidth);
                hitboxEntity.setResponsive(false);
                hitboxEntity.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING, 
                        BlockLocus.of(block).serializeShortForm());
                hitboxEntity.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING, 
                        item.getMythicItem().getInternalName());
                hitboxEntity.setRotation(frame.getLocation().getYaw(), 0.0f);
                frameData.set(FurnitureDataKeys.FURNITURE_HITBOX, PersistentDataType.STRING, hitboxEntity.getUniqueId().toString());
            });
        }
        
        if (hasExtras) {
            BlockLocus baseLocus = BlockLocus.of(block);
            
            //Set barrier blocks
            for (BlockLocus locus : barrierOffsets) {
                // Barriers replace whatever block is at the target. Normal placement relies on
                // fits having approved these positions, but placeForced does not call fits.
                Location barrierLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ()).transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0, 0)
                        .toLocation(block.getWorld());
                Block barrierBlock = barrierLocation.getBlock();
                barrierBlock.setType(Material.BARRIER);
                CustomBlockData data = new CustomBlockData(barrierBlock, manager.getPlugin());
                data.set(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING, baseLocus.serializeShortForm());
                data.set(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING, 
                        item.getMythicItem().getInternalName());
            }
            if (ServerVersion.isAfterOrEq(MinecraftVersions.v1_17)) {
                for (Map.Entry<BlockLocus, Integer> entry : lightOffsets.entrySet()) {
                    BlockLocus locus = entry.getKey();
                    Integer lightLevel = entry.getValue();
                    
                    //Set light blocks
                    Location lightLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ()).transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0, 0)
                            .toLocation(block.getWorld());
                    Block lightBlock = lightLocation.getBlock();
                    lightBlock.setType(Material.LIGHT);
                    // The block is set to LIGHT first so its data can be cast to Levelled.
                    // setBlockData with false skips physics updates.
                    Levelled lightData = (Levelled) lightBlock.getBlockData();
                    lightData.setLevel(lightLevel);
                    lightBlock.setBlockData(lightData, false);
                    CustomBlockData data = new CustomBlockData(lightBlock, manager.getPlugin());
                    data.set(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING, baseLocus.serializeShortForm());
                    data.set(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING, 
                            item.getMythicItem().getInternalName());
                }
            }

            // Seats
            if (hasSeats()) {
                ArrayList<Object> seatIds = Lists.newArrayList();
                for (Orient orient : seatOffsets) {
                    Locus locus = orient.getLocus();
                    Direction direction = orient.getDirection();
                    
                    // Seat yaw is the seat's own yaw plus the placement yaw plus 180, with one
                    // fold. For a seat yaw of 180 and a placement yaw of 90, the sum is 450, and
                    // subtracting 360 gives 90.
                    float rotation = direction.getYaw() + yaw + 180.0F;
                    if (rotation > 180.0F) {
                        rotation -= 360.0F;
                    }
                    float rot = rotation;
                    // The seat is placed at the centre of the rotated offset block, then lowered
                    // by 1.5 blocks.
                    Location seatLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ())
                            .transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0.0D, 0.0D)
                            .toLocationCenter(block.getWorld())
                            .add(0, -1.5, 0);
                    seatLocation.setYaw(rot);
                    
                    // Each seat is a small, invisible, invulnerable armor stand without gravity.
                    // It is tagged with the base locus, the item name and FURNITURE_SEAT, linking
                    // it back to this furniture.
                    ArmorStand seat = (ArmorStand) seatLocation.getWorld().spawn(seatLocation, ArmorStand.class, (as) -> {
                        as.setRotation(rot, 0.0F);
                        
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
                        
                        as.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING, 
                                baseLocus.serializeShortForm());
                        as.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING, 
                                item.getMythicItem().getInternalName());
                        as.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_SEAT, PersistentDataType.BYTE, (byte) 1);
                    });
                    seatIds.add(seat.getUniqueId());
                }
                // The seat UUIDs are joined with ";" into one string, the format getSeats splits.
                String seatList = StringUtils.join(seatIds, ";");
                frameData.set(FurnitureDataKeys.FURNITURE_SEATS, PersistentDataType.STRING, seatList);
            }
        }
        return frame;
    }
    
    /**
     * Requires 1.17. Switches every light offset between LIGHT at its configured level and AIR,
     * rotated by the orientation stored on the frame. It then stores the on or off state as a byte
     * under FURNITURE_LIGHTS.
     */
    public boolean toggleLights(Furniture furniture, boolean state) {
        if (!ServerVersion.isAfterOrEq(MinecraftVersions.v1_17)) {
            return false;
        }
        Entity itemFrame = furniture.getItemFrame();
        
        Block block = itemFrame.getLocation().getBlock();
        
        PersistentDataContainer data = itemFrame.getPersistentDataContainer();
        BlockLocus baseLocus = BlockLocus.of(block);
        Float yaw = data.get(FurnitureDataKeys.FURNITURE_ORIENTATION, PersistentDataType.FLOAT);
        
        for (Map.Entry<BlockLocus, Integer> entry : lightOffsets.entrySet()) {
            BlockLocus locus = entry.getKey();
            Integer lightLevel = entry.getValue();
            
            //Set or clear light blocks
            Location lightLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ()).transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0, 0)
                    .toLocation(block.getWorld());
            Block lightBlock = lightLocation.getBlock();
            if (state) {
                lightBlock.setType(Material.LIGHT);
                Levelled lightData = (Levelled) lightBlock.getBlockData();
                lightData.setLevel(lightLevel);
                lightBlock.setBlockData(lightData, false);
            } else {
                lightBlock.setType(Material.AIR);
            }
        }
        data.set(FurnitureDataKeys.FURNITURE_LIGHTS, PersistentDataType.BYTE, state ? (byte) 1 : (byte) 0);
        return true;
    }

    /**
     * Uses the state's model. An explicit color wins over furnitureColor, and no color is applied
     * when both are null.
     */
    public ItemStack getFurnitureItem(FurnitureState state, Chroma color) {
        ItemFactory factory = ItemFactory.of(furnitureMaterial).model(state.getModel());
        if (color != null) {
            factory = factory.color(color);
        } else if (furnitureColor != null) {
            factory = factory.color(furnitureColor);
        }
        return factory.build();
    }
    
    /**
     * Same color order as the state version, but using the base model.
     */
    public ItemStack getFurnitureItem(Chroma color) {
        ItemFactory factory = ItemFactory.of(furnitureMaterial).model(furnitureModel);
        if (color != null) {
            factory = factory.color(color);
        } else if (furnitureColor != null) {
            factory = factory.color(furnitureColor);
        }
        return factory.build();
    }
    
    /**
     * Hanging pieces never rotate their item. Otherwise the yaw is normalised, shifted by 180 and
     * cut into four or eight sectors, with +0.5 rounding to the nearest. Yaw 0 gives 2.5, floored
     * to 2, FLIPPED; yaw 90 gives 3.5, COUNTER_CLOCKWISE; yaw -180 gives 0.5, NONE.
     */
    public Rotation getFurnitureItemRotation(float yaw, boolean allowDiagonals) {
        if (placement == FurniturePlacement.HANGING) return Rotation.NONE;
        if (allowDiagonals) {
            // With diagonals, yaw 45 gives 225*8/360 + 0.5 = 5.5, so index 5 of Rotation.values().
            // The % 8 wraps a result of 8 back to 0.
            int index = Numbers.floor((Location.normalizeYaw(yaw) + 180.0F) * 8.0F / 360.0F + 0.5F) % 8;
            return Rotation.values()[index];
        } else {
            int index = Numbers.floor((Location.normalizeYaw(yaw) + 180.0F) * 4.0F / 360.0F + 0.5F) % 4;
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
     * Returns empty when the frame stores no hitbox id or Bukkit finds no entity with that UUID.
     */
    public Optional<Entity> getHitbox(Entity frame) {
        String in = frame.getPersistentDataContainer().getOrDefault(FurnitureDataKeys.FURNITURE_HITBOX, PersistentDataType.STRING, null);
        if (in == null) return Optional.empty();
        UUID id = UUID.fromString(in);
        return Optional.ofNullable(Bukkit.getEntity(id));
    }
    
    
    public boolean hasSeats() {
        return !seatOffsets.isEmpty();
    }
    
    /**
     * Splits the ";" list written by placeFrame. Seats Bukkit cannot find are skipped, so the
     * result can be shorter than seatOffsets, and it is empty when nothing was stored.
     */
    public Collection<Entity> getSeats(Entity frame) {
        String in = frame.getPersistentDataContainer().getOrDefault(FurnitureDataKeys.FURNITURE_SEATS, PersistentDataType.STRING, null);
        if (in == null) return Lists.newArrayList();
        Collection<Entity> seats = Lists.newArrayList();
        String[] ids = in.split(";");
        for (String spl : ids) {
            UUID id = UUID.fromString(spl);
            Entity entity = Bukkit.getEntity(id);
            if (entity != null) {
                seats.add(entity);
            }
        }
        return seats;
    }
    
    /*
     * 
     * Skills, from the skill holder
     * 
     */
    
    @Override
    public boolean runSkills(SkillCaster caster, SkillTrigger cause, AbstractLocation origin, AbstractEntity trigger, Consumer<SkillMetadata> transformer) {
        // A trigger with no mechanics returns false, which callers read as not cancelled.
        // Otherwise the trigger's whole queue goes to a TriggeredSkill, and its cancelled flag is
        // returned; remove treats true as a veto. transformer may be null.
        if (!mechanics.containsKey(cause)) {
            return false;
        }
        
        TriggeredSkill ts = new TriggeredSkill(cause, caster, origin, trigger, mechanics.get(cause), true, meta -> {
            if (transformer != null) {
                transformer.accept(meta);
            }
        });
        
        return ts.getCancelled();
    }

    /**
     * True once at least one timer mechanic was loaded in the constructor.
     */
    @Override
    public boolean hasTimerSkills() {
        return timerMechanics != null;
    }
    
    @Override
    public void runTimerSkills(SkillCaster caster, long timer) {
        if (this.timerMechanics == null) {
            return;
        }
        
        int clockInterval = MythicBukkit.inst().getConfiguration().getClockIntervalMain();
        SkillMetadata data = null;
        for (SkillMechanic mechanic : timerMechanics) {
            // A mechanic fires when the tick count is a multiple of its interval divided by the
            // main clock interval. An interval of 20 with a clock interval of 5 gives 4, so it
            // fires at ticks 0, 4, 8 and so on.
            if (timer % ((double) mechanic.getTimerInterval() / clockInterval) == 0) {
                // The metadata is built lazily, at most once per call, and shared by every
                // mechanic that fires on this tick. It has no trigger entity.
                if (data == null) data = new SkillMetadataImpl(SkillTriggers.TIMER, caster, null);
                
                if (mechanic.isUsableFromCaster(data)) {
                    mechanic.execute(data);
                }
            }
        }
    }

    /**
     * Parent-skill dispatch does nothing for furniture.
     */
    @Override
    public void runSkills(IParentSkill parent, SkillMetadata data) {
    }

    /**
     * Returns null, not an empty queue, for a trigger without mechanics. Timer mechanics are never
     * in this map.
     */
    @Override
    public Queue<SkillMechanic> getSkills(SkillTrigger cause) {
        return this.mechanics.get(cause);
    }

    
    public ItemManager getManager() {
        return manager;
    }
    public CrucibleItem getItem() {
        return item;
    }
    public MythicConfig getConfig() {
        return config;
    }
    public FurnitureEntityType getFurnitureEntityType() {
        return furnitureEntityType;
    }
    public FurnitureFrame getFurnitureFrame() {
        return furnitureFrame;
    }
    public Material getFurnitureMaterial() {
        return furnitureMaterial;
    }
    public int getFurnitureModel() {
        return furnitureModel;
    }
    public FurniturePlacement getPlacement() {
        return placement;
    }
    public FurnitureState getDefaultState() {
        return defaultState;
    }
    /**
     * Returns the live state map built in the constructor, without the default state.
     */
    public Map<String, FurnitureState> getStates() {
        return states;
    }
    public int getHealth() {
        return health;
    }
    public boolean isColorable() {
        return colorable;
    }
    public boolean isSnapToBlock() {
        return snapToBlock;
    }
    public boolean isLockRotation() {
        return lockRotation;
    }
    public boolean isRotatable() {
        return rotatable;
    }
    public boolean isDiagonalable() {
        return diagonalable;
    }
    public boolean isGlowingItem() {
        return glowingItem;
    }
    /**
     * Returns the live set that fits, placeFrame and remove all read.
     */
    public Collection<BlockLocus> getBarrierOffsets() {
        return barrierOffsets;
    }
    public Optional<DropTable> getInventory() {
        return inventory;
    }
    public Boolean getDropSelf() {
        return dropSelf;
    }
    public DropTable getDropTable() {
        return dropTable;
    }
}
