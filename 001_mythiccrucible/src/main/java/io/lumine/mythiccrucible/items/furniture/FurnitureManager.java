/*
 * Tracks furniture, which is an armor stand, item frame, glow item frame or item display whose
 * persistent data names a Crucible item type. It turns player and world events into placement,
 * rotation, painting, damage, removal, seating and skill triggers for that furniture. Furniture
 * enters the tracked map on entity load, on the delayed world scan and through registerFurniture,
 * and leaves it on entity unload and module unload. A repeating async task runs timer and
 * random-tick skills for every tracked entry. Lookups go from a barrier block, an Interaction
 * hitbox or the entity itself, and return the tracked instance when there is one or a new
 * untracked Furniture wrapper otherwise.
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
import io.lumine.mythic.bukkit.utils.text.Text;
import io.lumine.mythic.bukkit.utils.version.MinecraftVersions;
import io.lumine.mythic.bukkit.utils.version.ServerVersion;
import io.lumine.mythic.core.skills.SkillTriggers;
import io.lumine.mythic.core.skills.variables.VariableRegistry;
import io.lumine.mythic.core.utils.MythicGson;
import io.lumine.mythic.core.utils.adventure.PaperHelper;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.events.MythicFurnitureTrackEvent;
import io.lumine.mythiccrucible.events.MythicFurnitureUntrackEvent;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.ItemDataKeys;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.items.furniture.culling.FurnitureCullingManager;
import io.lumine.mythiccrucible.skills.ItemSkillTriggers;
import io.lumine.mythiccrucible.utils.CustomBlockData;
import io.papermc.paper.event.player.PlayerPickItemEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Reloadable module: load registers the timer and every listener, and each is attached to this
 * module with bindWith(this).
 */
public class FurnitureManager extends ReloadableModule<MythicCrucible> {
	/**
	 * Entity types that can carry furniture. The static block fills it with four types: armor
	 * stand, item frame, glow item frame and item display.
	 */
	private static final Set<EntityType> FURNITURE_ENTITIES;
	/**
	 * Materials matching the carrier types, used by isFrame(Material). Item display has no entry
	 * here.
	 */
	private static final Set<Material> FURNITURE_MATERIALS;
	/**
	 * Players who placed furniture within the last 5 ticks. The rotate, creative-break, hit,
	 * interact and seat listeners skip these players so the click that placed the furniture does
	 * not act on it as well.
	 */
	private static final Set<UUID> PLACING_FURNITURE;
	@Getter private final ItemManager itemManager;
	/**
	 * Created in the constructor, started 100 ticks later, and shut down in unload.
	 */
	@Getter private FurnitureCullingManager cullingManager;
	/**
	 * Keyed by the carrier entity's UUID. The async timer reads it while main-thread event
	 * handlers add and remove entries, which is why it is a concurrent map.
	 */
	private final Map<UUID, Furniture> trackedFurniture = Maps.newConcurrentMap();
	/**
	 * Mirror of openFurnitureInventoriesB, from inventory to furniture, used by the close
	 * listener. Both maps must always be changed together.
	 */
	private final Map<Inventory, Furniture> openFurnitureInventoriesA = Maps.newConcurrentMap();
	/**
	 * Mirror of openFurnitureInventoriesA, from furniture to inventory, used by
	 * getOpenFurnitureInventory.
	 */
	private final Map<Furniture, Inventory> openFurnitureInventoriesB = Maps.newConcurrentMap();
	/**
	 * Per-player marker written when furniture is placed; it expires one second after the write.
	 * The seat and hitbox handlers return early while the marker is present. Only put and
	 * getIfPresent are used, so the loader never runs from this class. With more than 10 entries,
	 * older ones may be evicted before their second is up.
	 */
	private final LoadingCache<UUID, Boolean> noSit = Caffeine.newBuilder().maximumSize(10L).expireAfterWrite(Duration.ofSeconds(1L)).build(key -> true);

	/**
	 * Calls load itself, so the timer and listeners exist as soon as the manager is constructed.
	 * Culling waits 100 ticks, which is five seconds at 20 ticks per second.
	 */
	public FurnitureManager(ItemManager itemManager, MythicCrucible plugin) {
		super(plugin, false);
		this.itemManager = itemManager;
		this.cullingManager = new FurnitureCullingManager(plugin);
		this.load(plugin);
		
		// Start culling after a delay
		Schedulers.sync().runLater(() -> {
			cullingManager.start();
		}, 100L);
	}
	
	/**
	 * Puts the furniture in the map first, then restores saved variables, then fires the track
	 * event, so listeners of the event already see it as tracked. putAll lets stored values
	 * replace same-named variables already on the instance.
	 */
	private void startFurnitureTracking(UUID uuid, Furniture furniture) {
		trackedFurniture.put(uuid, furniture);
		
		// Load furniture variables
		var maybeVariables = furniture.getEntity()
				.getBukkitEntity()
				.getPersistentDataContainer()
				.get(FurnitureDataKeys.FURNITURE_VARIABLES, PersistentDataType.STRING);
		
		// The key is written only by stopFurnitureTracking for forceTracking furniture. When it is
		// absent, the instance keeps whatever variables it already has.
		if (maybeVariables != null) {
			var variables = MythicGson.get().fromJson(maybeVariables, VariableRegistry.class);
			furniture.getVariables().putAll(variables.asMap());
		}
		
		new MythicFurnitureTrackEvent(furniture).callEvent();
	}
	
	/**
	 * Does nothing for an unknown UUID, so repeated unloads or unloads of untracked entities are
	 * harmless. Variables are written into the entity only for forceTracking furniture;
	 * startFurnitureTracking reads them back on the next load.
	 */
	private void stopFurnitureTracking(UUID uuid) {
		var furniture = trackedFurniture.remove(uuid);
		if (furniture == null) return;
		
		if (furniture.getFurnitureData().forceTracking) {
			var serializedVariables = MythicGson.get().toJson(furniture.getVariables());
			furniture.getEntity()
					.getBukkitEntity()
					.getPersistentDataContainer()
					.set(FurnitureDataKeys.FURNITURE_VARIABLES, PersistentDataType.STRING, serializedVariables);
		}
		
		new MythicFurnitureUntrackEvent(furniture).callEvent();
	}

	/**
	 * Registers the skill timer and all event listeners, then schedules a world scan 50 ticks
	 * later.
	 */
	@Override
	public void load(MythicCrucible plugin) {
		// The main clock interval from the MythicMobs configuration is used as both the delay and
		// the period of the timer. It is also passed to the random-tick skills together with the
		// world's random tick speed.
		int timerInterval = MythicBukkit.inst().getConfiguration().getClockIntervalMain();
		// Runs off the main thread and iterates the concurrent map's live view, so entries added
		// or removed during a run may or may not be visited.
		Schedulers.async().runRepeating((task) -> {
			for (var furniture : trackedFurniture.values()) {
				// Passes this repeating task's run count to the timer skills.
				furniture.getFurnitureData().runTimerSkills(furniture, task.getTimesRan());
				
				if (furniture.getFurnitureData().hasRandomTickSkills()) {
					var entity = furniture.getItemFrame();
					// Skips furniture whose frame is missing or not in a world, since the game
					// rule below is read from that world.
					if (entity == null || entity.getWorld() == null) continue;
					
					// Read per furniture on every run, so a change to the game rule applies from
					// the next run.
					var randomTickSpeed = (int) entity.getWorld().getGameRuleValue(GameRule.RANDOM_TICK_SPEED);
					furniture.getFurnitureData().runRandomTickSkills(furniture, randomTickSpeed, timerInterval);
				}
			}
		}, timerInterval, timerInterval).bindWith(this);
		
		// For each newly loaded carrier entity with a type tag that resolves to an item with
		// furniture data, the hitbox is checked if the type has one, and the furniture is tracked
		// if its type requires tracking. Unknown type ids are skipped silently.
		Events.subscribe(EntitiesLoadEvent.class).handler(event -> {
			for (var entity : event.getEntities()) {
				if (! FURNITURE_ENTITIES.contains(entity.getType())) continue;
				var type = entity.getPersistentDataContainer().get(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING);
				if (type == null) continue;
				
				itemManager.getItem(type).ifPresent(crucibleItem -> {
					var furnitureContext = crucibleItem.getFurnitureData();
					if (furnitureContext != null) {
						if (furnitureContext.getHasHitbox()) {
							furnitureContext.checkHitbox(entity);
						}
						
						if (furnitureContext.shouldBeTracked()) {
							var furniture = new Furniture(furnitureContext, entity);
							startFurnitureTracking(entity.getUniqueId(), furniture);
						}
					}
				});
			}
		}).bindWith(this);
		
		// Untracks every unloaded carrier-type entity by UUID. Entities that were never tracked
		// are ignored by stopFurnitureTracking.
		Events.subscribe(EntitiesUnloadEvent.class).handler(event -> {
			for (var entity : event.getEntities()) {
				if (! FURNITURE_ENTITIES.contains(entity.getType())) continue;
				stopFurnitureTracking(entity.getUniqueId());
			}
		}).bindWith(this);
		
		// HIGHEST priority together with the isCancelled filter means placement runs after
		// lower-priority listeners and respects their cancellation. The main-hand filter keeps the
		// off-hand copy of the same click from placing a second time.
		Events.subscribe(PlayerInteractEvent.class, EventPriority.HIGHEST)
			.filter(event -> ! event.isCancelled())
			.filter(event -> event.getAction() == Action.RIGHT_CLICK_BLOCK)
			.filter(event -> event.getHand() == EquipmentSlot.HAND)
			.handler(this::onFurniturePlaceByInteract)
			.bindWith(this);

		// Only invisible frames and armor stands count as furniture here; visible ones keep their
		// vanilla right-click behaviour.
		Events.subscribe(PlayerInteractEntityEvent.class)
			.filter(event -> ! event.isCancelled())
			.filter(event -> isFrame(event.getRightClicked().getType()))
			.filter(event -> ! PLACING_FURNITURE.contains(event.getPlayer().getUniqueId()))
			.filter(event -> ! isEntityVisible(event.getRightClicked()))
			.handler(this::onFurnitureRotate)
			.bindWith(this);
		
		// Routes melee and other entity damage on invisible carriers into the furniture health and
		// painting logic.
		Events.subscribe(EntityDamageByEntityEvent.class, EventPriority.HIGHEST)
			.filter(event -> ! event.isCancelled())
			.filter(event -> isFrame(event.getEntityType()))
			.filter(event -> ! isEntityVisible(event.getEntity()))
			.handler(this::onFurnitureBreakDamaged)
			.bindWith(this);
		
		// Catches breaks of hanging furniture frames that do not come from direct player damage.
		Events.subscribe(HangingBreakEvent.class, EventPriority.HIGHEST)
			.filter(event -> ! event.isCancelled())
			.filter(event -> isFrame(event.getEntity().getType()))
			.filter(event -> ! isEntityVisible(event.getEntity()))
			.handler(this::onFurnitureBreakHanging)
			.bindWith(this);
		
		// destroy
		Events.subscribe(BlockBreakEvent.class, EventPriority.HIGHEST)
			.filter(event -> ! event.isCancelled())
			.filter(event -> event.getBlock().getType() == Material.BARRIER)
			.filter(event -> event.getPlayer().getGameMode() == GameMode.CREATIVE)
			.filter(event -> ! PLACING_FURNITURE.contains(event.getPlayer().getUniqueId()))
			.handler(this::onFurnitureBreakBarrier)
			.bindWith(this);

		// hit barrier
		Events.subscribe(PlayerInteractEvent.class)
			.filter(event -> ! event.isCancelled())
			.filter(event -> event.getAction() == Action.LEFT_CLICK_BLOCK)
			.filter(event -> event.getClickedBlock().getType() == Material.BARRIER)
			.filter(event -> event.getHand() == EquipmentSlot.HAND)
			.filter(event -> ! PLACING_FURNITURE.contains(event.getPlayer().getUniqueId()))
			.handler(this::onFurnitureHitBarrier)
			.bindWith(this);

		// Unlike the placement listener, this one also runs on cancelled events. At HIGH priority
		// it runs before placement at HIGHEST, and a cancelling INTERACT skill will therefore stop
		// placement on the same click.
		Events.subscribe(PlayerInteractEvent.class, EventPriority.HIGH)
			.filter(event -> event.getAction() == Action.RIGHT_CLICK_BLOCK)
			.filter(event -> event.getHand() == EquipmentSlot.HAND)
			.filter(event -> ! PLACING_FURNITURE.contains(event.getPlayer().getUniqueId()))
			.handler(this::onFurnitureInteractBlock)
			.bindWith(this);

		// Seats are invisible armor stands. The seat tag itself is checked in the handler.
		Events.subscribe(PlayerInteractEntityEvent.class, EventPriority.NORMAL)
			.filter(event -> event.getRightClicked().getType() == EntityType.ARMOR_STAND)
			.filter(event -> ! ((ArmorStand) event.getRightClicked()).isVisible())
			.filter(event -> ! PLACING_FURNITURE.contains(event.getPlayer().getUniqueId()))
			.handler(this::onFurnitureInteractSeat)
			.bindWith(this);

		// Only inventories registered through registerOpenFurnitureInventory match this filter.
		Events.subscribe(InventoryCloseEvent.class)
			.filter(event -> openFurnitureInventoriesA.containsKey(event.getInventory()))
			.handler(event -> {
				Inventory inv = event.getInventory();
				// Acts only when at most one viewer remains, so a shared inventory runs its close
				// skills and is saved once, by the last player to close it.
				if (inv.getViewers().size() <= 1) {
					Furniture furniture = openFurnitureInventoriesA.remove(inv);
					openFurnitureInventoriesB.remove(furniture);
					// Close skills run before the contents are saved.
					furniture.getFurnitureData().runSkills(furniture, ItemSkillTriggers.FURNITURE_INVENTORY_CLOSE, furniture.getLocation(), BukkitAdapter.adapt(event.getPlayer()), null);
					furniture.saveInventory(inv);
				}
			})
			.bindWith(this);

		// On older servers, a creative middle-click on a furniture barrier shows up as a barrier
		// placed from the cursor into a hotbar slot; onMiddleClick(InventoryCreativeEvent)
		// replaces that barrier with the furniture item.
		if (ServerVersion.isBefore(MinecraftVersions.v1_21_4)) {
			Events.subscribe(InventoryCreativeEvent.class)
				.filter(event -> event.getClick() == ClickType.CREATIVE)
				.filter(event -> event.getSlotType() == InventoryType.SlotType.QUICKBAR)
				.filter(event -> event.getInventory().getHolder() != null)
				.filter(event -> event.getClickedInventory() != null)
				.filter(event -> event.getCursor().getType() == Material.BARRIER)
				.handler(this::onMiddleClick)
				.bindWith(this);
		}

		// handleSubclasses makes subclasses of the Paper pick event reach the same handler.
		Events.subscribe(PlayerPickItemEvent.class)
			.handleSubclasses()
			.handler(this::onMiddleClick)
			.bindWith(this);

		// Cancels equipping any item tagged as a paint brush, whatever the tag's stored type.
		Events.subscribe(ArmorEquipEvent.class)
			.handler(event -> {
				var newItem = event.getNewArmorPiece();
				if (newItem != null && newItem.hasItemMeta()) {
					var meta = newItem.getItemMeta();
					if (meta.getPersistentDataContainer().has(ItemDataKeys.IS_PAINT_BRUSH)) {
						event.setCancelled(true);
					}
				}
			})
			.bindWith(this);

		// Looks for the killer in this order: the player killer, then the damager of an
		// uncancelled last entity damage, then a projectile's shooter. If the result is furniture
		// with kill messages, the death message is replaced with the configured prefix followed by
		// the parsed furniture message.
		Events.subscribe(PlayerDeathEvent.class)
			.handler(event -> {
				var p = event.getEntity();
				var killer = (Entity) p.getKiller();
				var player = BukkitAdapter.adapt(p);

				if (killer == null) {
					var entityDamageEvent = event.getEntity().getLastDamageCause();
					if (entityDamageEvent != null && ! entityDamageEvent.isCancelled() && entityDamageEvent instanceof EntityDamageByEntityEvent) {
						killer = ((EntityDamageByEntityEvent) entityDamageEvent).getDamager();
					}
				}

				if (killer == null) return;
				if (killer instanceof Projectile projectile) {
					var shooter = projectile.getShooter();
					if (shooter instanceof Entity shooterEntity) {
						killer = shooterEntity;
					}
				}

				if (this.isFurniture(killer)) {
					var furniture = this.getFurniture(killer).get();
					if (furniture.getFurnitureData().hasKillMessages()) {
						// The metadata has the furniture as caster and the dead player as trigger,
						// with the KILLPLAYER trigger, so the kill message can resolve
						// placeholders for both.
						var data = MythicBukkit.inst().getSkillManager().getEventBus().buildSkillMetadata(SkillTriggers.KILLPLAYER, furniture, player, player.getLocation(), false);
						var killMessage = furniture.getFurnitureData().getKillMessage().get(data, player);
						event.deathMessage(PaperHelper.parse(MythicBukkit.inst().getConfiguration().getKillMessagePrefix()).append(Text.parse(killMessage)));
					}
				}
			})
			.bindWith(this);

		// Right-click on an Interaction entity; the handler checks that the entity carries a
		// furniture base location.
		Events.subscribe(PlayerInteractEntityEvent.class, EventPriority.NORMAL)
			.filter(event -> event.getRightClicked().getType() == EntityType.INTERACTION)
			.handler(this::onFurnitureInteractHitbox)
			.bindWith(this);

		// Left-click damage on an Interaction entity. getFurniture(Interaction) decides whether it
		// belongs to furniture.
		Events.subscribe(EntityDamageByEntityEvent.class)
			.filter(event -> ! event.isCancelled())
			.filter(event -> event.getEntity() instanceof Interaction)
			.handler(this::onFurnitureHitHitbox)
			.bindWith(this);

		// Cancels a piston push if any moved block is a barrier carrying furniture data, so
		// furniture barriers stay where they were placed.
		Events.subscribe(BlockPistonExtendEvent.class, EventPriority.HIGHEST)
				.filter(event -> ! event.isCancelled())
				.filter(event -> event.getBlocks().stream().anyMatch(block -> {
					if (block.getType() != Material.BARRIER) return false;
					var blockData = CustomBlockData.of(block, plugin);
					return blockData.has(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING);
				}))
				.handler(e -> e.setCancelled(true))
				.bindWith(this);

		// Same check as for pushing, applied to blocks pulled by a retracting piston.
		Events.subscribe(BlockPistonRetractEvent.class, EventPriority.HIGHEST)
				.filter(event -> ! event.isCancelled())
				.filter(event -> event.getBlocks().stream().anyMatch(block -> {
					if (block.getType() != Material.BARRIER) return false;
					var blockData = CustomBlockData.of(block, plugin);
					return blockData.has(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING);
				}))
				.handler(e -> e.setCancelled(true))
				.bindWith(this);

		// Picks up furniture entities that were already loaded before the entity-load listener was
		// registered.
		Schedulers.sync().runLater(this::scanForFurniture, 50L);
	}

	/**
	 * Shuts down culling, then untracks every entry. Each untrack fires the untrack event and
	 * saves variables for forceTracking furniture. The values are copied first because
	 * stopFurnitureTracking removes entries from the map being iterated.
	 */
	public void unload() {
		if (cullingManager != null) cullingManager.shutdown();
		for (var furniture : new ArrayList<>(trackedFurniture.values())) unloadFurniture(furniture);
	}
	
	/**
	 * Unlike the entity-load handler, this scan does not check hitboxes. Furniture already tracked
	 * is kept, so its unsaved variables are not replaced by a fresh instance.
	 */
	public void scanForFurniture() {
		for (var world : Bukkit.getWorlds()) {
			for (var entity : world.getEntities()) {
				if (! FURNITURE_ENTITIES.contains(entity.getType())) continue;
				if (trackedFurniture.containsKey(entity.getUniqueId())) continue;
				var type = entity.getPersistentDataContainer().get(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING);
				if (type == null) continue;
				
				itemManager.getItem(type).ifPresent(crucibleItem -> {
					var furnitureContext = crucibleItem.getFurnitureData();
					if (furnitureContext != null) {
						if (furnitureContext.shouldBeTracked()) {
							startFurnitureTracking(entity.getUniqueId(), new Furniture(furnitureContext, entity));
						}
					}
				});
			}
		}
	}

	/**
	 * Tracks under the frame's UUID, the same key the load and unload listeners use. Types that do
	 * not need tracking are ignored.
	 */
	public void registerFurniture(Furniture furniture) {
		if (furniture.getFurnitureData().shouldBeTracked()) {
			startFurnitureTracking(furniture.getFrame().getUniqueId(), furniture);
		}
	}

	/**
	 * Saves variables for forceTracking furniture and fires the untrack event, as the
	 * entity-unload path does.
	 */
	public void unloadFurniture(Furniture furniture) {
		stopFurnitureTracking(furniture.getFrame().getUniqueId());
	}

	/**
	 * Only sees tracked furniture; untracked furniture in the world returns empty here.
	 */
	public Optional<Furniture> getFurniture(UUID uuid) {
		return Optional.ofNullable(trackedFurniture.get(uuid));
	}

	/**
	 * The block's custom data holds the furniture type and a serialized base location that points
	 * at the block holding the carrier entity. When a carrier is found there, the tracked instance
	 * is returned if it exists; otherwise a new Furniture is returned, which is not put in the
	 * map.
	 */
	public Optional<Furniture> getFurniture(Block block) {
		var maybeData = getFurnitureData(block);
		if (maybeData.isEmpty()) return Optional.empty();
		var furnitureData = maybeData.get();
		var blockData = CustomBlockData.of(block, plugin);
		
		var baseLocationData = blockData.get(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING);
		var baseLocation = Locus.deserialize(baseLocationData);
		var maybeFrame = getFurnitureFrame(baseLocation.toLocation(block.getWorld()));
		if (maybeFrame.isPresent()) {
			var frame = maybeFrame.get();
			var furniture = trackedFurniture.get(frame.getUniqueId());
			if (furniture != null) {
				return Optional.of(furniture);
			} else {
				return Optional.of(new Furniture(furnitureData, maybeFrame.get()));
			}
		}

		return Optional.empty();
	}

	/**
	 * A hitbox stores only the base location. The furniture type is read from the carrier entity
	 * found at that location, not from the hitbox.
	 */
	public Optional<Furniture> getFurniture(Interaction hitbox) {
		var hitboxData = hitbox.getPersistentDataContainer();
		if (! hitboxData.has(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING)) return Optional.empty();
		var baseLocationData = hitboxData.get(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING);
		var baseLocation = Locus.deserialize(baseLocationData);
		var location = baseLocation.toLocation(hitbox.getWorld());
		var maybeFrame = getFurnitureFrame(location);
		if (maybeFrame.isPresent()) {
			var block = location.getBlock();
			var maybeData = getFurnitureDataFromEntity(maybeFrame.get());
			if (maybeData.isEmpty()) return Optional.empty();
			var frame = maybeFrame.get();
			var furniture = trackedFurniture.get(frame.getUniqueId());
			if (furniture != null) {
				return Optional.of(furniture);
			} else {
				return Optional.of(new Furniture(maybeData.get(), maybeFrame.get()));
			}
		}

		return Optional.empty();
	}

	/**
	 * Unwraps the adapter and defers to the Entity overload.
	 */
	public Optional<Furniture> getFurniture(AbstractEntity abstractEntity) {
		var entity = abstractEntity.getBukkitEntity();
		return getFurniture(entity);
	}
	
	/**
	 * Prefers the tracked instance. Otherwise it builds a fresh, untracked Furniture from the
	 * entity's type tag. Unlike getFurnitureCaster, it does not check the entity type first.
	 */
	public Optional<Furniture> getFurniture(Entity entity) {
		var tracked = trackedFurniture.get(entity.getUniqueId());
		if (tracked != null) return Optional.of(tracked);
		
		var persistentDataContainer = entity.getPersistentDataContainer();
		if (persistentDataContainer.has(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING)) {
			var type = persistentDataContainer.get(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING);
			if (type != null) {
				var maybeItem = itemManager.getItem(type);
				if (maybeItem.isPresent()) {
					CrucibleItem item = maybeItem.get();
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
	 * Same resolution as getFurniture(Entity), but it returns empty at once for entity types
	 * outside FURNITURE_ENTITIES, and the result is typed as a skill caster.
	 */
	public Optional<SkillCaster> getFurnitureCaster(AbstractEntity abstractEntity) {
		var entity = abstractEntity.getBukkitEntity();
		if (! FURNITURE_ENTITIES.contains(entity.getType())) return Optional.empty();
		var tracked = trackedFurniture.get(entity.getUniqueId());
		if (tracked != null) return Optional.of(tracked);
		
		var persistentDataContainer = entity.getPersistentDataContainer();
		if (persistentDataContainer.has(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING)) {
			var type = persistentDataContainer.get(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING);
			if (type != null) {
				var maybeItem = itemManager.getItem(type);
				if (maybeItem.isPresent()) {
					CrucibleItem item = maybeItem.get();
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
	 * Resolves the held or given stack through the item manager; items without furniture data give
	 * empty.
	 */
	public Optional<FurnitureItemContext> getFurnitureData(ItemStack itemStack) {
		Optional<CrucibleItem> maybeItem = itemManager.getItem(itemStack);
		if (maybeItem.isPresent()) {
			CrucibleItem item = maybeItem.get();
			if (item.getFurnitureData() != null) {
				return Optional.of(item.getFurnitureData());
			}
		}

		return Optional.empty();
	}

	/**
	 * Visible frames are never treated as furniture.
	 */
	public Optional<CrucibleItem> getItemFromFrame(ItemFrame entity) {
		if (entity.isVisible()) return Optional.empty();
		return getItemFromEntity(entity);
	}

	/**
	 * Returns the item for the entity's type tag without checking whether that item has furniture
	 * data.
	 */
	public Optional<CrucibleItem> getItemFromEntity(Entity entity) {
		if (! entity.getPersistentDataContainer().getKeys().contains(FurnitureDataKeys.FURNITURE_TYPE)) return Optional.empty();

		return itemManager.getItem(entity.getPersistentDataContainer().get(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING));
	}

	public Optional<FurnitureItemContext> getFurnitureDataFromEntity(Entity entity) {
		if (! entity.getPersistentDataContainer().getKeys().contains(FurnitureDataKeys.FURNITURE_TYPE)) return Optional.empty();

		Optional<CrucibleItem> maybeCI = itemManager.getItem(entity.getPersistentDataContainer().get(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING));
		if (maybeCI.isPresent()) {
			var item = maybeCI.get();
			// ofNullable, because a known item can still have no furniture data.
			return Optional.ofNullable(item.getFurnitureData());
		}

		return Optional.empty();
	}

	/**
	 * Goes through getItemFromFrame, so a visible frame yields empty even if it is tagged.
	 */
	public Optional<FurnitureItemContext> getFurnitureData(ItemFrame entity) {
		Optional<CrucibleItem> maybeItem = getItemFromFrame(entity);
		if (maybeItem.isPresent()) {
			var item = maybeItem.get();
			if (item.getFurnitureData() != null) {
				return Optional.of(item.getFurnitureData());
			}
		}

		return Optional.empty();
	}

	/**
	 * Reads the type tag directly and does not check the stand's visibility.
	 */
	public Optional<FurnitureItemContext> getFurnitureData(ArmorStand entity) {
		var data = entity.getPersistentDataContainer();
		if (data.has(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING)) {
			var type = data.get(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING);
			if (type != null) {
				var maybeItem = itemManager.getItem(type);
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
	 * Wraps the block in its custom data container and defers to the overload below.
	 */
	public Optional<FurnitureItemContext> getFurnitureData(Block block) {
		return getFurnitureData(CustomBlockData.of(block, plugin));
	}

	public Optional<FurnitureItemContext> getFurnitureData(CustomBlockData blockData) {
		if (blockData.has(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING)) {

			var type = blockData.get(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING);
			if (type != null) {
				var maybeItem = itemManager.getItem(type);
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
	 * Searches a box reaching one block out on every axis, but accepts only entities whose own
	 * block equals the location's block. It requires a type tag and no seat tag, because seat
	 * armor stands carry the type tag too. For a base at (10,64,10), a stand at (11,64,10) is in
	 * the box but is rejected. When several match, the first one returned by the world search is
	 * used.
	 */
	public Optional<Entity> getFurnitureFrame(Location location) {
		// Assume the frame can only be right at the location.
		for (var entity : location.getWorld().getNearbyEntities(location, 1D, 1D, 1D)) {
			if (FURNITURE_ENTITIES.contains(entity.getType())) {
				if (entity.getLocation().getBlock().equals(location.getBlock())
						&& entity.getPersistentDataContainer().has(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING)
						&& !entity.getPersistentDataContainer().has(FurnitureDataKeys.FURNITURE_SEAT, PersistentDataType.BYTE)) {
					return Optional.of(entity);
				}
			}
		}

		return Optional.empty();
	}

	/**
	 * Same block-match rule as getFurnitureFrame, but it accepts any armor stand carrying the seat
	 * tag.
	 */
	public Optional<ArmorStand> getFurnitureSeat(Location location) {
		// Tries to find a seat for the block
		for (var entity : location.getWorld().getNearbyEntities(location, 1D, 1D, 1D)) {
			if (entity instanceof ArmorStand armorStand) {
				if (entity.getLocation().getBlock().equals(location.getBlock())
						&& entity.getPersistentDataContainer().has(FurnitureDataKeys.FURNITURE_SEAT, PersistentDataType.BYTE)) {
					return Optional.of(armorStand);
				}
			}
		}

		return Optional.empty();
	}

	/**
	 * getOrDefault with null behaves like get; absent furniture yields empty.
	 */
	public Optional<Inventory> getOpenFurnitureInventory(Furniture furniture) {
		return Optional.ofNullable(openFurnitureInventoriesB.getOrDefault(furniture, null));
	}

	/**
	 * Both maps must be filled before the close listener can match this inventory. The open skills
	 * run with the opener as trigger.
	 */
	public void registerOpenFurnitureInventory(AbstractPlayer opener, Furniture furniture, Inventory inventory) {
		openFurnitureInventoriesA.put(inventory, furniture);
		openFurnitureInventoriesB.put(furniture, inventory);
		furniture.getFurnitureData().runSkills(furniture, ItemSkillTriggers.FURNITURE_INVENTORY_OPEN, furniture.getLocation(), opener, null);
	}

	/**
	 * Entries are removed from both maps before viewers are closed, so the close listener's filter
	 * no longer matches and does not run close skills or save a second time. The viewer list is
	 * copied because closing changes it during the loop. Close skills run only when a closer is
	 * given.
	 */
	public void unregisterOpenFurnitureInventory(AbstractPlayer closer, Furniture furniture, Inventory inventory) {
		openFurnitureInventoriesA.remove(inventory);
		openFurnitureInventoriesB.remove(furniture);
		var it = Lists.newArrayList(inventory.getViewers());
		for (var viewer : it) {
			viewer.closeInventory();
		}

		if (closer != null) furniture.getFurnitureData().runSkills(furniture, ItemSkillTriggers.FURNITURE_INVENTORY_CLOSE, furniture.getLocation(), closer, null);
	}

	/**
	 * Cancels the vanilla interaction whenever the held item is furniture, and places the
	 * furniture against the clicked face. Colour comes from the item's colour tag, and variables
	 * come from the item only when the type keeps variables on drop. On success the player is
	 * marked as placing for 5 ticks and, outside creative mode, one item is used up.
	 */
	private void onFurniturePlaceByInteract(PlayerInteractEvent event) {
		var player = event.getPlayer();
		var item = player.getInventory().getItemInMainHand();
		var maybeFurniture = getFurnitureData(item);
		maybeFurniture.ifPresent(furniture -> {
			event.setCancelled(true);
			// Written before place is attempted, so even a failed placement blocks sitting and
			// hitbox interaction for one second.
			noSit.put(player.getUniqueId(), true);
			Chroma color = null;
			if (item.getItemMeta().getPersistentDataContainer().has(FurnitureDataKeys.FURNITURE_COLOR, PersistentDataType.STRING)) {
				color = Chroma.of(item.getItemMeta().getPersistentDataContainer().get(FurnitureDataKeys.FURNITURE_COLOR, PersistentDataType.STRING));
			}
			
			VariableRegistry variableRegistry = null;
			if (furniture.keepVariablesOnDrop && item.getItemMeta().getPersistentDataContainer().has(ItemDataKeys.VARIABLES, PersistentDataType.STRING)) {
				variableRegistry = MythicGson.get().fromJson(item.getItemMeta().getPersistentDataContainer().get(ItemDataKeys.VARIABLES, PersistentDataType.STRING),
						VariableRegistry.class);
			}
			// getRelative on the clicked face targets the neighbouring block: clicking the top of
			// a block at y 64 places at y 65.
			if (furniture.place(player, event.getClickedBlock().getRelative(event.getBlockFace()), event.getBlockFace(), color,
					variableRegistry)) {
				PLACING_FURNITURE.add(player.getUniqueId());
				Schedulers.sync().runLater(() -> PLACING_FURNITURE.remove(player.getUniqueId()), 5L);
				if (player.getGameMode() != GameMode.CREATIVE) {
					// With a stack of 1, newAmount is 0, so the item is destroyed instead of being
					// set to an amount of zero.
					int newAmount = item.getAmount() - 1;
					if (newAmount <= 0) {
						var plugin = getPlugin();
						MythicCrucible.core().getVolatileCodeHandler().getItemHandler().destroyItem(item);
						player.updateInventory();
						// The profile's weapons are parsed again one tick later, after the removal
						// has taken effect.
						Schedulers.sync().runLater(() -> {
							plugin.getProfileManager().getPlayerProfile(player).parseWeapons();
						}, 1L);
					} else {
						item.setAmount(newAmount);
						player.updateInventory();
					}
				}
			}
		});
	}

	/**
	 * Any right-click on a furniture carrier cancels the vanilla interaction, even for
	 * non-rotatable furniture. Only a sneaking player actually rotates it.
	 */
	private void onFurnitureRotate(PlayerInteractEntityEvent event) {
		if (event.getRightClicked() instanceof ItemFrame itemFrame) {
			getFurnitureData(itemFrame).ifPresent(furniture -> {
				event.setCancelled(true);
				if (! furniture.isRotatable()) return;
				if (event.getPlayer().isSneaking()) {
					furniture.rotate(event.getPlayer(), new Furniture(furniture, itemFrame));
				}
			});
		} else if (event.getRightClicked() instanceof ArmorStand armorStand) {
			getFurnitureData(armorStand).ifPresent(furniture -> {
				event.setCancelled(true);
				if (! furniture.isRotatable()) return;
				if (event.getPlayer().isSneaking()) {
					furniture.rotate(event.getPlayer(), new Furniture(furniture, armorStand));
				}
			});
		}
	}

	/**
	 * Cancels all damage to furniture carriers. Only player melee goes on; it first fires a
	 * synthetic block break at the carrier's block so protection listeners can veto it. A held
	 * paint brush recolours instead of damaging. Health rule: with health 3, a first hit sets 2, a
	 * hit within a second sets 1, and a further hit within a second removes it. After a pause of a
	 * second or more, health is reset to configured health minus one.
	 */
	private void onFurnitureBreakDamaged(EntityDamageByEntityEvent event) {
		if (event.getEntity() instanceof ItemFrame itemFrame) {
			getFurnitureData(itemFrame).ifPresent(furniture -> {
				event.setCancelled(true);
				if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
					var damager = event.getDamager();
					if (!(damager instanceof Player player)) return;

					// If another listener cancels this synthetic break event, the hit does
					// nothing.
					var checkEvent = (BlockBreakEvent) Events.callAndReturn(new BlockBreakEvent(itemFrame.getLocation().getBlock(), (Player) event.getDamager()));
					if (checkEvent.isCancelled()) return;
					var furnitureInstance = new Furniture(furniture, itemFrame);

					var held = player.getInventory().getItemInMainHand();
					// The brush colour comes from leather armor or potion meta. Any other meta
					// leaves chroma null, and the hit falls through to damage.
					if (furniture.isColorable() && held != null && held.hasItemMeta()) {
						var heldMeta = held.getItemMeta();
						if (heldMeta.getPersistentDataContainer().has(ItemDataKeys.IS_PAINT_BRUSH, PersistentDataType.BOOLEAN)) {
							Chroma chroma = null;
							if (heldMeta instanceof LeatherArmorMeta) {
								chroma = Chroma.of(((LeatherArmorMeta) heldMeta).getColor());
							} else if (heldMeta instanceof PotionMeta) {
								chroma = Chroma.of(((PotionMeta) heldMeta).getColor());
							}

							if (chroma != null) {
								furnitureInstance.setColor(chroma);
								// Painting costs the brush one durability and runs the profile's
								// PAINT skills. The furniture loses no health.
								itemManager.getDurabilityListener().damageItem(player, held, 1);
								var profile = ((MythicCrucible) plugin).getProfileManager().getPlayerProfile(player);
								profile.runSkills(ItemSkillTriggers.PAINT, furnitureInstance.getLocation(), BukkitAdapter.adapt(player));
								return;
							}
						}
					}

					var data = itemFrame.getPersistentDataContainer();
					// Health defaults to the configured value, and the last hit time to 0, so the
					// first hit always counts as after a pause.
					var hp = data.getOrDefault(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, furniture.getHealth());
					var lh = data.getOrDefault(FurnitureDataKeys.FURNITURE_LAST_HIT, PersistentDataType.LONG, 0L);

					// A cancelling DAMAGED skill leaves both health and the last-hit time
					// unchanged.
					boolean cancelled = furniture.runSkills(furnitureInstance, SkillTriggers.DAMAGED, BukkitAdapter.adapt(itemFrame.getLocation()), null, null);
					if (cancelled) return;
					if (hp > 1 && System.currentTimeMillis() - lh >= 1000L) {
						data.set(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, furniture.getHealth() - 1);
					} else {
						var newHp = hp - 1;
						if (newHp <= 0) {
							furniture.remove(furnitureInstance, event.getDamager());
							return;
						}

						data.set(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, newHp);
					}

					// Recorded only for hits that do not remove the furniture, and it decides
					// whether the next hit counts as within one second.
					data.set(FurnitureDataKeys.FURNITURE_LAST_HIT, PersistentDataType.LONG, System.currentTimeMillis());
				}
			});
		} else if (event.getEntity() instanceof ArmorStand armorStand) {
			// Same flow as the item frame branch, applied to an armor stand carrier.
			getFurnitureData(armorStand).ifPresent(furniture -> {
				event.setCancelled(true);
				if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
					var damager = event.getDamager();
					if (!(damager instanceof Player player)) return;

					var checkEvent = (BlockBreakEvent) Events.callAndReturn(new BlockBreakEvent(armorStand.getLocation().getBlock(), (Player) event.getDamager()));
					if (checkEvent.isCancelled()) return;
					var furnitureInstance = new Furniture(furniture, armorStand);

					var held = player.getInventory().getItemInMainHand();
					if (furniture.isColorable() && held != null && held.hasItemMeta()) {
						var heldMeta = held.getItemMeta();
						if (heldMeta.getPersistentDataContainer().has(ItemDataKeys.IS_PAINT_BRUSH, PersistentDataType.BOOLEAN)) {
							Chroma chroma = null;
							if (heldMeta instanceof LeatherArmorMeta) {
								chroma = Chroma.of(((LeatherArmorMeta) heldMeta).getColor());
							} else if (heldMeta instanceof PotionMeta) {
								chroma = Chroma.of(((PotionMeta) heldMeta).getColor());
							}

							if (chroma != null) {
								furnitureInstance.setColor(chroma);
								itemManager.getDurabilityListener().damageItem(player, held, 1);
								var profile = ((MythicCrucible) plugin).getProfileManager().getPlayerProfile(player);
								profile.runSkills(ItemSkillTriggers.PAINT, furnitureInstance.getLocation(), BukkitAdapter.adapt(player));
								return;
							}
						}
					}

					var data = armorStand.getPersistentDataContainer();
					var hp = data.getOrDefault(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, furniture.getHealth());
					var lh = data.getOrDefault(FurnitureDataKeys.FURNITURE_LAST_HIT, PersistentDataType.LONG, 0L);

					boolean cancelled = furniture.runSkills(furnitureInstance, SkillTriggers.DAMAGED, BukkitAdapter.adapt(armorStand.getLocation()), null, null);
					if (cancelled) return;
					if (hp > 1 && System.currentTimeMillis() - lh >= 1000L) {
						data.set(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, furniture.getHealth() - 1);
					} else {
						var newHp = hp - 1;
						if (newHp <= 0) {
							furniture.remove(furnitureInstance, event.getDamager());
							return;
						}

						data.set(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, newHp);
					}

					data.set(FurnitureDataKeys.FURNITURE_LAST_HIT, PersistentDataType.LONG, System.currentTimeMillis());
				}
			});
		}
	}

	/**
	 * Cancels the vanilla hanging break and runs DAMAGED skills without a player trigger; a
	 * cancelling skill leaves the frame as it is.
	 */
	private void onFurnitureBreakHanging(HangingBreakEvent event) {
		var itemFrame = (ItemFrame) event.getEntity();
		getFurnitureData(itemFrame).ifPresent(furniture -> {
			event.setCancelled(true);
			var furnitureInstance = new Furniture(furniture, itemFrame);
			var data = itemFrame.getPersistentDataContainer();
			var hp = data.getOrDefault(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, furniture.getHealth());
			var lh = data.getOrDefault(FurnitureDataKeys.FURNITURE_LAST_HIT, PersistentDataType.LONG, 0L);

			boolean cancelled = furniture.runSkills(furnitureInstance, SkillTriggers.DAMAGED, BukkitAdapter.adapt(itemFrame.getLocation()), null, null);
			if (cancelled) return;
			if (hp > 1 && System.currentTimeMillis() - lh >= 1000L) {
				data.set(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, furniture.getHealth() - 1);
			} else {
				var newHp = hp - 1;
				if (newHp <= 0) {
					furniture.remove(furnitureInstance, null);
					return;
				}

				data.set(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, newHp);
			}
			data.set(FurnitureDataKeys.FURNITURE_LAST_HIT, PersistentDataType.LONG, System.currentTimeMillis());
			furniture.remove(furnitureInstance, null);
		});
	}

	/**
	 * Runs only if a carrier entity is found at the stored base location; in that case the vanilla
	 * break is cancelled and the whole furniture is removed with no remover. Otherwise the barrier
	 * breaks normally.
	 */
	private void onFurnitureBreakBarrier(BlockBreakEvent event) {
		var block = event.getBlock();
		var blockData = CustomBlockData.of(block, plugin);
		getFurnitureData(blockData).ifPresent(furniture -> {
			var baseLocationData = blockData.get(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING);
			var baseLocation = Locus.deserialize(baseLocationData);
			getFurnitureFrame(baseLocation.toLocation(block.getWorld())).ifPresent(itemFrame -> {
				event.setCancelled(true);
				furniture.remove(new Furniture(furniture, itemFrame), null);
			});
		});
	}

	private void onFurnitureHitBarrier(PlayerInteractEvent event) {
		var block = event.getClickedBlock();
		getFurniture(block).ifPresent(furniture -> onFurnitureHit(furniture, event.getPlayer(), event));
	}

	/**
	 * The damager is cast to Player.
	 */
	private void onFurnitureHitHitbox(EntityDamageByEntityEvent event) {
		if (event.getEntity() instanceof Interaction interaction) {
			getFurniture(interaction).ifPresent(furniture -> onFurnitureHit(furniture, (Player) event.getDamager(), event));
		}
	}

	/**
	 * Fires a synthetic block break at the carrier's block. If that block is neither air nor
	 * barrier and the break is allowed, only that block is cleared: its drops fall at the block
	 * centre, and it becomes a barrier when the barrier offsets include the root (0,0,0), or air
	 * otherwise. Furniture health is untouched in that case. Otherwise painting and the shared
	 * health rule apply, with the player as trigger.
	 */
	private void onFurnitureHit(Furniture furniture, Player player, Cancellable event) {
		var furnitureFrame = furniture.getFrame();
		var furnitureContext = furniture.getFurnitureData();
		var block = furnitureFrame.getLocation().getBlock();
		var furnitureBlockIsValid = block.getType().isAir() || block.getType() == Material.BARRIER;

		var breakEvent = (BlockBreakEvent) Events.callAndReturn(new BlockBreakEvent(block, player));
		if (! furnitureBlockIsValid && ! breakEvent.isCancelled()) {
			// The root offset tells whether the carrier's own block should hold a barrier.
			boolean hasBarrierAtRoot = furniture.getState().getBarrierOffsets().stream().anyMatch(blockLocus -> blockLocus.getX() == 0 && blockLocus.getY() == 0 && blockLocus.getZ() == 0);

			if (breakEvent.isDropItems()) {
				breakEvent.setDropItems(false);
				var world = block.getWorld();
				var centerLocation = block.getLocation().toCenterLocation();

				for (var drop : breakEvent.getBlock().getDrops()) world.dropItemNaturally(centerLocation, drop);
			}

			var replacedMaterial = hasBarrierAtRoot ? Material.BARRIER : Material.AIR;
			block.setType(replacedMaterial);
			return;
		} else {
			// A vetoed break stops painting and damage alike.
			if (breakEvent.isCancelled()) return;
		}

		var held = player.getInventory().getItemInMainHand();
		if (furnitureContext.isColorable() && held != null && held.hasItemMeta()) {
			var heldMeta = held.getItemMeta();
			if (heldMeta.getPersistentDataContainer().has(ItemDataKeys.IS_PAINT_BRUSH, PersistentDataType.BOOLEAN)) {
				Chroma chroma = null;
				if (heldMeta instanceof LeatherArmorMeta) {
					chroma = Chroma.of(((LeatherArmorMeta) heldMeta).getColor());
				} else if (heldMeta instanceof PotionMeta) {
					chroma = Chroma.of(((PotionMeta) heldMeta).getColor());
				}

				if (chroma != null) {
					furniture.setColor(chroma);
					itemManager.getDurabilityListener().damageItem(player, held, 1);
					var profile = ((MythicCrucible) plugin).getProfileManager().getPlayerProfile(player);
					profile.runSkills(ItemSkillTriggers.PAINT, furniture.getLocation(), BukkitAdapter.adapt(player));
					return;
				}
			}
		}


		var data = furnitureFrame.getPersistentDataContainer();
		var hp = data.getOrDefault(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, furnitureContext.getHealth());
		var lh = data.getOrDefault(FurnitureDataKeys.FURNITURE_LAST_HIT, PersistentDataType.LONG, 0L);

		boolean cancelled = furnitureContext.runSkills(furniture, SkillTriggers.DAMAGED, furniture.getLocation(), BukkitAdapter.adapt(player), null);
		if (cancelled) return;
		if (hp > 1 && System.currentTimeMillis() - lh >= 1000L) {
			// As in the other handlers, a hit after a pause of a second or more resets health to
			// configured health minus one, rather than to hp minus one.
			data.set(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, furnitureContext.getHealth() - 1);
		} else {
			var newHp = hp - 1;
			if (newHp <= 0) {
				furnitureContext.remove(furniture, player);
				return;
			}

			data.set(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, newHp);
		}

		data.set(FurnitureDataKeys.FURNITURE_LAST_HIT, PersistentDataType.LONG, System.currentTimeMillis());
	}

	/**
	 * Non-furniture blocks give empty, so ordinary right-clicks pass through untouched.
	 */
	private void onFurnitureInteractBlock(PlayerInteractEvent event) {
		var block = event.getClickedBlock();
		getFurniture(block).ifPresent(furniture -> doFurnitureInteract(furniture, event.getPlayer(), event));
	}

	/**
	 * Sitting is refused for one second after the player places furniture. BLOCK_SIT skills run
	 * against the furniture at the stored base location and can cancel sitting.
	 */
	private void onFurnitureInteractSeat(PlayerInteractEntityEvent event) {
		var seat = (ArmorStand) event.getRightClicked();
		var data = seat.getPersistentDataContainer();
		if (noSit.getIfPresent(event.getPlayer().getUniqueId()) != null) return;
		if (data.has(FurnitureDataKeys.FURNITURE_SEAT, PersistentDataType.BYTE)) {
			boolean cancelled = getFurnitureData(seat).flatMap(furniture -> {
				var baseLocationData = data.get(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING);
				var baseLocation = Locus.deserialize(baseLocationData);
				return getFurnitureFrame(baseLocation.toLocation(seat.getWorld())).map(itemFrame -> {
					return furniture.runSkills(new Furniture(furniture, itemFrame), ItemSkillTriggers.BLOCK_SIT, BukkitAdapter.adapt(seat.getLocation()), BukkitAdapter.adapt(event.getPlayer()), null);
				});
			}).orElse(false);
			if (cancelled) return;
			seat.setPassenger(event.getPlayer());
		}
	}

	/**
	 * The noSit check also blocks any hitbox interaction, not only sitting, for one second after
	 * placement.
	 */
	private void onFurnitureInteractHitbox(PlayerInteractEntityEvent event) {
		var hitbox = (Interaction) event.getRightClicked();
		var data = hitbox.getPersistentDataContainer();
		if (data.has(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING)) {
			if (noSit.getIfPresent(event.getPlayer().getUniqueId()) != null) return;
			getFurniture(hitbox).ifPresent(furniture -> doFurnitureInteract(furniture, event.getPlayer(), event));
		}
	}

	/**
	 * Sneaking rotates and skips INTERACT skills. A cancelling INTERACT skill cancels the
	 * triggering event and stops seating. With several seats, the nearest free one is chosen by
	 * squared distance: for free seats at 9 and 4, the seat at 4 wins, and occupied seats are
	 * skipped.
	 */
	private void doFurnitureInteract(Furniture furniture, Player player, Cancellable event) {
		var furnitureFrame = furniture.getFrame();
		var furnitureContext = furniture.getFurnitureData();
		if (player.isSneaking()) {
			furnitureContext.rotate(player, furniture);
			return;
		}
		boolean cancelled = furnitureContext.runSkills(furniture, SkillTriggers.INTERACT, furniture.getLocation(), BukkitAdapter.adapt(player), null);
		if (cancelled) {
			event.setCancelled(true);
			return;
		}
		if (furnitureContext.hasSeats()) {
			Entity closestSeat = null;
			var seats = furnitureContext.getSeats(furnitureFrame);
			// Furniture configured with seats but with none found at the frame does nothing.
			if (seats.size() == 0) return;
			// A single seat is used only when it is empty; otherwise the player is not seated.
			if (seats.size() == 1) {
				var seat = seats.stream().findFirst().get();
				if (seat.getPassengers().isEmpty()) closestSeat = seat;
			} else {
				var pLocation = player.getLocation();
				var dist = Double.MAX_VALUE;

				for (var seat : seats) { // Find the closest seat that is not occupied
					var d = seat.getLocation().distanceSquared(pLocation);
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

	/**
	 * Ray-traces up to 8 blocks. A hit block that is not a barrier ends the search. When furniture
	 * is found, the event is always cancelled. The drop item is selected if it is already in the
	 * hotbar, and is put in the main hand only in creative mode.
	 */
	private void onMiddleClick(PlayerPickItemEvent event) {
		Player player = event.getPlayer();
		var rayTraceResult = player.rayTraceBlocks(8D);
		if (rayTraceResult == null) return;
		Optional<Furniture> maybeFurniture = Optional.empty();
		if (rayTraceResult.getHitEntity() != null) {
			var raytracedEntity = rayTraceResult.getHitEntity();
			if (isFrame(raytracedEntity.getType())) {
				maybeFurniture = getFurniture(BukkitAdapter.adapt(raytracedEntity));
			}
		}
		
		if (maybeFurniture.isEmpty() && rayTraceResult.getHitBlock() != null) {
			var raytracedBlock = rayTraceResult.getHitBlock();
			if (raytracedBlock.getType() != Material.BARRIER) return;
			maybeFurniture = getFurniture(raytracedBlock);
		}

		maybeFurniture.ifPresent(furniture -> {
			var block = furniture.getFurnitureData();
			var inventory = player.getInventory();
			var blockItem = block.getDropItem(furniture);
			boolean found = false;
			int slot = -1;
			// Checks hotbar slots 0 to 8; the first slot holding a similar item wins, and stack
			// size does not matter for isSimilar.
			for (int s = 0; s < 9; s++) {
				var invItem = inventory.getItem(s);
				if (invItem != null && invItem != null && invItem.isSimilar(blockItem)) {
					found = true;
					slot = s;
					break;
				}
			}
			event.setCancelled(true);
			if (found) {
				player.getInventory().setHeldItemSlot(slot);
			} else if (player.getGameMode() == GameMode.CREATIVE) {
				player.getInventory().setItemInMainHand(blockItem);
			}
		});
	}

	/**
	 * Older-server creative path. If the drop item is already in the clicked inventory's first
	 * nine slots, the event is cancelled and that slot is selected; otherwise the barrier on the
	 * cursor is replaced with the drop item.
	 */
	@Deprecated
	private void onMiddleClick(InventoryCreativeEvent event) {
		Player player = (Player) event.getInventory().getHolder();
		var rayTraceResult = player.rayTraceBlocks(8D);
		if (rayTraceResult == null || rayTraceResult.getHitBlock() == null)
			return;
		var raytracedBlock = rayTraceResult.getHitBlock();
		var maybeFurniture = getFurniture(raytracedBlock);
		maybeFurniture.ifPresent(furniture -> {
			var block = furniture.getFurnitureData();
			var inventory = event.getClickedInventory();
			var blockItem = block.getDropItem(furniture);
			boolean found = false;
			int slot = -1;
			for (int s = 0; s < 9; s++) {
				var invItem = inventory.getItem(s);
				if (invItem != null && invItem != null && invItem.isSimilar(blockItem)) {
					found = true;
					slot = s;
					break;
				}
			}
			if (found) {
				event.setCancelled(true);
				player.getInventory().setHeldItemSlot(slot);
			} else {
				event.setCursor(blockItem);
			}
		});
	}
	
	/**
	 * Entities other than frames and armor stands count as visible, so the listeners that require
	 * invisibility never handle them.
	 */
	private boolean isEntityVisible(Entity entity) {
		if (entity instanceof ItemFrame frame) {
			return frame.isVisible();
		} else if (entity instanceof ArmorStand stand) {
			return stand.isVisible();
		}
		
		return true;
	}
	
	/**
	 * True only for the armor stand, item frame and glow item frame materials.
	 */
	public boolean isFrame(Material material) {
		return FURNITURE_MATERIALS.contains(material);
	}
	
	public boolean isFrame(EntityType type) {
		return FURNITURE_ENTITIES.contains(type);
	}

	public boolean isFurniture(AbstractEntity abstractEntity) {
		var entity = abstractEntity.getBukkitEntity();
		return isFurniture(entity);
	}

	/**
	 * Accepts any carrier-type entity that is tracked or has a type tag, without checking that the
	 * tag resolves to a known item.
	 */
	public boolean isFurniture(Entity entity) {
		if (! FURNITURE_ENTITIES.contains(entity.getType())) return false;
		var tracked = trackedFurniture.get(entity.getUniqueId());
		if (tracked != null) return true;

		var persistentDataContainer = entity.getPersistentDataContainer();
		return persistentDataContainer.has(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING);
	}
	
	static {
		// All three sets are concurrent. ITEM_DISPLAY is a carrier entity type but has no matching
		// material.
		FURNITURE_ENTITIES = Sets.newConcurrentHashSet();
		FURNITURE_ENTITIES.add(EntityType.ARMOR_STAND);
		FURNITURE_MATERIALS = Sets.newConcurrentHashSet();
		FURNITURE_MATERIALS.add(Material.ARMOR_STAND);
		FURNITURE_ENTITIES.add(EntityType.ITEM_FRAME);
		FURNITURE_MATERIALS.add(Material.ITEM_FRAME);
		FURNITURE_ENTITIES.add(EntityType.GLOW_ITEM_FRAME);
		FURNITURE_MATERIALS.add(Material.GLOW_ITEM_FRAME);
		FURNITURE_ENTITIES.add(EntityType.ITEM_DISPLAY);
		PLACING_FURNITURE = Sets.newConcurrentHashSet();
	}
	
}
