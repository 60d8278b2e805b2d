/*
 * Tracks and drives Crucible furniture: armor stands, item frames, glow item frames and item
 * displays tagged with a furniture type in their persistent data, plus barrier blocks and
 * interaction hitboxes whose data points back to a base location. `load` subscribes to entity or
 * chunk load and unload events so that furniture whose item data has timer skills is kept in
 * `trackedFurniture`, and it starts an async repeating clock that runs those timer skills on every
 * tracked entry. Player events for placing, rotating, hitting, breaking, sitting, interacting,
 * middle-clicking and closing inventories all go through the `getFurniture`/`getFurnitureData`
 * lookups. Those lookups resolve an entity, block or hitbox to a `FurnitureItemContext` and a
 * `Furniture`, preferring the tracked instance when one exists. Two mirrored maps record which
 * inventory belongs to which furniture, so the close listener can run close skills and save
 * contents.
 */
package io.lumine.mythiccrucible.items.furniture;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractPlayer;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.Schedulers;
import io.lumine.mythic.bukkit.utils.caffeine.cache.Caffeine;
import io.lumine.mythic.bukkit.utils.caffeine.cache.LoadingCache;
import io.lumine.mythic.bukkit.utils.events.extra.ArmorEquipEvent;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythic.bukkit.utils.serialize.Chroma;
import io.lumine.mythic.bukkit.utils.serialize.Locus;
import io.lumine.mythic.bukkit.utils.version.MinecraftVersions;
import io.lumine.mythic.bukkit.utils.version.ServerVersion;
import io.lumine.mythic.core.skills.SkillTriggers;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.events.MythicFurnitureTrackEvent;
import io.lumine.mythiccrucible.events.MythicFurnitureUntrackEvent;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.ItemDataKeys;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.profiles.Profile;
import io.lumine.mythiccrucible.skills.ItemSkillTriggers;
import io.lumine.mythiccrucible.utils.CustomBlockData;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class FurnitureManager extends ReloadableModule<MythicCrucible> {

    /**
     * Entity types that may act as a furniture frame. Every lookup checks this set first, so an
     * entity of any other type is never treated as furniture. The set is filled only in the static
     * block below.
     */
    private final static Set<EntityType> FURNITURE_ENTITIES = Sets.newConcurrentHashSet();
    /**
     * Item materials for frame-like entities, read only by `isFrame(Material)`. Item displays get
     * no entry here because only their entity type is added.
     */
    private final static Set<Material> FURNITURE_MATERIALS = Sets.newConcurrentHashSet();

    static {
        FURNITURE_ENTITIES.add(EntityType.ARMOR_STAND);
        FURNITURE_MATERIALS.add(Material.ARMOR_STAND);

        FURNITURE_ENTITIES.add(EntityType.ITEM_FRAME);
        FURNITURE_MATERIALS.add(Material.ITEM_FRAME);

        // Glow item frames only exist from 1.17 and item displays from 1.19.4, so these constants
        // are touched only on servers at or after those versions.
        if (ServerVersion.isAfterOrEq(MinecraftVersions.v1_17)) {
            FURNITURE_ENTITIES.add(EntityType.GLOW_ITEM_FRAME);
            FURNITURE_MATERIALS.add(Material.GLOW_ITEM_FRAME);
        }
        if (ServerVersion.isAfterOrEq(MinecraftVersions.v1_19_4)) {
            FURNITURE_ENTITIES.add(EntityType.ITEM_DISPLAY);
        }
    }

    /**
     * Resolves a furniture type string or an item stack into a `CrucibleItem`, whose furniture
     * data decides whether something counts as furniture.
     */
    private final ItemManager itemManager;

    /**
     * Keyed by the frame entity's UUID. Every put goes through `startFurnitureTracking`, and each
     * caller checks `hasTimerSkills` first, so only timer-skill furniture lives here. The async
     * clock iterates this map while main-thread event handlers add and remove entries, which the
     * concurrent map permits.
     */
    private final Map<UUID, Furniture> trackedFurniture = Maps.newConcurrentMap();


    /**
     * Maps an open inventory to its furniture and is mirrored by the map below. Both must be
     * changed together: the close listener filters on this one, and `getOpenFurnitureInventory`
     * reads the other.
     */
    private final Map<Inventory, Furniture> openInventoryFurniture = Maps.newConcurrentMap();
    private final Map<Furniture, Inventory> openFurnitureInventories = Maps.newConcurrentMap();

    /**
     * Short-lived per-player marker set when a player places furniture. The seat and hitbox
     * handlers return early while it is present, so the same right-click that places furniture
     * does not also seat the player or trigger an interaction. Entries expire one second after
     * being written, and at most 10 are held. Handlers read it with `getIfPresent`, which never
     * runs the loader, so the loader's `true` is never produced by a lookup.
     */
    private final LoadingCache<UUID, Boolean> noSit = Caffeine.newBuilder().maximumSize(10).expireAfterWrite(Duration.ofSeconds(1)).build((uuid) -> {
        return true;
    });

    public FurnitureManager(ItemManager itemManager, MythicCrucible plugin) {
        // `load` is called directly from the constructor, so the clock, the listeners and the
        // delayed scan are all active as soon as the manager is built.
        super(plugin, false);
        this.itemManager = itemManager;
        this.load(plugin);
    }

    /*
     * Furniture Tracking
     */

    private void startFurnitureTracking(UUID uuid, Furniture furniture) {
        // `put` replaces any entry for the same UUID. Tracking an already tracked entity again
        // swaps the instance and fires another track event without an untrack event in between.
        trackedFurniture.put(uuid, furniture);
        new MythicFurnitureTrackEvent(furniture).callEvent();
    }

    private void stopFurnitureTracking(UUID uuid) {
        // `remove` returns null for a UUID that was never tracked, so the untrack event fires only
        // for entries that were actually present.
        var furniture = trackedFurniture.remove(uuid);
        if (furniture != null) {
            new MythicFurnitureUntrackEvent(furniture).callEvent();
        }
    }

    @Override
    public void load(MythicCrucible plugin) {
        // Run Tracked Furniture Clock
        // These skills will be run fully async.
        int timerInterval = MythicBukkit.inst().getConfiguration().getClockIntervalMain();
        // Runs on an async thread with both the first delay and the period equal to the configured
        // main clock interval. `getTimesRan` is passed on so each furniture's timer skills can
        // tell which run this is. `bindWith(this)` ties the task's lifetime to this module.
        Schedulers.async().runRepeating((t) -> {

            // We do not need to cleanup unloaded furniture, the unload events will make them automatically unregistered
            for (var furniture : trackedFurniture.values()) {
                var ctx = furniture.getFurnitureData();
                ctx.runTimerSkills(furniture, t.getTimesRan());
            }
        }, timerInterval, timerInterval).bindWith(this);

        // From 1.17 entities load separately from their chunks, so entity load and unload events
        // are used. Older servers read the entity list of each chunk as it loads or unloads. Both
        // branches otherwise do the same work.
        if (ServerVersion.isAfterOrEq(MinecraftVersions.v1_17)) {
            Events.subscribe(EntitiesLoadEvent.class)
                    .handler((event) -> {
                        for (var entity : event.getEntities()) {
                            if (FURNITURE_ENTITIES.contains(entity.getType())) {
                                // An entity of a furniture type without this string is not
                                // Crucible furniture. An unknown item name makes `getItem` empty,
                                // so the entity is skipped.
                                var itemType = entity.getPersistentDataContainer().get(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING);
                                if (itemType != null) {
                                    this.itemManager.getItem(itemType).ifPresent((item) -> {
                                        var furniture = item.getFurnitureData();
                                        // Furniture without timer skills is not tracked at all.
                                        // Lookups build a fresh `Furniture` for it on demand
                                        // instead.
                                        if (furniture != null && furniture.hasTimerSkills()) {
                                            startFurnitureTracking(entity.getUniqueId(), new Furniture(furniture, entity));
                                        }
                                    });
                                }
                            }
                        }
                    })
                    .bindWith(this);

            Events.subscribe(EntitiesUnloadEvent.class)
                    .handler((event) -> {
                        for (var entity : event.getEntities()) {
                            if (FURNITURE_ENTITIES.contains(entity.getType())) {
                                // Untracks every furniture-type entity in the batch. UUIDs that
                                // were never tracked are no-ops in `stopFurnitureTracking`.
                                stopFurnitureTracking(entity.getUniqueId());
                            }
                        }
                    })
                    .bindWith(this);
        } else {
            Events.subscribe(ChunkLoadEvent.class)
                    .handler((event) -> {
                        for (var entity : event.getChunk().getEntities()) {
                            if (FURNITURE_ENTITIES.contains(entity.getType())) {
                                var itemType = entity.getPersistentDataContainer().get(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING);
                                if (itemType != null) {
                                    this.itemManager.getItem(itemType).ifPresent((item) -> {
                                        var furniture = item.getFurnitureData();
                                        if (furniture != null && furniture.hasTimerSkills()) {
                                            startFurnitureTracking(entity.getUniqueId(), new Furniture(furniture, entity));
                                        }
                                    });
                                }
                            }
                        }
                    })
                    .bindWith(this);
            Events.subscribe(ChunkUnloadEvent.class)
                    .handler((event) -> {
                        for (var entity : event.getChunk().getEntities()) {
                            if (FURNITURE_ENTITIES.contains(entity.getType())) {
                                stopFurnitureTracking(entity.getUniqueId());
                            }
                        }
                    })
                    .bindWith(this);
        }

        /*
         * Furniture Listener
         */
        Events.subscribe(PlayerInteractEvent.class, EventPriority.HIGHEST)
                .filter((e) -> !e.isCancelled())
                .filter((e) -> e.getAction() == Action.RIGHT_CLICK_BLOCK)
                .filter((e) -> e.getHand() == EquipmentSlot.HAND)
                .handler(this::onFurniturePlaceByInteract)
                .bindWith(this);

        // Rotating frames
        Events.subscribe(PlayerInteractEntityEvent.class)
                .filter((e) -> !e.isCancelled())
                .filter((e) -> isFrame(e.getRightClicked().getType()))
                .filter((e) -> !isEntityVisible(e.getRightClicked()))
                .handler(this::onFurnitureRotate)
                .bindWith(this);

        // Breaking frames
        Events.subscribe(EntityDamageByEntityEvent.class, EventPriority.HIGHEST)
                .filter((e) -> !e.isCancelled())
                .filter((e) -> isFrame(e.getEntityType()))
                .filter((e) -> !isEntityVisible(e.getEntity()))
                .handler(this::onFurnitureBreakDamaged)
                .bindWith(this);
        // Covers frames broken without a direct entity hit, such as when their support block goes
        // away.
        Events.subscribe(HangingBreakEvent.class, EventPriority.HIGHEST)
                .filter((e) -> !e.isCancelled())
                .filter((e) -> isFrame(e.getEntity().getType()))
                .filter((e) -> !isEntityVisible(e.getEntity()))
                .handler(this::onFurnitureBreakHanging)
                .bindWith(this);
        // Only creative players can break barrier blocks outright. Survival hits on barriers are
        // handled by the left-click listener below instead.
        Events.subscribe(BlockBreakEvent.class, EventPriority.HIGHEST)
                .filter((e) -> !e.isCancelled())
                .filter((e) -> e.getBlock().getType() == Material.BARRIER)
                .filter((e) -> e.getPlayer().getGameMode() == GameMode.CREATIVE)
                .handler(this::onFurnitureBreakBarrier)
                .bindWith(this);

        // Hitting barriers
        Events.subscribe(PlayerInteractEvent.class)
                .filter((e) -> !e.isCancelled())
                .filter((e) -> e.getAction() == Action.LEFT_CLICK_BLOCK)
                .filter((e) -> e.getClickedBlock().getType() == Material.BARRIER)
                .filter((e) -> e.getHand() == EquipmentSlot.HAND)
                .handler(this::onFurnitureHitBarrier)
                .bindWith(this);

        // Barrier interactions
        Events.subscribe(PlayerInteractEvent.class, EventPriority.HIGH)
                .filter((e) -> e.getAction() == Action.RIGHT_CLICK_BLOCK)
                .filter((e) -> e.getHand() == EquipmentSlot.HAND)
                .handler(this::onFurnitureInteractBlock)
                .bindWith(this);

        // Armor Stand Sitting
        Events.subscribe(PlayerInteractEntityEvent.class, EventPriority.NORMAL)
                .filter((e) -> e.getRightClicked().getType() == EntityType.ARMOR_STAND)
                .filter((e) -> !((ArmorStand) e.getRightClicked()).isVisible())
                .handler(this::onFurnitureInteractSeat)
                .bindWith(this);

        // Handle furniture inventories
        Events.subscribe(InventoryCloseEvent.class)
                .filter((e) -> openInventoryFurniture.containsKey(e.getInventory()))
                .handler((e) -> {
                    var inv = e.getInventory();
                    if (inv.getViewers().size() <= 1) {
                        var furniture = openInventoryFurniture.remove(inv);
                        openFurnitureInventories.remove(furniture);
                        furniture.getFurnitureData().runSkills(furniture, ItemSkillTriggers.FURNITURE_INVENTORY_CLOSE, furniture.getLocation(), BukkitAdapter.adapt(e.getPlayer()), null);
                        furniture.saveInventory(inv);
                    }
                })
                .bindWith(this);

        // Middle click
        Events.subscribe(InventoryCreativeEvent.class)
                .filter((e) -> e.getClick() == ClickType.CREATIVE)
                .filter((e) -> e.getSlotType() == InventoryType.SlotType.QUICKBAR)
                .filter((e) -> e.getInventory().getHolder() != null)
                .filter((e) -> e.getClickedInventory() != null)
                .filter((e) -> e.getCursor().getType() == Material.BARRIER)
                .handler(this::onMiddleClick)
                .bindWith(this);

        // Prevent equipping paint brushes
        Events.subscribe(ArmorEquipEvent.class)
                .handler((event) -> {
                    var newItem = event.getNewArmorPiece();
                    if (newItem != null && newItem.hasItemMeta()) {
                        var meta = newItem.getItemMeta();
                        if (meta.getPersistentDataContainer().has(ItemDataKeys.IS_PAINT_BRUSH)) {
                            event.setCancelled(true);
                        }
                    }
                })
                .bindWith(this);

        // Interaction hitbox entities exist only from 1.19.4, so right-clicks and hits on them are
        // handled only on those servers.
        if (ServerVersion.isAfterOrEq(MinecraftVersions.v1_19_4)) {
            Events.subscribe(PlayerInteractEntityEvent.class, EventPriority.NORMAL)
                    .filter((e) -> e.getRightClicked().getType() == EntityType.INTERACTION)
                    .handler(this::onFurnitureInteractHitbox)
                    .bindWith(this);
            Events.subscribe(EntityDamageByEntityEvent.class)
                    .filter((e) -> !e.isCancelled())
                    .filter((e) -> e.getEntity() instanceof Interaction)
                    .handler(this::onFurnitureHitHitbox)
                    .bindWith(this);
        }


        // After 50 ticks on the main thread, every loaded entity is scanned. This picks up
        // furniture that was already loaded before the load listeners were subscribed. Entities
        // also reported by a load event are just put again under the same UUID.
        Schedulers.sync().runLater(() -> {
            scanForFurniture();
        }, 50L);
    }

    /**
     * Fires an untrack event for every tracked furniture and then empties the map.
     */
    public void unload() {
        // Unregister all furniture
        for (var furniture : trackedFurniture.values()) {
            new MythicFurnitureUntrackEvent(furniture).callEvent();
        }
        this.trackedFurniture.clear();
    }

    /**
     * Does the same resolution as the load handlers, but over all entities currently loaded in
     * every world.
     */
    public void scanForFurniture() {
        for (var world : Bukkit.getWorlds()) {
            for (var entity : world.getEntities()) {
                if (FURNITURE_ENTITIES.contains(entity.getType())) {
                    var itemType = entity.getPersistentDataContainer().get(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING);
                    if (itemType != null) {
                        this.itemManager.getItem(itemType).ifPresent((item) -> {
                            var furniture = item.getFurnitureData();
                            if (furniture != null && furniture.hasTimerSkills()) {
                                startFurnitureTracking(entity.getUniqueId(), new Furniture(furniture, entity));
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Keys the entry by the frame's UUID, matching the load handlers, so `getFurniture(UUID)` and
     * `unloadFurniture` find it. Furniture without timer skills is silently not tracked.
     */
    public void registerFurniture(Furniture furniture) {
        if (furniture.getFurnitureData().hasTimerSkills()) {
            startFurnitureTracking(furniture.getFrame().getUniqueId(), furniture);
        }
    }

    public void unloadFurniture(Furniture furniture) {
        stopFurnitureTracking(furniture.getFrame().getUniqueId());
    }

    /*
     * Getting furniture
     */

    public Optional<Furniture> getFurniture(UUID uuid) {
        return Optional.ofNullable(this.trackedFurniture.get(uuid));
    }

    /**
     * A barrier block carries the furniture type and a serialized base location in its
     * `CustomBlockData`. The frame is looked up at that base location. The tracked instance is
     * returned when there is one, so state on it is shared. Otherwise a new `Furniture` wraps the
     * furniture data and the frame.
     */
    public Optional<Furniture> getFurniture(Block block) {
        var maybeData = getFurnitureData(block);
        if (maybeData.isEmpty()) {
            return Optional.empty();
        }
        var furnitureData = maybeData.get();

        var blockData = new CustomBlockData(block, plugin);
        var baseLocationData = blockData.get(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING);
        var baseLocation = Locus.deserialize(baseLocationData);

        var maybeFrame = getFurnitureFrame(baseLocation.toLocation(block.getWorld()));
        if (maybeFrame.isPresent()) {
            var frame = maybeFrame.get();
            var furnitureInstance = this.trackedFurniture.get(frame.getUniqueId());

            if (furnitureInstance != null) {
                return Optional.of(furnitureInstance);
            }

            return Optional.of(new Furniture(furnitureData, maybeFrame.get()));
        }
        return Optional.empty();
    }

    /**
     * A hitbox is furniture only if it carries a base location, a frame stands in that block, and
     * the block at the base also carries furniture type data.
     */
    public Optional<Furniture> getFurniture(Interaction hitbox) {
        var hitboxData = hitbox.getPersistentDataContainer();
        if (!hitboxData.has(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING)) {
            return Optional.empty();
        }

        // Find base location
        var baseLocationData = hitboxData.get(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING);
        var baseLocation = Locus.deserialize(baseLocationData);

        var location = baseLocation.toLocation(hitbox.getWorld());

        // Check if a furniture frame is at that location
        var maybeFrame = getFurnitureFrame(location);
        if (maybeFrame.isPresent()) {

            // We have furniture! Let's see if it has a furniture context.
            var block = location.getBlock();

            var maybeData = getFurnitureData(block);
            if (maybeData.isEmpty()) {
                return Optional.empty();
            }

            // See if its a tracked entity
            var frame = maybeFrame.get();
            var furnitureInstance = this.trackedFurniture.get(frame.getUniqueId());

            if (furnitureInstance != null) {
                return Optional.of(furnitureInstance);
            }

            return Optional.of(new Furniture(maybeData.get(), maybeFrame.get()));
        }

        return Optional.empty();
    }

    /**
     * Tracked entries win. Otherwise a new `Furniture` is built from the entity's type string,
     * provided that item exists and has furniture data.
     */
    public Optional<Furniture> getFurniture(AbstractEntity abstractEntity) {
        var entity = abstractEntity.getBukkitEntity();
        if (!FURNITURE_ENTITIES.contains(entity.getType())) {
            return Optional.empty();
        }

        // See if its a tracked entity
        var tracked = this.trackedFurniture.get(entity.getUniqueId());
        if (tracked != null) {
            return Optional.of(tracked);
        }

        var persistentDataContainer = entity.getPersistentDataContainer();
        if (persistentDataContainer.has(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING)) {
            var itemType = persistentDataContainer.get(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING);
            if (itemType != null) {
                var maybeItem = this.itemManager.getItem(itemType);
                if (maybeItem.isPresent()) {
                    var item = maybeItem.get();
                    if (item.getFurnitureData() != null) {
                        var data = item.getFurnitureData();
                        return Optional.of(new Furniture(data, entity));
                    }
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Same resolution as `getFurniture(AbstractEntity)`. A `Furniture` is returned as a
     * `SkillCaster`, so skills can use the furniture as their caster.
     */
    public Optional<SkillCaster> getFurnitureCaster(AbstractEntity abstractEntity) {
        var entity = abstractEntity.getBukkitEntity();
        if (!FURNITURE_ENTITIES.contains(entity.getType())) {
            return Optional.empty();
        }

        // See if its a tracked entity
        var tracked = this.trackedFurniture.get(entity.getUniqueId());
        if (tracked != null) {
            return Optional.of(tracked);
        }

        var persistentDataContainer = entity.getPersistentDataContainer();
        if (persistentDataContainer.has(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING)) {
            var itemType = persistentDataContainer.get(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING);
            if (itemType != null) {
                var maybeItem = this.itemManager.getItem(itemType);
                if (maybeItem.isPresent()) {
                    var item = maybeItem.get();
                    if (item.getFurnitureData() != null) {
                        var data = item.getFurnitureData();
                        return Optional.of(new Furniture(data, entity));
                    }
                }
            }
        }


        return Optional.empty();
    }

    /**
     * Gets the furniture data of an item stack.
     */
    public Optional<FurnitureItemContext> getFurnitureData(ItemStack itemStack) {
        var maybeItem = itemManager.getItem(itemStack);
        if (maybeItem.isPresent()) {
            var item = maybeItem.get();
            if (item.getFurnitureData() != null) {
                return Optional.of(item.getFurnitureData());
            }
        }
        return Optional.empty();
    }

    /**
     * Gets item data of an item frame. Will return nothing if this is not a
     * MythicCrucible furnishing.
     */
    public Optional<CrucibleItem> getItemFromFrame(ItemFrame entity) {
        // Furniture frames are invisible, so a visible frame is rejected before its data is read.
        if (entity.isVisible()) {
            return Optional.empty();
        }
        return getItemFromEntity(entity);
    }

    public Optional<CrucibleItem> getItemFromEntity(Entity entity) {
        // Checks for the key regardless of its stored type, unlike the other lookups, which ask
        // for a STRING value.
        if (!entity.getPersistentDataContainer().getKeys().contains(FurnitureDataKeys.FURNITURE_TYPE)) {
            return Optional.empty();
        }
        return itemManager.getItem(entity.getPersistentDataContainer().get(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING));
    }

    /**
     * Gets the furniture data by an item frame entity
     */
    public Optional<FurnitureItemContext> getFurnitureData(ItemFrame entity) {
        var maybeItem = getItemFromFrame(entity);
        if (maybeItem.isPresent()) {
            var item = maybeItem.get();
            if (item.getFurnitureData() != null) {
                return Optional.of(item.getFurnitureData());
            }
        }
        return Optional.empty();
    }

    /**
     * Gets the furniture data by an armor stand entity
     */
    public Optional<FurnitureItemContext> getFurnitureData(ArmorStand entity) {
        // Unlike the item frame version, this does not check visibility. Seat stands and frame
        // stands both resolve here.
        var data = entity.getPersistentDataContainer();
        if (data.has(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING)) {
            var typeData = data.get(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING);
            if (typeData != null) {
                var maybeItem = itemManager.getItem(typeData);
                if (maybeItem.isPresent()) {
                    var item = maybeItem.get();
                    if (item.getFurnitureData() != null) {
                        return Optional.of(item.getFurnitureData());
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Gets the furniture data by a real barrier block
     */
    public Optional<FurnitureItemContext> getFurnitureData(Block block) {
        // Wraps the block in `CustomBlockData` owned by this plugin and reads the type string from
        // it.
        return getFurnitureData(new CustomBlockData(block, plugin));
    }

    /**
     * Gets the furniture data by a persistent data container attached to a
     * real barrier block
     */
    public Optional<FurnitureItemContext> getFurnitureData(CustomBlockData blockData) {
        if (blockData.has(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING)) {
            var typeData = blockData.get(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING);
            if (typeData != null) {
                var maybeItem = itemManager.getItem(typeData);
                if (maybeItem.isPresent()) {
                    var item = maybeItem.get();
                    if (item.getFurnitureData() != null) {
                        return Optional.of(item.getFurnitureData());
                    }
                }
            }
        }
        return Optional.empty();
    }

    /*
     * Getting Furniture Frames and Seats
     */

    public Optional<Entity> getFurnitureFrame(Location location) {
        // Searches a box reaching one block each way from the location, but accepts only entities
        // whose own block equals the target block. A seat armor stand also carries the furniture
        // type, so the seat flag is checked to keep a seat from being returned as the frame. The
        // first match wins.
        for (var entity : location.getWorld().getNearbyEntities(location, 1, 1, 1)) {
            if (FURNITURE_ENTITIES.contains(entity.getType())
                    && entity.getLocation().getBlock().equals(location.getBlock())
                    && entity.getPersistentDataContainer().has(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING)
                    && !entity.getPersistentDataContainer().has(FurnitureDataKeys.FURNITURE_SEAT, PersistentDataType.BYTE)) {

                return Optional.of(entity);
            }
        }
        return Optional.empty();
    }

    public Optional<ArmorStand> getFurnitureSeat(Location location) {
        // Returns the armor stand in the same block that carries the seat flag.
        for (var entity : location.getWorld().getNearbyEntities(location, 1, 1, 1)) {
            if (entity instanceof ArmorStand && entity.getLocation().getBlock().equals(location.getBlock()) && entity.getPersistentDataContainer().has(FurnitureDataKeys.FURNITURE_SEAT, PersistentDataType.BYTE)) {
                return Optional.ofNullable((ArmorStand) entity);
            }
        }
        return Optional.empty();
    }

    /**
     * Furniture Inventories
     */

    public Optional<Inventory> getOpenFurnitureInventory(Furniture furniture) {
        return Optional.ofNullable(this.openFurnitureInventories.getOrDefault(furniture, null));
    }

    /**
     * Records the pair in both maps, then runs the inventory-open skills with the opener. Opening
     * the inventory for the player is left to the caller.
     */
    public void registerOpenFurnitureInventory(AbstractPlayer opener, Furniture furniture, Inventory inventory) {
        openInventoryFurniture.put(inventory, furniture);
        openFurnitureInventories.put(furniture, inventory);
        furniture.getFurnitureData().runSkills(furniture, ItemSkillTriggers.FURNITURE_INVENTORY_OPEN, furniture.getLocation(), opener, null);
    }

    public void unregisterOpenFurnitureInventory(AbstractPlayer closer, Furniture furniture, Inventory inventory) {
        // The entries are removed before the viewers are closed. The close listener then fails its
        // `containsKey` filter, so it neither runs close skills nor saves for this closure.
        openInventoryFurniture.remove(inventory);
        openFurnitureInventories.remove(furniture);

        // Close inventories, doing this bypasses the close listener, because we just removed them
        var viewers = Lists.newArrayList(inventory.getViewers());
        for (var viewer : viewers) {
            viewer.closeInventory();
        }

        // If closure came from the viewers we have ran the skills already.
        // Otherwise, run them here
        if (closer != null) {
            furniture.getFurnitureData().runSkills(furniture, ItemSkillTriggers.FURNITURE_INVENTORY_CLOSE, furniture.getLocation(), closer, null);
        }
    }

    /*
     * Furniture Placing
     */

    private void onFurniturePlaceByInteract(PlayerInteractEvent event) {
        // The listener admits only main-hand clicks, so the item is read from the main hand.
        var player = event.getPlayer();
        var item = player.getInventory().getItemInMainHand();
        var maybeFurniture = getFurnitureData(item);
        maybeFurniture.ifPresent((furniture) -> {
            // Cancelling the vanilla interaction keeps the held item, such as an armor stand or
            // item frame, from also being used the normal way.
            event.setCancelled(true);

            // Marks the player so the seat and hitbox handlers ignore them for about a second
            // after placing.
            noSit.put(player.getUniqueId(), true);

            Chroma color = null;

            // A dye stored on the item is carried over to the placed furniture. Without one,
            // `color` stays null.
            if (item.getItemMeta().getPersistentDataContainer().has(FurnitureDataKeys.FURNITURE_COLOR, PersistentDataType.STRING)) {
                color = Chroma.of(item.getItemMeta().getPersistentDataContainer().get(FurnitureDataKeys.FURNITURE_COLOR, PersistentDataType.STRING));
            }

            // The target is the block next to the clicked face. For example, clicking the top face
            // of a block at y=64 places at y=65 with face UP.
            if (furniture.place(player, event.getClickedBlock().getRelative(event.getBlockFace()), event.getBlockFace(), color)) {
                if (player.getGameMode() != GameMode.CREATIVE) {
                    // Consumed only on a successful place outside creative. With 5 in hand the
                    // stack becomes 4. With 1 the result is 0, so the item is destroyed instead of
                    // having its amount set to 0.
                    int newAmount = item.getAmount() - 1;
                    if (newAmount <= 0) {
                        MythicCrucible plugin = getPlugin();

                        MythicCrucible.core().getVolatileCodeHandler().getItemHandler().destroyItem(item);
                        player.updateInventory();

                        // One tick later the player's profile re-reads held items, so held-item
                        // state reflects the emptied slot.
                        Schedulers.sync().runLater(() -> {
                            MythicCrucible plugin1 = getPlugin();
                            plugin1.getProfileManager().getPlayerProfile(player).parseWeapons();
                        }, 1L);
                    } else {
                        item.setAmount(newAmount);
                        player.updateInventory();
                    }
                }
            }
        });
    }

    /*
     * Furniture Rotating
     */

    private void onFurnitureRotate(PlayerInteractEntityEvent event) {
        // Frames and stands need different `getFurnitureData` overloads, hence the two branches.
        if (event.getRightClicked() instanceof ItemFrame itemFrame) {
            getFurnitureData(itemFrame).ifPresent((furniture) -> {
                if (!furniture.isRotatable()) {
                    return;
                }

                // For rotatable furniture the click is always cancelled, so a plain right-click
                // never turns the frame's item the vanilla way. Only sneaking rotates it through
                // the furniture logic. Non-rotatable furniture leaves the event untouched.
                event.setCancelled(true);
                if (event.getPlayer().isSneaking()) {
                    furniture.rotate(event.getPlayer(), new Furniture(furniture, itemFrame));
                }
            });
        } else if (event.getRightClicked() instanceof ArmorStand armorStand) {
            getFurnitureData(armorStand).ifPresent((furniture) -> {
                if (!furniture.isRotatable()) {
                    return;
                }

                event.setCancelled(true);
                if (event.getPlayer().isSneaking()) {
                    furniture.rotate(event.getPlayer(), new Furniture(furniture, armorStand));
                }
            });
        }
    }

    /*
     * Furniture Breaking
     */

    private void onFurnitureBreakDamaged(EntityDamageByEntityEvent event) {
        if (event.getEntity() instanceof ItemFrame itemFrame) {
            getFurnitureData(itemFrame).ifPresent((furniture) -> {
                // Any damage to furniture is cancelled first, so no cause harms the entity
                // directly. Only melee from a player goes on to count as a hit.
                event.setCancelled(true);
                if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
                    return;
                }

                if (!(event.getDamager() instanceof Player player)) {
                    return;
                }

                // Check if cancelled with block break event
                var checkEvent = (BlockBreakEvent) Events.callAndReturn(new BlockBreakEvent(itemFrame.getLocation().getBlock(), (Player) event.getDamager()));
                if (checkEvent.isCancelled()) {
                    return;
                }

                Furniture furnitureInstance = new Furniture(furniture, itemFrame);
                ItemStack held = player.getInventory().getItemInMainHand();

                // Painting
                if (furniture.isColorable() && held != null && held.hasItemMeta()) {
                    var heldMeta = held.getItemMeta();
                    if (heldMeta.getPersistentDataContainer().has(ItemDataKeys.IS_PAINT_BRUSH, PersistentDataType.BOOLEAN)) {
                        Chroma chroma = null;
                        if (heldMeta instanceof LeatherArmorMeta leatherArmorMeta) {
                            chroma = Chroma.of(leatherArmorMeta.getColor());
                        } else if (heldMeta instanceof PotionMeta potionMeta) {
                            chroma = Chroma.of(potionMeta.getColor());
                        }
                        if (chroma != null) {
                            furnitureInstance.setColor(chroma);
                            itemManager.getDurabilityListener().damageItem(player, held, 1);

                            Profile profile = plugin.getProfileManager().getPlayerProfile(player);
                            profile.runSkills(ItemSkillTriggers.PAINT, furnitureInstance.getLocation(), BukkitAdapter.adapt(player));

                            return;
                        }
                    }
                }

                PersistentDataContainer data = itemFrame.getPersistentDataContainer();

                // Stored health defaults to the furniture's maximum, and the last hit time
                // defaults to 0. A fresh frame's first hit therefore always counts as more than a
                // second after the previous one.
                Integer health = data.getOrDefault(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, furniture.getHealth());
                Long lastHit = data.getOrDefault(FurnitureDataKeys.FURNITURE_LAST_HIT, PersistentDataType.LONG, 0L);

                // Call damage skills
                var cancelled = furniture.runSkills(furnitureInstance, SkillTriggers.DAMAGED, BukkitAdapter.adapt(itemFrame.getLocation()), null, null);
                if (cancelled) {
                    return;
                }

                // A hit at least 1000 ms after the previous one sets health to max-1, not
                // stored-1. Only hits less than a second apart wear it down further. With max 3,
                // hits at 0 ms and 500 ms give 2 then 1, and the next hit at health 1 removes it.
                // With max 1, the first hit removes it at once.
                if (health > 1 && (System.currentTimeMillis() - lastHit) >= 1000) {
                    data.set(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, furniture.getHealth() - 1);
                } else if ((health - 1) <= 0) {
                    furniture.remove(furnitureInstance, event.getDamager());
                    return;
                } else {
                    data.set(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, health - 1);
                }
                // Every hit that did not remove the furniture refreshes the time used by the
                // one-second window above.
                data.set(FurnitureDataKeys.FURNITURE_LAST_HIT, PersistentDataType.LONG, System.currentTimeMillis());
            });
        } else if (event.getEntity() instanceof ArmorStand armorStand) {
            // Armor stand furniture follows the same cancel, veto, paint and health steps as the
            // item frame branch, reading health from the stand's own data.
            getFurnitureData(armorStand).ifPresent((furniture) -> {
                event.setCancelled(true);
                if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
                    return;
                }
                if (!(event.getDamager() instanceof Player player)) {
                    return;
                }

                // Check if cancelled with block break event
                var checkEvent = (BlockBreakEvent) Events.callAndReturn(new BlockBreakEvent(armorStand.getLocation().getBlock(), (Player) event.getDamager()));
                if (checkEvent.isCancelled()) {
                    return;
                }

                Furniture furnitureInstance = new Furniture(furniture, armorStand);
                ItemStack held = player.getInventory().getItemInMainHand();

                // Painting
                if (furniture.isColorable() && held != null && held.hasItemMeta()) {
                    var heldMeta = held.getItemMeta();
                    if (heldMeta.getPersistentDataContainer().has(ItemDataKeys.IS_PAINT_BRUSH, PersistentDataType.BOOLEAN)) {
                        Chroma chroma = null;
                        if (heldMeta instanceof LeatherArmorMeta leatherArmorMeta) {
                            chroma = Chroma.of(leatherArmorMeta.getColor());
                        } else if (heldMeta instanceof PotionMeta potionMeta) {
                            chroma = Chroma.of(potionMeta.getColor());
                        }
                        if (chroma != null) {
                            furnitureInstance.setColor(chroma);
                            itemManager.getDurabilityListener().damageItem(player, held, 1);

                            Profile profile = plugin.getProfileManager().getPlayerProfile(player);
                            profile.runSkills(ItemSkillTriggers.PAINT, furnitureInstance.getLocation(), BukkitAdapter.adapt(player));

                            return;
                        }
                    }
                }

                PersistentDataContainer data = armorStand.getPersistentDataContainer();

                Integer health = data.getOrDefault(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, furniture.getHealth());
                Long lastHit = data.getOrDefault(FurnitureDataKeys.FURNITURE_LAST_HIT, PersistentDataType.LONG, 0L);

                // Call damage skills
                var cancelled = furniture.runSkills(furnitureInstance, SkillTriggers.DAMAGED, BukkitAdapter.adapt(armorStand.getLocation()), null, null);
                if (cancelled) {
                    return;
                }

                if (health > 1 && (System.currentTimeMillis() - lastHit) >= 1000) {
                    data.set(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, furniture.getHealth() - 1);
                } else if ((health - 1) <= 0) {
                    furniture.remove(furnitureInstance, event.getDamager());
                    return;
                } else {
                    data.set(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, health - 1);
                }
                data.set(FurnitureDataKeys.FURNITURE_LAST_HIT, PersistentDataType.LONG, System.currentTimeMillis());
            });
        }
    }

    private void onFurnitureBreakHanging(HangingBreakEvent event) {
        // The listener only admits frame types, so the cast holds.
        var itemFrame = (ItemFrame) event.getEntity();
        getFurnitureData(itemFrame).ifPresent((furniture) -> {
            event.setCancelled(true);
            Furniture furnitureInstance = new Furniture(furniture, itemFrame);

            PersistentDataContainer data = itemFrame.getPersistentDataContainer();

            Integer health = data.getOrDefault(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, furniture.getHealth());
            Long lastHit = data.getOrDefault(FurnitureDataKeys.FURNITURE_LAST_HIT, PersistentDataType.LONG, 0L);

            // Call damage skills
            var cancelled = furniture.runSkills(furnitureInstance, SkillTriggers.DAMAGED, BukkitAdapter.adapt(itemFrame.getLocation()), null, null);
            if (cancelled) {
                return;
            }

            if (health > 1 && (System.currentTimeMillis() - lastHit) >= 1000) {
                data.set(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, furniture.getHealth() - 1);
            } else if ((health - 1) <= 0) {
                furniture.remove(furnitureInstance, null);
                return;
            } else {
                data.set(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, health - 1);
            }
            data.set(FurnitureDataKeys.FURNITURE_LAST_HIT, PersistentDataType.LONG, System.currentTimeMillis());

            // Once DAMAGED skills do not cancel, this path always ends in removal. Health and the
            // last hit time are written first, and the furniture is then removed either in the
            // branch above or here, with no remover entity.
            furniture.remove(furnitureInstance, null);
        });
    }

    private void onFurnitureBreakBarrier(BlockBreakEvent event) {
        var block = event.getBlock();

        var blockData = new CustomBlockData(block, plugin);
        getFurnitureData(blockData).ifPresent((furniture) -> {
            // The barrier's base location leads to the frame. When no frame is found there the
            // event stays uncancelled and the barrier breaks normally.
            var baseLocationData = blockData.get(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING);
            var baseLocation = Locus.deserialize(baseLocationData);

            getFurnitureFrame(baseLocation.toLocation(block.getWorld())).ifPresent((itemFrame) -> {
                event.setCancelled(true);

                furniture.remove(new Furniture(furniture, itemFrame), null);
            });
        });
    }

    /**
     * Barrier hits resolve through `getFurniture(Block)`, so tracked instances are reused.
     */
    private void onFurnitureHitBarrier(PlayerInteractEvent event) {
        var block = event.getClickedBlock();

        getFurniture(block).ifPresent((furniture) -> {
            onFurnitureHit(furniture, event.getPlayer(), event);
        });
    }

    private void onFurnitureHitHitbox(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Interaction hitbox)) {
            return;
        }

        getFurniture(hitbox).ifPresent((furniture) -> {
            // The damager is cast to `Player`, since the subscription filters only on the entity
            // being an `Interaction`.
            this.onFurnitureHit(furniture, (Player) event.getDamager(), event);
        });
    }

    /**
     * Shared hit handling for barrier and hitbox hits. Health and the last hit time are stored on
     * the frame entity, so all barriers and hitboxes of one piece share one health pool. The
     * one-second window and the max-1 reset work as in `onFurnitureBreakDamaged`, but here the
     * player is passed to DAMAGED skills and credited as the remover.
     */
    private void onFurnitureHit(Furniture furniture, Player player, Cancellable event) {
        var furnitureFrame = furniture.getFrame();
        var furnitureContext = furniture.getFurnitureData();

        // Check if cancelled with block break event
        var checkEvent = (BlockBreakEvent) Events.callAndReturn(new BlockBreakEvent(furnitureFrame.getLocation().getBlock(), player));
        if (checkEvent.isCancelled()) {
            return;
        }

        ItemStack held = player.getInventory().getItemInMainHand();

        // Painting
        if (furnitureContext.isColorable() && held != null && held.hasItemMeta()) {
            var heldMeta = held.getItemMeta();
            if (heldMeta.getPersistentDataContainer().has(ItemDataKeys.IS_PAINT_BRUSH, PersistentDataType.BOOLEAN)) {
                Chroma chroma = null;
                if (heldMeta instanceof LeatherArmorMeta leatherArmorMeta) {
                    chroma = Chroma.of(leatherArmorMeta.getColor());
                } else if (heldMeta instanceof PotionMeta potionMeta) {
                    chroma = Chroma.of(potionMeta.getColor());
                }
                if (chroma != null) {
                    furniture.setColor(chroma);
                    itemManager.getDurabilityListener().damageItem(player, held, 1);

                    Profile profile = plugin.getProfileManager().getPlayerProfile(player);
                    profile.runSkills(ItemSkillTriggers.PAINT, furniture.getLocation(), BukkitAdapter.adapt(player));

                    return;
                }
            }
        }

        PersistentDataContainer data = furnitureFrame.getPersistentDataContainer();

        Integer health = data.getOrDefault(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, furnitureContext.getHealth());
        Long lastHit = data.getOrDefault(FurnitureDataKeys.FURNITURE_LAST_HIT, PersistentDataType.LONG, 0L);

        // Call damage skills
        var cancelled = furnitureContext.runSkills(furniture, SkillTriggers.DAMAGED, furniture.getLocation(), BukkitAdapter.adapt(player), null);
        if (cancelled) {
            return;
        }

        if (health > 1 && (System.currentTimeMillis() - lastHit) >= 1000) {
            data.set(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, furnitureContext.getHealth() - 1);
        } else if ((health - 1) <= 0) {
            furnitureContext.remove(furniture, player);
            return;
        } else {
            data.set(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, health - 1);
        }
        data.set(FurnitureDataKeys.FURNITURE_LAST_HIT, PersistentDataType.LONG, System.currentTimeMillis());
    }

    /*
     * Furniture Interacting
     */

    private void onFurnitureInteractBlock(PlayerInteractEvent event) {
        var block = event.getClickedBlock();

        getFurniture(block).ifPresent((furniture) -> {
            // Any right-clicked block with furniture data leads to the common interaction, whether
            // or not the event was already cancelled.
            this.doFurnitureInteract(furniture, event.getPlayer(), event);
        });
    }

    private void onFurnitureInteractSeat(PlayerInteractEntityEvent event) {
        var seat = (ArmorStand) event.getRightClicked();
        var data = seat.getPersistentDataContainer();

        // Players who placed furniture within the last second are ignored, so the placing click
        // does not also seat them.
        if (noSit.getIfPresent(event.getPlayer().getUniqueId()) != null) {
            return;
        }

        if (data.has(FurnitureDataKeys.FURNITURE_SEAT, PersistentDataType.BYTE)) {
            // A one-element array lets the nested lambdas report a cancel back to this method.
            var sitCancelled = new boolean[1];
            getFurnitureData(seat).ifPresent((furniture) -> {
                var baseLocationData = data.get(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING);
                var baseLocation = Locus.deserialize(baseLocationData);

                // BLOCK_SIT skills run on the furniture found at the seat's base location. If no
                // furniture data or frame is found, no skills run and the player is still seated.
                getFurnitureFrame(baseLocation.toLocation(seat.getWorld())).ifPresent((itemFrame) -> {
                    var cancelled = furniture.runSkills(new Furniture(furniture, itemFrame), ItemSkillTriggers.BLOCK_SIT, BukkitAdapter.adapt(seat.getLocation()), BukkitAdapter.adapt(event.getPlayer()), null);
                    if (cancelled) {
                        sitCancelled[0] = true;
                        return;
                    }
                });
            });
            if (sitCancelled[0]) {
                return;
            }
            seat.setPassenger(event.getPlayer());
        }
    }

    private void onFurnitureInteractHitbox(PlayerInteractEntityEvent event) {
        var hitbox = (Interaction) event.getRightClicked();
        var data = hitbox.getPersistentDataContainer();
        // Only hitboxes carrying a base location belong to furniture. The noSit check follows, so
        // a placing click does not also trigger an interaction.
        if (data.has(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING)) {

            if (noSit.getIfPresent(event.getPlayer().getUniqueId()) != null) {
                return;
            }

            getFurniture(hitbox).ifPresent((furniture) -> {
                this.doFurnitureInteract(furniture, event.getPlayer(), event);
            });
        }
    }

    private void doFurnitureInteract(Furniture furniture, Player player, Cancellable event) {
        var furnitureFrame = furniture.getFrame();
        var furnitureContext = furniture.getFurnitureData();

        // Sneaking always means rotate. Interact skills and seating are skipped then.
        if (player.isSneaking()) {
            furnitureContext.rotate(player, furniture);
            return;
        }

        // Call interact skills
        var cancelled = furnitureContext.runSkills(furniture, SkillTriggers.INTERACT, furniture.getLocation(), BukkitAdapter.adapt(player), null);
        if (cancelled) {
            return;
        }

        if (furnitureContext.hasSeats()) {
            Entity closestSeat = null;
            var seats = furnitureContext.getSeats(furnitureFrame);
            if (seats.size() == 0) {
                return;
            }
            // A single seat is used only while it has no passengers. With several seats, the
            // nearest empty one wins. For example, with seats 2 and 5 blocks away and the nearer
            // one taken, the farther one is used. Squared distance keeps the same order without a
            // square root.
            if (seats.size() == 1) {
                var seat = seats.stream().findFirst().get();
                if (seat.getPassengers().isEmpty()) {
                    closestSeat = seat;
                }
            } else {
                Location pLocation = player.getLocation();
                double dist = Double.MAX_VALUE;
                for (var seat : seats) {
                    double d = seat.getLocation().distanceSquared(pLocation);
                    if (d < dist && seat.getPassengers().isEmpty()) {
                        dist = d;
                        closestSeat = seat;
                    }
                }
            }
            if (closestSeat != null) {
                closestSeat.setPassenger(player);
            }
        }
    }


    /*
     * Middle Click
     */
    private void onMiddleClick(InventoryCreativeEvent event) {
        // The subscription requires a holder, and creative inventory events come from players, so
        // the holder is used as the player. The ray trace reaches at most 8 blocks.
        var player = (Player) event.getInventory().getHolder();
        var rayTraceResult = player.rayTraceBlocks(8);
        if (rayTraceResult != null && rayTraceResult.getHitBlock() != null) {
            Block raytracedBlock = rayTraceResult.getHitBlock();

            var maybeFurniture = getFurniture(raytracedBlock);
            maybeFurniture.ifPresent((furniture) -> {
                var furnitureData = furniture.getFurnitureData();
                Inventory inventory = event.getClickedInventory();

                ItemStack blockItem = furnitureData.getDropItem(furniture);
                boolean found = false;
                int slot = -1;
                // Only hotbar slots 0 to 8 are searched for an item similar to the furniture's
                // drop item.
                for (int s = 0; s < 9; s++) {
                    ItemStack invItem = inventory.getItem(s);
                    if (invItem != null && invItem != null && invItem.isSimilar(blockItem)) {
                        found = true;
                        slot = s;
                        break;
                    }
                }

                // If the drop item is already in the hotbar, for example in slot 3, the event is
                // cancelled and the held slot switches to 3. Otherwise the barrier on the cursor
                // is swapped for the drop item.
                if (found) {
                    event.setCancelled(true);
                    player.getInventory().setHeldItemSlot(slot);
                } else {
                    event.setCursor(blockItem);
                }
            });
        }
    }

    /*
     * Utilities
     */

    private boolean isEntityVisible(Entity entity) {
        // Types other than item frames and armor stands, such as item displays, count as visible.
        // The rotate and frame-break listeners, which require invisibility, therefore ignore them.
        if (entity instanceof ItemFrame itemFrame) {
            return itemFrame.isVisible();
        }
        if (entity instanceof ArmorStand armorStand) {
            return armorStand.isVisible();
        }
        return true;
    }

    /*
     * Types
     */

    public boolean isFrame(Material material) {
        // Covers only materials that place frame-like entities. There is no item display material
        // in the set.
        return FURNITURE_MATERIALS.contains(material);
    }

    public boolean isFrame(EntityType type) {
        return FURNITURE_ENTITIES.contains(type);
    }

    /**
     * Unlike `getFurniture`, an untracked entity counts as furniture as soon as it carries the
     * type key, even if no item by that name exists.
     */
    public boolean isFurniture(AbstractEntity abstractEntity) {
        var entity = abstractEntity.getBukkitEntity();
        if (!FURNITURE_ENTITIES.contains(entity.getType())) {
            return false;
        }

        // See if its a tracked entity
        var tracked = this.trackedFurniture.get(entity.getUniqueId());
        if (tracked != null) {
            return true;
        }

        var persistentDataContainer = entity.getPersistentDataContainer();
        return persistentDataContainer.has(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING);
    }



    public ItemManager getItemManager() {
        return itemManager;
    }
}
