/*
 * Turns blocks in certain vanilla states (mushroom blocks, note blocks, tripwire/string and chorus
 * plants) into custom blocks, each keyed by a per-type integer id to a CustomBlockItemContext.
 * Registrations arrive through addCustomBlock, and calculateTypes must run afterwards: it derives
 * the set of affected materials that most listeners filter on, and it attaches guard listeners for
 * the types in use. Placement paths resolve the held item through getBlockFromItem, while break,
 * explosion and pick-item paths resolve the world block through getBlockFromBlock. Placed blocks
 * with random-tick skills are kept in a location map that a repeating async task walks.
 */
package io.lumine.mythiccrucible.items.blocks;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.Schedulers;
import io.lumine.mythic.bukkit.utils.logging.Log;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythic.bukkit.utils.terminable.composite.CompositeTerminable;
import io.lumine.mythic.bukkit.utils.version.MinecraftVersions;
import io.lumine.mythic.bukkit.utils.version.ServerVersion;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.utils.LocationUtils;
import io.lumine.mythiccrucible.utils.VersionHelper;
import io.lumine.mythiccrucible.utils.blocks.ChorusBlockHelper;
import io.lumine.mythiccrucible.utils.blocks.MushroomBlockHelper;
import io.lumine.mythiccrucible.utils.blocks.NoteBlockHelper;
import io.lumine.mythiccrucible.utils.blocks.TripwireBlockHelper;
import io.lumine.mythiccrucible.utils.blocks.states.ChorusBlockState;
import io.lumine.mythiccrucible.utils.blocks.states.MushroomState;
import io.lumine.mythiccrucible.utils.blocks.states.NoteBlockState;
import io.lumine.mythiccrucible.utils.blocks.states.TripwireBlockState;
import io.papermc.paper.event.player.PlayerPickItemEvent;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.GameEvent;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.SoundGroup;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.NotePlayEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.GenericGameEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;

/**
 * Module holding the four id-to-context registries, the derived material set and the random-tick
 * tracking. Its listeners are bound to the module itself, except the per-type guards, which are
 * bound to typeListeners so they can be rebuilt.
 */
public class CustomBlockManager extends ReloadableModule<MythicCrucible> {

    /**
     * Resolves an ItemStack to its CrucibleItem; getBlockFromItem uses it to find a held item's
     * block context.
     */
    private final ItemManager itemManager;

    /**
     * Mushroom registry keyed by the id that MushroomBlockHelper reads from the block data; the
     * other three registries follow the same pattern with their own helpers.
     */
    @Getter
    private final Map<Integer, CustomBlockItemContext> customMushroomBlocks;
    @Getter
    private final Map<Integer, CustomBlockItemContext> customNoteBlocks;
    @Getter
    private final Map<Integer, CustomBlockItemContext> customTripwireBlocks;
    @Getter
    private final Map<Integer, CustomBlockItemContext> customChorusBlocks;
    /**
     * Materials whose events need custom handling, rebuilt by calculateTypes from which registries
     * are non-empty. It is empty until that first runs, so the break, physics and pick filters
     * reject everything before then.
     */
    private Collection<Material> customTypes;
    /**
     * Locations of placed blocks that have random-tick skills. The main thread adds and removes
     * entries while the async repeating task iterates them, so a concurrent map is used, whose
     * iteration tolerates concurrent changes.
     */
    private final Map<Location, CustomBlockItemContext> trackedRandomTickBlocks;

    /**
     * Groups the listeners that depend on which block types are registered. calculateTypes
     * terminates it before re-subscribing, so repeated calls do not pile up duplicate handlers.
     */
    private final CompositeTerminable typeListeners;

    @Getter
    private final CustomBlockFileGenerator generator;

    /**
     * Guards enableCustomBlockBreakingSpeed so the BlockDamageEvent listener is subscribed at most
     * once.
     */
    private boolean enabledCustomBreakingSpeed = false;
    /**
     * Besides air, the only materials a custom or manually placed block may replace;
     * isValidReplaceableBlock checks against it.
     */
    private static final Collection<Material> REPLACEABLE_BLOCKS = Sets.newHashSet(
            Material.LIGHT,
            Material.WATER,
            Material.LAVA,
            Material.SHORT_GRASS);

    /**
     * Builds every collection before calling load, because the listeners and the repeating task
     * subscribed there read these fields.
     */
    public CustomBlockManager(ItemManager itemManager, MythicCrucible plugin) {
        super(plugin, false);
        this.customTripwireBlocks = Maps.newConcurrentMap();
        this.customChorusBlocks = Maps.newConcurrentMap();
        this.customMushroomBlocks = Maps.newConcurrentMap();
        this.customNoteBlocks = Maps.newConcurrentMap();
        this.itemManager = itemManager;
        this.customTypes = Set.of();
        this.trackedRandomTickBlocks = new ConcurrentHashMap<>();
        this.typeListeners = CompositeTerminable.create();
        this.generator = new CustomBlockFileGenerator(plugin, this);

        // Subscribes the base listeners right away; the type-dependent ones wait for
        // calculateTypes.
        load(plugin);
    }

    /**
     * Subscribes listeners that exist regardless of which custom types are registered, and starts
     * the random-tick task. Handlers that filter on customTypes become effective only after
     * calculateTypes fills that set.
     */
    @Override
    public void load(MythicCrucible plugin) {
        // Right-click placement of custom blocks, limited to the main hand so the two-handed
        // interaction does not place twice.
        Events.subscribe(PlayerInteractEvent.class, EventPriority.HIGHEST)
                .filter(event -> !event.isCancelled())
                .filter(event -> event.getAction() == Action.RIGHT_CLICK_BLOCK)
                .filter(event -> event.getHand() == EquipmentSlot.HAND)
                .handler(this::onBlockPlaceByInteract)
                .bindWith(this);

        Events.subscribe(BlockPlaceEvent.class, EventPriority.HIGHEST)
                .filter(event -> !event.isCancelled())
                .handler(this::onBlockPlaceByBlock)
                .bindWith(this);

        // Only breaks of custom-capable materials reach onBlockBreak. Whether the block is
        // actually custom is resolved there.
        Events.subscribe(BlockBreakEvent.class, EventPriority.HIGHEST)
                .filter(event -> !event.isCancelled())
                .filter(event -> customTypes.contains(event.getBlock().getType()))
                .handler(this::onBlockBreak)
                .bindWith(this);

        // Cancelling physics for any custom-capable material and forcing the block's state back
        // without physics keeps neighbour updates from rewriting the states that encode custom
        // block ids.
        Events.subscribe(BlockPhysicsEvent.class)
                .filter(event -> !event.isCancelled())
                .filter(event -> customTypes.contains(event.getChangedType()))
                .handler(event -> {
                    event.setCancelled(true);
                    event.getBlock().getState().update(true, false);
                })
                .bindWith(this);

        // Before 1.21.4 there is no usable pick-item event, so creative pick-block is caught as a
        // creative click on a hotbar slot carrying a custom-capable material.
        if (ServerVersion.isBefore(MinecraftVersions.v1_21_4)) {
            Events.subscribe(InventoryCreativeEvent.class)
                    .filter(event -> event.getClick() == ClickType.CREATIVE)
                    .filter(event -> event.getSlotType() == InventoryType.SlotType.QUICKBAR)
                    .filter(event -> event.getInventory().getHolder() != null)
                    .filter(event -> event.getClickedInventory() != null)
                    .filter(event -> customTypes.contains(event.getCursor().getType()))
                    .handler(this::onMiddleClick)
                    .bindWith(this);
        }

        // Legacy & our current PlayerPickItemEvent hooks
        Events.subscribe(PlayerPickItemEvent.class)
                .handleSubclasses()
                .handler(this::onMiddleClick)
                .bindWith(this);

        // Explosions are not filtered here; onBlockBreakByExplosion itself picks out
        // custom-capable blocks.
        Events.subscribe(EntityExplodeEvent.class)
                .handler(this::onBlockBreakByExplosion)
                .bindWith(this);

        // The main clock interval serves both as the period of the task and as the interval handed
        // to each block's random-tick logic, so skill chances can be scaled to it.
        final int tickInterval = MythicBukkit.inst().getConfiguration().getClockIntervalMain();
        Schedulers.async().runRepeating((t) -> {
            for (final Map.Entry<Location, CustomBlockItemContext> entry : this.trackedRandomTickBlocks.entrySet()) {
                final Location loc = entry.getKey();
                // Skips blocks whose world or chunk is not loaded. The shift turns a block
                // coordinate into a chunk coordinate: x = 35 gives chunk 2, and x = -1 gives chunk
                // -1 because the shift is arithmetic.
                if (loc.isWorldLoaded() && loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
                    // The world's current random tick speed is passed on so tick-based skills
                    // follow that game rule.
                    final int randomTickSpeed = loc.getWorld().getGameRuleValue(GameRule.RANDOM_TICK_SPEED);
                    entry.getValue().runRandomTickSkills(BukkitAdapter.adapt(loc), randomTickSpeed, tickInterval);
                } else continue;
            }
        }, tickInterval, tickInterval).bindWith(this);

        if (ServerVersion.isPaper()) {
        }

    }

    /**
     * Enable a custom listener to allow blocks with breaking speed to work properly.
     */
    public void enableCustomBlockBreakingSpeed() {

        // Repeated calls return early, leaving only one damage listener.
        if (enabledCustomBreakingSpeed) return;


        // When a player starts digging a custom block with positive hardness, a CustomBlockBreaker
        // takes over timing the break. The vanilla damage event is cancelled with insta-break off
        // so the vanilla breaking speed does not apply.
        Events.subscribe(BlockDamageEvent.class)
                .filter(event -> customTypes.contains(event.getBlock().getType()))
                .handler(event -> {
                    final Optional<CustomBlockItemContext> maybeBlock = this.getBlockFromBlock(event.getBlock());
                    if (maybeBlock.isEmpty()) return;
                    final CustomBlockItemContext block = maybeBlock.get();
                    if (block.getHardness() > 0) {
                        new CustomBlockBreaker(event.getPlayer(), event.getBlock(), block);
                        event.setInstaBreak(false);
                        event.setCancelled(true);
                    }
                });

        enabledCustomBreakingSpeed = true;
    }

    /**
     * Rebuilds customTypes and the type-specific guard listeners from the current registries, so
     * it must be called after all addCustomBlock registrations. Listeners from an earlier call are
     * terminated first.
     */
    public void calculateTypes() {
        typeListeners.terminate();

        Collection<Material> types = Lists.newArrayList();
        if (!customMushroomBlocks.isEmpty()) {
            types.add(Material.MUSHROOM_STEM);
            types.add(Material.BROWN_MUSHROOM_BLOCK);
            types.add(Material.RED_MUSHROOM_BLOCK);
        }
        if (!customNoteBlocks.isEmpty()) {
            types.add(Material.NOTE_BLOCK);

            // The Paper setting is read once per call; changing it only takes effect after a
            // restart and a new calculateTypes.
            final boolean paperHandlesNoteblockUpdates = VersionHelper.isPaperNoteblockUpdatesDisabled();

            // Right-clicks on a registered custom note block go to onCustomNoteBlockInteract,
            // which stops vanilla tuning so the note state holding the id stays intact.
            Events.subscribe(PlayerInteractEvent.class, EventPriority.HIGHEST)
                    .filter(event -> !event.isCancelled())
                    .filter(event -> event.getClickedBlock() != null && event.getClickedBlock().getType() == Material.NOTE_BLOCK)
                    .filter(event -> event.getAction() != Action.LEFT_CLICK_BLOCK)
                    .filter(event -> getBlockFromBlock(event.getClickedBlock()).isPresent())
                    .handler(this::onCustomNoteBlockInteract)
                    .bindWith(typeListeners);

            // Keeps custom note blocks silent, since their note and instrument values store an id,
            // not a sound.
            Events.subscribe(NotePlayEvent.class)
                    .filter(event -> getBlockFromBlock(event.getBlock()).isPresent())
                    .handler(event -> event.setCancelled(true))
                    .bindWith(typeListeners);

            // When paper handles noteblock updates, remove our redundant event listeners.
            // When not handled by paper, add listeners to manage block integrity and update the client-side display.
            if (paperHandlesNoteblockUpdates) {
                Log.info("MythicCrucible: Paper's block-updates.disable-noteblock-updates is enabled; skipping redundant noteblock physics listeners.");
            } else {
                Log.warn("MythicCrucible: Paper's block-updates.disable-noteblock-updates is NOT enabled.");
                Log.warn("It is HIGHLY recommended to enable this setting to prevent custom noteblock state corruption and improve performance.");
                Log.warn("Set 'block-updates.disable-noteblock-updates: true' in paper-global.yml (restart required).");
                // Without Paper's setting, physics around note blocks is cancelled. This handler
                // has no filter, so it checks every physics event for a note block at, below or
                // above the changed block. When a note block is below, it and the note blocks
                // stacked above it are resynchronised.
                Events.subscribe(BlockPhysicsEvent.class, EventPriority.HIGHEST)
                        .handler(event -> {
                            Block block = event.getBlock();
                            Block below = block.getRelative(BlockFace.DOWN);
                            Block above = block.getRelative(BlockFace.UP);

                            if (block.getType() == Material.NOTE_BLOCK) {
                                event.setCancelled(true);
                                block.getState().update(true, false);
                            }
                            if (below.getType() == Material.NOTE_BLOCK) {
                                event.setCancelled(true);
                                below.getState().update(true, false);
                                // Walks upward from the note block below, refreshing each note
                                // block in the column.
                                checkUpdatedBlocks(below);
                            }
                            if (above.getType() == Material.NOTE_BLOCK) {
                                event.setCancelled(true);
                                // A note block above the changed block starts the upward refresh
                                // from the changed block itself.
                                checkUpdatedBlocks(block);
                            }
                        })
                        .bindWith(typeListeners);

                // Playing a custom note block can still change its state, so the block data is
                // snapshotted now and written back one tick later without physics, undoing
                // whatever change was made.
                Events.subscribe(GenericGameEvent.class, EventPriority.HIGHEST)
                        .filter(event -> !event.isAsynchronous())
                        .filter(event -> event.getEvent() == GameEvent.NOTE_BLOCK_PLAY)
                        .handler(event -> {
                            Block block = event.getLocation().getBlock();
                            if (block.getType() != Material.NOTE_BLOCK) return;
                            if (getBlockFromBlock(block).isEmpty()) return;
                            BlockData data = block.getBlockData().clone();
                            Schedulers.sync().runLater(() -> {
                                // Restores only if the block is still a note block, so a block
                                // broken or replaced within that tick is not overwritten.
                                if (block.getType() == Material.NOTE_BLOCK) {
                                    block.setBlockData(data, false);
                                }
                            }, 1L);
                        })
                        .bindWith(typeListeners);

                // Pistons are blocked from pushing or pulling custom note blocks, because a moved
                // note block would not keep its custom state.
                Events.subscribe(BlockPistonExtendEvent.class, EventPriority.HIGHEST)
                        .filter(event -> !event.isCancelled())
                        .filter(event -> event.getBlocks().stream().anyMatch(b -> b.getType() == Material.NOTE_BLOCK && getBlockFromBlock(b).isPresent()))
                        .handler(e -> e.setCancelled(true))
                        .bindWith(typeListeners);

                Events.subscribe(BlockPistonRetractEvent.class, EventPriority.HIGHEST)
                        .filter(event -> !event.isCancelled())
                        .filter(event -> event.getBlocks().stream().anyMatch(b -> b.getType() == Material.NOTE_BLOCK && getBlockFromBlock(b).isPresent()))
                        .handler(e -> e.setCancelled(true))
                        .bindWith(typeListeners);
            }
        }
        if (!customTripwireBlocks.isEmpty()) {
            types.add(Material.STRING);
            types.add(Material.TRIPWIRE);
        }
        if (!customChorusBlocks.isEmpty()) {
            types.add(Material.CHORUS_PLANT);
        }

        // Manage block update physics filters based on whether Paper is already handling them.
        final boolean tripwireNeedsGuard = !customTripwireBlocks.isEmpty() && !VersionHelper.isPaperTripwireUpdatesDisabled();
        final boolean chorusNeedsGuard = !customChorusBlocks.isEmpty() && !VersionHelper.isPaperChorusPlantUpdatesDisabled();

        // Logging only: info when Paper already covers the type, a warning otherwise. Nothing is
        // logged for a type with no registrations.
        if (!customTripwireBlocks.isEmpty() && !tripwireNeedsGuard) {
            Log.info("MythicCrucible: Paper's block-updates.disable-tripwire-updates is enabled; skipping redundant tripwire physics listeners.");
        } else if (!customTripwireBlocks.isEmpty()) {
            Log.warn("MythicCrucible: Paper's block-updates.disable-tripwire-updates is NOT enabled.");
            Log.warn("It is HIGHLY recommended to set 'block-updates.disable-tripwire-updates: true' in paper-global.yml (restart required).");
        }

        if (!customChorusBlocks.isEmpty() && !chorusNeedsGuard) {
            Log.info("MythicCrucible: Paper's block-updates.disable-chorus-plant-updates is enabled; skipping redundant chorus plant physics listeners.");
        } else if (!customChorusBlocks.isEmpty()) {
            Log.warn("MythicCrucible: Paper's block-updates.disable-chorus-plant-updates is NOT enabled.");
            Log.warn("It is HIGHLY recommended to set 'block-updates.disable-chorus-plant-updates: true' in paper-global.yml (restart required).");
        }

        // Only attach the unified update guard handler if the respective feature is not natively handled by Paper.
        if (tripwireNeedsGuard || chorusNeedsGuard) {
            Events.subscribe(BlockPhysicsEvent.class, EventPriority.HIGHEST)
                    .filter(event -> !event.isCancelled())
                    .filter(event -> (tripwireNeedsGuard && event.getChangedType() == Material.TRIPWIRE) ||
                            (chorusNeedsGuard && event.getChangedType() == Material.CHORUS_PLANT))
                    .handler(e -> e.setCancelled(true))
                    .bindWith(typeListeners);

            // Stops liquids from flowing into tripwire or chorus blocks that carry custom states.
            Events.subscribe(BlockFromToEvent.class, EventPriority.HIGHEST)
                    .filter(event -> !event.isCancelled())
                    .filter(event -> (tripwireNeedsGuard && event.getToBlock().getType() == Material.TRIPWIRE) ||
                            (chorusNeedsGuard && event.getToBlock().getType() == Material.CHORUS_PLANT))
                    .handler(e -> e.setCancelled(true))
                    .bindWith(typeListeners);

            Events.subscribe(BlockPistonExtendEvent.class, EventPriority.HIGHEST)
                    .filter(event -> !event.isCancelled())
                    .filter(event -> event.getBlocks().stream().anyMatch(block ->
                            (tripwireNeedsGuard && block.getType() == Material.TRIPWIRE) ||
                                    (chorusNeedsGuard && block.getType() == Material.CHORUS_PLANT)))
                    .handler(e -> e.setCancelled(true))
                    .bindWith(typeListeners);
        }

        // The set is built in full before being assigned, so filters never see a partly built set.
        this.customTypes = Sets.immutableEnumSet(types);
    }

    /**
     * Empties the registries and random-tick tracking. customTypes keeps its value until
     * calculateTypes runs again.
     */
    public void unload() {
        customMushroomBlocks.clear();
        customNoteBlocks.clear();
        customTripwireBlocks.clear();
        customChorusBlocks.clear();
        trackedRandomTickBlocks.clear();
    }

    /**
     * Only blocks that define random-tick skills are stored, so the async task skips blocks with
     * nothing to run. A second placement at the same location replaces the earlier entry.
     */
    private void trackRandomTickBlock(Location location, CustomBlockItemContext block){
        if(block.hasRandomTickSkills()){
            trackedRandomTickBlocks.put(location, block);
        }
    }
    /**
     * Called after a successful break or explosion removal so the async task stops ticking that
     * location.
     */
    private void untrackRandomTickBlock(Location location){
        trackedRandomTickBlocks.remove(location);
    }

    /**
     * A held item is a custom block only if the item manager knows it and its CrucibleItem carries
     * block data. Vanilla items and crucible items without block data return empty.
     */
    public Optional<CustomBlockItemContext> getBlockFromItem(ItemStack itemStack) {
        final Optional<CrucibleItem> maybeItem = itemManager.getItem(itemStack);
        if (maybeItem.isPresent()) {
            final CrucibleItem item = maybeItem.get();
            if (item.getBlockData() != null) {
                return Optional.of(item.getBlockData());
            }
        }
        return Optional.empty();
    }

    /**
     * Gets our custom block data from a block.
     *
     * @param block the block
     * @return the block wrapper
     */
    public Optional<CustomBlockItemContext> getBlockFromBlock(Block block) {

        // Reads the block-state encoding for the block's material and looks up the decoded id in
        // that type's registry. An empty registry returns empty at once, without decoding. An id
        // with no registered context also returns empty.
        switch (block.getType()) {
            case BROWN_MUSHROOM_BLOCK:
            case RED_MUSHROOM_BLOCK:
            case MUSHROOM_STEM:
                // Mushroom ids come from the face state combination that MushroomBlockHelper
                // decodes.
                Optional<MushroomState> state = MushroomBlockHelper.getMushroomState(block.getBlockData());
                if (state.isPresent()) {
                    final CustomBlockItemContext blockData = customMushroomBlocks.getOrDefault(state.get().getUniqueId(), null);
                    return Optional.ofNullable(blockData);
                }
            case NOTE_BLOCK:
                if (customNoteBlocks.isEmpty()) {
                    return Optional.empty();
                }
                // Note block ids come from the state decoded by NoteBlockHelper.
                Optional<NoteBlockState> state2 = NoteBlockHelper.getState(block.getBlockData());
                if (state2.isPresent()) {
                    final CustomBlockItemContext blockData = customNoteBlocks.getOrDefault(state2.get().getId(), null);
                    return Optional.ofNullable(blockData);
                }
            case TRIPWIRE:
                if (customTripwireBlocks.isEmpty()) {
                    return Optional.empty();
                }
                Optional<TripwireBlockState> state3 = TripwireBlockHelper.getState(block.getBlockData());
                if (state3.isPresent()) {
                    final CustomBlockItemContext blockData = customTripwireBlocks.getOrDefault(state3.get().getUniqueId(), null);
                    return Optional.ofNullable(blockData);
                }
            case CHORUS_PLANT:
                if (customChorusBlocks.isEmpty()) {
                    return Optional.empty();
                }
                Optional<ChorusBlockState> state4 = ChorusBlockHelper.getState(block.getBlockData());
                if (state4.isPresent()) {
                    final CustomBlockItemContext blockData = customChorusBlocks.getOrDefault(state4.get().getUniqueId(), null);
                    return Optional.ofNullable(blockData);
                }
                break;
            default:
                break;
        }
        return Optional.empty();
    }

    /**
     * Places a custom block from a right-click. The player must sneak or click a block that
     * isInteractable does not treat as usable, so chests and similar blocks still open on a plain
     * right-click. Adventure mode never places.
     */
    private void onBlockPlaceByInteract(PlayerInteractEvent event) {
        if (event.getClickedBlock() == null) return;
        final Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.ADVENTURE) return;

        //If a crucible item is currently used, then this is updated here
        ItemStack item = player.getInventory().getItemInMainHand();
        Optional<CustomBlockItemContext> maybeBlock = getBlockFromItem(item);
        if (maybeBlock.isPresent()) {
            if (player.isSneaking() || !this.isInteractable(event.getClickedBlock().getType())) {
                final CustomBlockItemContext block = maybeBlock.get();
                // The new block goes in the cell next to the clicked face, for example the cell
                // above when the top face is clicked.
                final Block relativeBlock = event.getClickedBlock().getRelative(event.getBlockFace());
                final Material typePlacedAt = relativeBlock.getType();
                // A living, non-spectator entity inside the target cell stops placement.
                if (this.hasObstructingEntity(relativeBlock)) {
                    return;
                }

                //Call block place event here
                final BlockState currentBlockState = relativeBlock.getState();
                // A synthetic BlockPlaceEvent lets protection plugins veto the placement before
                // block.place writes anything.
                final BlockPlaceEvent blockPlaceEvent = new BlockPlaceEvent(relativeBlock, currentBlockState, event.getClickedBlock(), item, player, true, EquipmentSlot.HAND);
                Bukkit.getPluginManager().callEvent(blockPlaceEvent);
                if (!blockPlaceEvent.canBuild() || blockPlaceEvent.isCancelled()) return;

                // Consumption and tracking happen only when block.place reports success.
                if (block.place(player, relativeBlock)) {
                    trackRandomTickBlock(
                            relativeBlock.getLocation(),
                            block);
                    if (player.getGameMode() != GameMode.CREATIVE) {
                        // With one item left, newAmount is 0, so the stack is destroyed instead of
                        // set to zero, and the profile re-parses its weapons a tick later once the
                        // hand is empty. Otherwise the count drops by one.
                        int newAmount = item.getAmount() - 1;
                        if (newAmount <= 0) {
                            final MythicCrucible plugin = getPlugin();
                            MythicCrucible.core().getVolatileCodeHandler().getItemHandler().destroyItem(item);
                            player.updateInventory();
                            Schedulers.sync().runLater(() -> {
                                getPlugin().getProfileManager().getPlayerProfile(player).parseWeapons();
                            }, 1);
                        } else {
                            item.setAmount(newAmount);
                            player.updateInventory();
                        }
                    }
                }
            }
        }
    }

    /**
     * Vanilla placement of an item that is a custom block is always cancelled. The custom block is
     * placed in its stead, but only where the target is air or a listed replaceable material.
     */
    private void onBlockPlaceByBlock(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        final ItemStack item = event.getItemInHand();
        final Optional<CustomBlockItemContext> maybeBlock = getBlockFromItem(item);
        maybeBlock.ifPresent(block -> {
            event.setCancelled(true);
            // Checks the material that getBlockPlaced reports; anything outside air and
            // REPLACEABLE_BLOCKS leaves the event cancelled with nothing placed.
            if (!isValidReplaceableBlock(event.getBlockPlaced().getType())) return;
            if (block.place(player, event.getBlockPlaced())) {
                trackRandomTickBlock(
                        event.getBlockPlaced().getLocation(),
                        block);
                if (player.getGameMode() != GameMode.CREATIVE) {
                    int newAmount = item.getAmount() - 1;
                    if (newAmount <= 0) {
                        final MythicCrucible plugin = getPlugin();
                        MythicCrucible.core().getVolatileCodeHandler().getItemHandler().destroyItem(item);
                        player.updateInventory();
                        Schedulers.sync().runLater(() -> {
                            getPlugin().getProfileManager().getPlayerProfile(player).parseWeapons();
                        }, 1);
                    } else {
                        item.setAmount(newAmount);
                        player.updateInventory();
                    }
                }
            }
        });
    }

    /**
     * The location is untracked only when remove succeeds. If remove succeeds, vanilla drops and
     * experience are suppressed. If it fails, the whole break is cancelled. Items are dropped only
     * outside creative mode.
     */
    private void onBlockBreak(BlockBreakEvent event) {
        // Drops are requested from remove only outside creative mode.
        final Player player = event.getPlayer();
        final Optional<CustomBlockItemContext> maybeBlock = this.getBlockFromBlock(event.getBlock());
        maybeBlock.ifPresent(block -> {
            if (block.remove(event.getBlock(), player, player.getGameMode() != GameMode.CREATIVE)) {
                untrackRandomTickBlock(event.getBlock().getLocation());
                event.setDropItems(false);
                event.setExpToDrop(0);
            } else {
                event.setCancelled(true);
            }
        });
    }

    /**
     * Loops over a filtered copy, so removing entries from event.blockList() does not disturb the
     * loop. A custom block whose blast resistance exceeds the explosion power, the inverse of the
     * event yield, is left out of the explosion. A block whose removal returns false is also left out.
     */
    public void onBlockBreakByExplosion(EntityExplodeEvent event) {
        // Takes a snapshot list of custom-capable blocks, so removing entries from
        // event.blockList() inside the loop does not disturb the iteration.
        final List<Block> blocks = event.blockList().stream()
                .filter(block -> customTypes.contains(block.getType()))
                .toList();
        Iterator<Block> iterator = blocks.iterator();
        while (iterator.hasNext()) {
            final Block block = iterator.next();
            final Optional<CustomBlockItemContext> maybeCustomBlock = getBlockFromBlock(block);
            if (maybeCustomBlock.isEmpty()) continue;

            final CustomBlockItemContext customBlock = maybeCustomBlock.get();
            // A yield of 0.25 gives a power of 4, so a block with blast resistance 6 survives and
            // one with 3 is removed. A yield of 0 gives float infinity, which no resistance
            // exceeds.
            float explosionPower = 1F / event.getYield();
            if (customBlock.getBlastResistance() > explosionPower) {
                event.blockList().remove(block);
            } else if (customBlock.remove(block, event.getEntity(), true)) {
                untrackRandomTickBlock(block.getLocation());
                // Cleared here without physics and taken out of tracking; the block stays in the
                // blockList.
                block.setType(Material.AIR, false);
            } else {
                event.blockList().remove(block);
            }
        }
    }

    /**
     * On pick-block at a custom block within 8 blocks, vanilla picking is always cancelled. If a
     * similar item is in hotbar slots 0 to 8, the held slot switches to it. Otherwise only
     * creative players get the custom item put in their main hand.
     */
    private void onMiddleClick(PlayerPickItemEvent event) {

        final Player player = event.getPlayer();

        // The ray trace finds the block being looked at, since the event handled here does not say
        // which block was picked.
        final RayTraceResult rayTraceResult = player.rayTraceBlocks(8);
        if (rayTraceResult != null && rayTraceResult.getHitBlock() != null) {
            Block raytracedBlock = rayTraceResult.getHitBlock();
            Optional<CustomBlockItemContext> maybeBlock = getBlockFromBlock(raytracedBlock);
            maybeBlock.ifPresent(block -> {
                PlayerInventory inventory = player.getInventory();
                ItemStack blockItem = block.getItem();
                boolean found = false;
                int slot = -1;
                // Scans only the nine hotbar slots and stops at the first item similar to the
                // block's item.
                for (int s = 0; s < 9; s++) {
                    ItemStack invItem = inventory.getItem(s);
                    if (invItem != null && invItem != null) {
                        if (invItem.isSimilar(blockItem)) {
                            found = true;
                            slot = s;
                            break;
                        }
                    }
                }
                event.setCancelled(true);
                if (found) {
                    player.getInventory().setHeldItemSlot(slot);
                } else {
                    if (player.getGameMode() == GameMode.CREATIVE) player.getInventory().setItemInMainHand(block.getItem());
                }
            });
        }
    }

    /**
     * Handles middle-clicking a custom block in creative mode on older server versions.
     *
     * @param event the creative inventory event
     */
    @Deprecated
    private void onMiddleClick(InventoryCreativeEvent event) {
        //Copy block
        Player player = (Player) event.getInventory().getHolder();
        RayTraceResult rayTraceResult = player.rayTraceBlocks(8);
        if (rayTraceResult != null && rayTraceResult.getHitBlock() != null) {
            Block raytracedBlock = rayTraceResult.getHitBlock();
            Optional<CustomBlockItemContext> maybeBlock = getBlockFromBlock(raytracedBlock);
            maybeBlock.ifPresent(block -> {
                Inventory inventory = event.getClickedInventory();
                ItemStack blockItem = block.getItem();
                boolean found = false;
                int slot = -1;
                for (int s = 0; s < 9; s++) {
                    ItemStack invItem = inventory.getItem(s);
                    if (invItem != null && invItem != null) {
                        if (invItem.isSimilar(blockItem)) {
                            found = true;
                            slot = s;
                            break;
                        }
                    }
                }
                if (found) {
                    event.setCancelled(true);
                    player.getInventory().setHeldItemSlot(slot);
                } else {
                    // Replacing the cursor makes the creative pick give the custom item, not the
                    // bare vanilla note, mushroom or other block.
                    event.setCursor(block.getItem());
                }
            });
        }
    }

    /**
     * Denying use of the clicked block stops vanilla from tuning the custom note block and
     * altering its state. The held item stays usable, and since the vanilla placement against a
     * denied block is lost, a held block is placed manually.
     */
    private void onCustomNoteBlockInteract(PlayerInteractEvent event) {
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.ALLOW);

        // The registration filter lets through every action except LEFT_CLICK_BLOCK, so physical
        // actions are stopped here.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Player player = event.getPlayer();
        ItemStack heldItem = player.getInventory().getItemInMainHand();

        // Only non-empty block items are placed. Other items just keep the allowed item use.
        if (heldItem.isEmpty() || !heldItem.getType().isBlock()) return;
        placeBlock(player, event.getClickedBlock().getRelative(event.getBlockFace()), event.getClickedBlock(), event.getBlockFace(), EquipmentSlot.HAND, heldItem);
    }

    /**
     * Recursively walks up a column of note blocks, updating each one with physics. With three
     * note blocks stacked above the starting block, all three are updated, one per call.
     */
    public void checkUpdatedBlocks(Block block) {
        Block check = block.getRelative(BlockFace.UP);
        if (check.getType() == Material.NOTE_BLOCK) {
            check.getState().update(true, true);
        }
        if (check.getRelative(BlockFace.UP).getType() == Material.NOTE_BLOCK) {
            checkUpdatedBlocks(check);
        }
    }


    /**
     * Applies the facing before writing the data. Shulker boxes face the clicked face; other
     * directional blocks face opposite the direction computed from the player's yaw and pitch.
     */
    private void setBlockData(Player player, BlockData data, Block at, BlockFace clickedFace) {

        if (data instanceof Directional directional) {

            // Shulker boxes place in the selected face
            if (Tag.SHULKER_BOXES.isTagged(data.getMaterial())) {
                directional.setFacing(clickedFace);
            }
            // All other directional blocks place oposite of the player location.
            else {
                // Pitch counts only when the block can face UP; otherwise 0 is passed, so only the
                // yaw decides and a horizontal face results.
                boolean withPitch = directional.getFaces().contains(BlockFace.UP);
                directional.setFacing(LocationUtils
                        .yawPitchToFace(player.getYaw(), withPitch ? player.getPitch() : 0)
                        .getOppositeFace());
            }
        }

        at.setBlockData(data);
    }

    /**
     * Places an ordinary block item next to a custom note block, imitating vanilla. Returns false
     * when the cell is occupied by a non-replaceable block or a living entity, or when the place
     * event is vetoed.
     */
    private boolean placeBlock(Player player, Block position, Block against, BlockFace clickedBlockFace,
                               EquipmentSlot hand, ItemStack blockItem) {

        final Material type = position.getType();
        if (!isValidReplaceableBlock(type)) return false;
        if (hasObstructingEntity(position)) return false;

        // Snapshot of the cell before anything is written, used to roll back if the place event is
        // cancelled.
        final BlockState currentBlockState = position.getState();

        // Items with block-state meta carry their own block data. For shulker boxes the stored
        // inventory is also copied into the placed box's snapshot, which is then applied without
        // physics.
        if (blockItem.hasItemMeta() && blockItem.getItemMeta() instanceof BlockStateMeta blockStateMeta) {
            setBlockData(player, blockStateMeta.getBlockState().getBlockData(), position, clickedBlockFace);
            final BlockState blockState = blockStateMeta.getBlockState();
            if (blockState instanceof ShulkerBox shulkerBox) {
                final ShulkerBox shulkerBoxTo = (ShulkerBox) position.getState();
                shulkerBoxTo.getSnapshotInventory().setContents(shulkerBox.getInventory().getContents());
                shulkerBoxTo.update(true, false);
            }
        } else {
            setBlockData(player, blockItem.getType().createBlockData(), position, clickedBlockFace);
        }

        // The block is written before the event fires, so listeners see the placed block, as with
        // a vanilla placement.
        final BlockPlaceEvent blockPlaceEvent = new BlockPlaceEvent(
                position,
                currentBlockState,
                against,
                blockItem,
                player,
                true,
                hand);

        Bukkit.getPluginManager().callEvent(blockPlaceEvent);
        if (!blockPlaceEvent.canBuild() || blockPlaceEvent.isCancelled()) {
            // On cancellation the snapshot is forced back, undoing the write.
            currentBlockState.update(true);
            return false;
        }

        SoundGroup soundGroup = position.getBlockData().getSoundGroup();
        position.getWorld().playSound(position.getLocation(), soundGroup.getPlaceSound(), soundGroup.getVolume(), soundGroup.getPitch());

        // One item is consumed outside creative mode; the inventory is not explicitly resynced
        // here.
        if (!player.getGameMode().equals(GameMode.CREATIVE)) {
            blockItem.setAmount(blockItem.getAmount() - 1);
        }

        return true;
    }

    private boolean isValidReplaceableBlock(Material material) {
        // Air of any kind, or one of REPLACEABLE_BLOCKS; e.g. SHORT_GRASS passes and STONE fails.
        if (!material.isAir() && !REPLACEABLE_BLOCKS.contains(material)) {
            return false;
        }
        return true;
    }

    private boolean hasObstructingEntity(Block block) {
        // The box is centred on the block with half-extents of 0.5, so it covers exactly the
        // block's cell: for a block at (10, 64, 10) it spans 10 to 11 on each axis.
        BoundingBox blockBox = BoundingBox.of(
                block.getLocation().add(0.5, 0.5, 0.5),
                0.5, 0.5, 0.5);

        for (Entity entity : block.getWorld().getNearbyEntities(blockBox)) {
            // Ignore non-living entities
            if (!(entity instanceof LivingEntity)) continue;
            // Ignore spectators
            if (entity instanceof Player p && p.getGameMode() == GameMode.SPECTATOR) continue;
            return true;
        }

        return false;
    }

    // Whether right-clicking this block type uses the block instead of placing against it
    private boolean isInteractable(Material type) {
        // Stairs, fences and doors count as non-interactable here, so right-clicking them places a
        // custom block without sneaking.
        if (Tag.STAIRS.isTagged(type)) return false;
        if (Tag.FENCES.isTagged(type)) return false;
        if (Tag.DOORS.isTagged(type)) return false;
        if (!type.isInteractable()) return false;

        // Materials Bukkit reports as interactable but that are handled as plain surfaces to place
        // against; anything else interactable, such as a chest, needs sneaking.
        return switch (type) {
            case PUMPKIN, MOVING_PISTON, REDSTONE_ORE, REDSTONE_WIRE, IRON_TRAPDOOR -> false;
            default -> true;
        };
    }

    /**
     * Registers a context under its per-type id. A repeated id for the same type replaces the
     * earlier context. customTypes and the guards change only when calculateTypes runs afterwards.
     */
    protected void addCustomBlock(CustomBlockType blockType, int uniqueId, CustomBlockItemContext context) {
        switch (blockType) {
            case MUSHROOM -> customMushroomBlocks.put(uniqueId, context);
            case CHORUS -> customChorusBlocks.put(uniqueId, context);
            case TRIPWIRE -> customTripwireBlocks.put(uniqueId, context);
            case NOTEBLOCK -> customNoteBlocks.put(uniqueId, context);
        }
    }
}
