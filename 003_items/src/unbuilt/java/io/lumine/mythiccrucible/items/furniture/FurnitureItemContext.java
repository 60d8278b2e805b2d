/*
 * Defines one furniture type from a Mythic item config and places, rotates, lights and removes
 * instances of it in the world. The constructor reads the material, model, placement, drops, seat,
 * barrier and light offsets, and skill lines. A placed piece is an invisible item frame on a base
 * block, plus barrier blocks, light blocks and seat armor stands. Each offset is added to the base
 * block and turned around it by the yaw that the frame stores under FURNITURE_ORIENTATION. remove,
 * rotate and toggleLights read that stored yaw back, so they reach the same blocks that placement
 * filled. Break and rotate skills run first, and a cancelled skill vetoes the action.
 */
package io.lumine.mythiccrucible.items.furniture;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillTrigger;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.items.ItemFactory;
import io.lumine.mythic.bukkit.utils.items.ItemUtils;
import io.lumine.mythic.bukkit.utils.numbers.Numbers;
import io.lumine.mythic.bukkit.utils.particles.Particle;
import io.lumine.mythic.bukkit.utils.serialize.BlockLocus;
import io.lumine.mythic.bukkit.utils.serialize.Direction;
import io.lumine.mythic.bukkit.utils.serialize.Locus;
import io.lumine.mythic.bukkit.utils.serialize.Orient;
import io.lumine.mythic.bukkit.utils.version.MinecraftVersions;
import io.lumine.mythic.bukkit.utils.version.ServerVersion;
import io.lumine.mythic.core.config.MythicLineConfigImpl;
import io.lumine.mythic.core.drops.DropMetadataImpl;
import io.lumine.mythic.core.drops.DropTable;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.skills.SkillMechanic;
import io.lumine.mythic.core.skills.SkillTriggers;
import io.lumine.mythic.core.skills.TriggeredSkill;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.items.SkillHolder;
import io.lumine.mythiccrucible.skills.ItemSkillTriggers;
import io.lumine.mythiccrucible.utils.CustomBlockData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

import org.apache.commons.lang.StringUtils;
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
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Holds the parsed settings of one furniture item, shared by every placed instance of it.
 * Per-instance state lives only in the frame's persistent data and in block data, never in this
 * object.
 */
public class FurnitureItemContext implements SkillHolder {
	private final ItemManager manager;
	private final CrucibleItem item;
	
	/**
	 * Material of the item shown in the frame. If the configured name is not a valid Material, the
	 * item's own material is used.
	 */
	private Material furnitureMaterial;
	private int furnitureModel;
	/**
	 * Chooses which neighbouring block must be solid in place and how the frame faces. The default
	 * is FLOOR, which is also used when the configured value is unknown.
	 */
	private FurniturePlacement placement = FurniturePlacement.FLOOR;
	@Getter
	private int health = 3;
	private int rotation = 0;
	private boolean lockRotation;
	@Getter
	private boolean rotatable;
	@Getter
	private boolean diagonalable = false;
	private double height = 0;
	private double x = 0;
	private double y = 0;
	
	/**
	 * Seat positions with a facing direction, relative to the base block. Each one becomes an
	 * armor stand at placement.
	 */
	private Collection<Orient> seatOffsets = Sets.newConcurrentHashSet();
	/**
	 * Block offsets from the base block that are filled with barrier blocks. A non-empty set also
	 * makes the frame fixed.
	 */
	private Collection<BlockLocus> barrierOffsets = Sets.newConcurrentHashSet();
	/**
	 * Maps each light block offset to its light level, parsed from lines such as "offset level".
	 */
	private Map<BlockLocus, Integer> lightOffsets = Maps.newConcurrentMap();
	/**
	 * True when any barriers, lights or seats are configured. It lets placeItemFrame skip the
	 * extras work for plain furniture.
	 */
	private boolean hasExtras = false;
	@Getter
	private DropTable dropTable;

	// Skill Stuff
	private Map<SkillTrigger, Queue<SkillMechanic>> mechanics = Maps.newConcurrentMap();
	private Queue<SkillMechanic> timerMechanics = null;
	
	/**
	 * Item handed to the synthetic BlockPlaceEvent in isBlockEmpty, so other plugins judge the
	 * placement as if a barrier were being placed.
	 */
	private final ItemStack barrierCheckItem = new ItemStack(Material.BARRIER);

	public FurnitureItemContext(ItemManager manager, CrucibleItem item) {
		this.manager = manager;
		this.item = item;

		String internalName = item.getMythicItem().getInternalName();
		MythicConfig config = item.getMythicItem().getConfig();

		// Load material
		String strFurnitureMaterial = config.getString("Furniture.Material", item.getMythicItem().getMaterial().toString());
		try {
			this.furnitureMaterial = Material.valueOf(strFurnitureMaterial.toUpperCase());
		} catch (Exception | Error ex) {
			this.furnitureMaterial = item.getMythicItem().getMaterial();
		}
		// Load placement
		String strPlacement = config.getString("Furniture.Placement", "FLOOR");
		try {
			this.placement = FurniturePlacement.valueOf(strPlacement.toUpperCase());
		} catch (Exception | Error ex) {
			this.placement = FurniturePlacement.FLOOR;
		}
		// Load health
		this.health = config.getInt("Furniture.Health", 3);
		this.furnitureModel = config.getInt("Furniture.Model", item.getMythicItem().getCustomModelData());
		this.rotatable = config.getBoolean("Furniture.CanRotate", true);

		// Load hitbox
		this.x = config.getDouble("Furniture.Hitbox.X");
		this.y = config.getDouble("Furniture.Hitbox.Y");
		this.height = config.getDouble("Furniture.Hitbox.Height");
		
		// Load drops
		List<String> drops;
		if (config.isSet("Furniture.Drops")) {
			drops = config.getStringList("Furniture.Drops");
		} else {
			// With no Drops list, breaking the furniture drops one of the item itself. The line
			// "name 1 1" reads as the item with amount 1 to 1.
			drops = Lists.newArrayList(internalName + " 1 1");
		}
		dropTable = new DropTable(config.getFile().getAbsolutePath(), "Furniture:" + internalName, drops, true);
		
		// Load seats
		List<String> seats = config.getStringList("Furniture.Seats");
		for (String seat : seats) {
			// Seat lines that leave out the direction fall back to Orient.of(0, 0, 0, 180, 0).
			seatOffsets.add(Orient.deserialize(seat, Orient.of(0, 0, 0, 180, 0)));
		}
		
		// Load barriers
		List<String> barriers = config.getStringList("Furniture.Barriers");
		for (String barrier : barriers) {
			barrierOffsets.add(BlockLocus.deserialize(barrier));
		}
		
		// Load lights
		List<String> lights = config.getStringList("Furniture.Lights");
		for (String light : lights) {
			try {
				// Each light line needs at least two space-separated parts. A line whose offset or
				// level can't be parsed is skipped silently by the empty catch.
				String[] split = light.split(" ");
				BlockLocus offset = BlockLocus.deserialize(split[0]);
				int lightLevel = Integer.parseInt(split[1]);
				lightOffsets.put(offset, lightLevel);
			} catch (Exception | Error ex) {}
		}
		
		// Detect extras
		if (!this.barrierOffsets.isEmpty() || !this.lightOffsets.isEmpty() || !this.seatOffsets.isEmpty()) {
			this.hasExtras = true;
		}
		
		// Load skills
		MythicBukkit.inst().getSkillManager();
		List<String> skills = config.getStringList("FurnitureSkills");
		for (String s : skills) {
			MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "Loading mechanic line: {0}", s);
			// Lines are unparsed before lookup, so the ~onTimer search below sees the full
			// mechanic text.
			s = MythicLineConfigImpl.unparseBlock(s);
			SkillMechanic ms = MythicBukkit.inst().getSkillManager().getMechanic(s);
			int interval = 1;

			if (ms != null) {
				MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "Base skill found.");
				// Timer lines go to a separate queue with their own interval. All other lines are
				// filed under the mechanic's trigger.
				if (s.contains("~onTimer")) {
					MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "SkillTrigger is Timer. Assigning skill to Timer...");
					Pattern timerPattern = Pattern.compile("~onTimer:([0-9]+)");
					Matcher timerMatcher = timerPattern.matcher(s);
					// When the line has "~onTimer" but no digits after the colon, find() fails and
					// group(1) throws. The catch then logs an error and skips that line. For
					// "~onTimer:20" the interval is 20.
					timerMatcher.find();
					try {
						interval = Integer.parseInt(timerMatcher.group(1));
					} catch (Exception e) {
						MythicLogger.error("Error parsing Timer skill, invalid interval specified (must be an integer). AbstractSkill=" + s);
						continue;
					}
					MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "AbstractSkill set on timer with interval " + interval);
					ms.setTimerInterval(interval);
					if (timerMechanics == null)
						timerMechanics = new LinkedList<>();
	
					timerMechanics.add(ms);
				} else {
					MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "SkillTrigger is NOT Timer. Assigning skill to regular skill tree...");
					this.saveSkill(ms.getTrigger(), ms);
				}
			} else {
				MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "Base skill was not found.");
			}
		}
	}

	/**
	 * Creates the queue for a trigger on its first use, then appends. Mechanics keep config order
	 * within each trigger.
	 */
	private void saveSkill(SkillTrigger trigger, SkillMechanic skill) {
		if (!mechanics.containsKey(trigger))
			mechanics.put(trigger, new LinkedList<>());
		
		mechanics.get(trigger).add(skill);
	}

	/**
	 * Uses BlockFace.UP as the clicked face. That only matters for placements other than FLOOR and
	 * CEILING, and for those UP is rejected.
	 */
	public boolean place(Player player, Block block) {
		return place(player, block, BlockFace.UP);
	}
	
	/**
	 * Places the furniture at the given block when the support block is solid and every target
	 * block is free. Returns false otherwise. BLOCK_PLACE skills run only after the frame exists.
	 */
	public boolean place(Player player, Block block, BlockFace face) {
		// Get placement behavior
		if (placement == FurniturePlacement.FLOOR) {
			face = BlockFace.DOWN;
		} else if (placement == FurniturePlacement.CEILING) {
			face = BlockFace.UP;
		} else {
			if (face == BlockFace.DOWN || face == BlockFace.UP) return false;
			face = face.getOppositeFace();
		}
		
		// Check if it fits
		if (!block.getRelative(face).getType().isSolid()) return false;
		// Checks with the player's current yaw, the same yaw used for the frame below. This makes
		// the checked barrier and light blocks the same ones that get filled.
		if (!fits(player, block, player.getLocation().getYaw())) {
			player.playSound(block.getLocation(), "entity.villager.no", 1f, 1f);
			return false;
		}
		
		// Place
		float yaw = player.getLocation().getYaw();
		ItemFrame frame = placeItemFrame(block, face, yaw);
		Furniture furniture = new Furniture(this, frame);
		runSkills(furniture, SkillTriggers.BLOCK_PLACE, furniture.getLocation(), BukkitAdapter.adapt(player), null);

		return true;
	}
	
	public boolean remove(Furniture furniture, Entity breaker) {
		return remove(furniture, breaker, true, true);
	}
	
	/**
	 * Tears down one placed instance: barriers, lights, seats, inventory, base block data, then
	 * the frame. With doActions true, a cancelled BLOCK_BREAK skill stops everything and returns
	 * false, and drops are only generated after the skills pass. rotate calls this with both flags
	 * false, so no skills or drops happen and inventory contents stay.
	 */
	public boolean remove(Furniture furniture, Entity breaker, boolean doActions, boolean dropInventory) {
		final ItemFrame entity = (ItemFrame) furniture.getEntity().getBukkitEntity();
		final World world = entity.getWorld();

		// Do actions?
		if (doActions) {
			AbstractEntity abreaker = breaker == null ? null : BukkitAdapter.adapt(breaker);
			
			// Trigger mechanics
			boolean b = runSkills(furniture, SkillTriggers.BLOCK_BREAK, furniture.getLocation(), abreaker, null);
			if (b) return false;
			
			// Generate drops
			DropMetadataImpl meta = new DropMetadataImpl(furniture, abreaker);
			// Drops are spawned half a block into each axis from the frame's location.
			dropTable.generate(meta).drop(BukkitAdapter.adapt(entity.getLocation()).add(.5, .5, .5));
		}

		// Break barriers
		if (!barrierOffsets.isEmpty() || !lightOffsets.isEmpty()) {
			BlockLocus baseLocus = BlockLocus.of(entity.getLocation().getBlock());
			// Reads the yaw stored at placement, so the transformed offsets land on the blocks
			// that placeItemFrame filled. With yaw 90, an offset is turned a quarter turn around
			// the base block.
			float yaw = entity.getPersistentDataContainer().get(FurnitureDataKeys.FURNITURE_ORIENTATION, PersistentDataType.FLOAT);
			for (BlockLocus locus : barrierOffsets) {
				Location barrierLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ())
						.transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0, 0)
						.toLocation(world);
				CustomBlockData data = new CustomBlockData(barrierLocation.getBlock(), manager.getPlugin());
				data.clear();
				barrierLocation.getBlock().setType(Material.AIR);
			}
			// Light blocks exist only on 1.17 and later, so on older servers only the barriers are
			// cleared.
			if (ServerVersion.isAfterOrEq(MinecraftVersions.v1_17)) {
				for (Map.Entry<BlockLocus, Integer> entry : lightOffsets.entrySet()) {
					BlockLocus locus = entry.getKey();
					
					Location lightLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ())
							.transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0, 0)
							.toLocation(world);
	
					CustomBlockData data = new CustomBlockData(lightLocation.getBlock(), manager.getPlugin());
					data.clear();
					lightLocation.getBlock().setType(Material.AIR);
				}
			}
			
		}

		// Find and destroy armor stands
		for (Entity seat : getSeats(entity)) {
			seat.remove();
		}

		// Drop inventory
		if (furniture.hasInventory()) {
			// The furniture is unregistered from the open-inventory tracking before its contents
			// are dropped. Contents stay when dropInventory is false.
			Inventory inv = furniture.getInventory("dropping", 54);
			manager.getFurnitureManager().unregisterOpenFurnitureInventory(furniture, inv);
			if (dropInventory) {
				for (ItemStack item : inv.getContents()) {
					if (ItemUtils.isValid(item)) {
						entity.getLocation().getWorld().dropItem(entity.getLocation(), item);
					}
				}
				inv.clear();
			}
		}
		
		// Do removal
		CustomBlockData data = new CustomBlockData(entity.getLocation().getBlock(), manager.getPlugin());
		data.clear();
		entity.remove();
		
		return true;
	}
	
	/**
	 * Turns floor and ceiling furniture by 90 degrees. Wall and other mountings return false. It
	 * removes the instance and places it again at the new yaw. If the new yaw doesn't fit, it
	 * places it again at the old yaw and returns false.
	 */
	public boolean rotate(Player player, Furniture furniture) {
		ItemFrame itemFrame = furniture.getItemFrame();
		if (itemFrame.getAttachedFace() != BlockFace.DOWN && itemFrame.getAttachedFace() != BlockFace.UP) return false;
		Block block = itemFrame.getLocation().getBlock();
		PersistentDataContainer data = itemFrame.getPersistentDataContainer();

		boolean b = runSkills(furniture, ItemSkillTriggers.BLOCK_ROTATE, BukkitAdapter.adapt(itemFrame.getLocation()), BukkitAdapter.adapt(player), null);
		if (b) return false;
		
		Float currentYaw = data.get(FurnitureDataKeys.FURNITURE_ORIENTATION, PersistentDataType.FLOAT);
		// The next yaw wraps into the range -180 to under 180. For example, 90 gives 180, which
		// becomes -180, and 0 gives 90.
		float yaw = currentYaw + 90f;
		if (yaw >= 180) yaw -= 360;

		// The inventory string lives in the frame's persistent data. It must be copied out before
		// remove deletes that frame, and written onto the new frame afterwards.
		String inventoryData = null;
		if (data.has(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING)) {
			inventoryData = data.get(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING);
		}

		// Removal comes before fits, so the furniture's own barriers and base frame don't count as
		// blocking the turned layout.
		this.remove(furniture, player, false, false);
		
		if (this.fits(player, block, yaw)) {
			// itemFrame still refers to the removed frame here. Its attached face is read to give
			// the new frame the same mounting.
			itemFrame = this.placeItemFrame(block, itemFrame.getAttachedFace(), yaw);
			
			// Move inventory
			if (inventoryData != null) {
				itemFrame.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING, inventoryData);
			}		

			return true;
		} else {
			itemFrame = this.placeItemFrame(block, itemFrame.getAttachedFace(), currentYaw);
			// Move inventory
			if (inventoryData != null) {
				itemFrame.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING, inventoryData);
			}	
			player.playSound(block.getLocation(), "entity.villager.no", 1f, 1f);
			Particle.VILLAGER_ANGRY.create().at(itemFrame.getLocation()).send(player);
			return false;
		}
	}
	
	/**
	 * Checks the base block, then every barrier offset at the given yaw. On 1.17 and later it also
	 * checks every light offset. The first blocked block ends the check with false and an
	 * angry-villager particle shown to the player.
	 */
	private boolean fits(Player player, Block block, float yaw) {
		if (!isBlockEmpty(player, block)) return false;
		
		if (!barrierOffsets.isEmpty() || !lightOffsets.isEmpty()) {
			BlockLocus baseLocus = BlockLocus.of(block);
			
			for (BlockLocus locus : barrierOffsets) {
				Location barrierLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ())
						.transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0, 0)
						.toLocation(block.getWorld());
				if (!isBlockEmpty(player, barrierLocation.getBlock())) {
					return false;
				}
			}
			
			if (ServerVersion.isAfterOrEq(MinecraftVersions.v1_17)) {
				for (Map.Entry<BlockLocus, Integer> entry : lightOffsets.entrySet()) {
					BlockLocus locus = entry.getKey();
					
					Location lightLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ())
							.transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0, 0)
							.toLocation(block.getWorld());
	
					// Light positions must be plain AIR. They don't go through the full
					// isBlockEmpty check with its event and furniture lookup.
					if (lightLocation.getBlock().getType() != Material.AIR) {
						Particle.VILLAGER_ANGRY.create().at(locus.toLocationCenter(block.getWorld())).send(player);
						return false;
					}
				}
			}
		}
		
		return true;
	}

	/**
	 * A block counts as free only if it is empty, no listener cancels the synthetic
	 * BlockPlaceEvent, and no live furniture frame claims it. Each failure shows a particle at the
	 * block centre.
	 */
	private boolean isBlockEmpty(Player player, Block block) {
		if (!block.isEmpty()) {
			Particle.VILLAGER_ANGRY.create().at(block.getLocation().add(.5, .5, .5)).send(player);
			return false;
		}
		
		// Let other plugins veto placing here
		BlockPlaceEvent checkEvent = Events.callAndReturn(new BlockPlaceEvent(block, block.getState(), block, barrierCheckItem, player, true));
		if (checkEvent.isCancelled()) {
			Particle.VILLAGER_ANGRY.create().at(block.getLocation().add(.5, .5, .5)).send(player);
			return false;
		}
		
		// Check if furniture is in the way
		Optional<FurnitureItemContext> maybeFurniture = manager.getFurnitureManager().getFurnitureFromBlock(block);
		if (maybeFurniture.isPresent()) {
			// Only blocked if a furniture frame actually exists here
			Optional<ItemFrame> maybeFrame = manager.getFurnitureManager().getFurnitureFrame(block.getLocation());
			// When the block data names furniture but no frame is found there, the leftover data
			// does not block placement.
			if (maybeFrame.isEmpty()) {
				return true;
			}
			Particle.VILLAGER_ANGRY.create().at(block.getLocation().add(.5, .5, .5)).send(player);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Spawns the frame and writes ID, base and type to the base block and to every extra block.
	 * Seats carry the same tags, and their UUIDs are saved on the frame. Each part can then be
	 * traced back to the frame by its UUID.
	 */
	private ItemFrame placeItemFrame(Block block, BlockFace face, float yaw) {
		// The consumer configures the frame before it is added to the world, so it never appears
		// visible or without its tags.
		ItemFrame frame = block.getWorld().spawn(block.getLocation(), ItemFrame.class, entity -> {
			// WALL frames always face UP. Other placements face away from the support block, so a
			// floor frame (face DOWN) faces UP.
			BlockFace dir = placement == FurniturePlacement.WALL ? BlockFace.UP : face.getOppositeFace();
			entity.setFacingDirection(dir, true);
			entity.setVisible(false);
			entity.setSilent(true);
			entity.setPersistent(true);
			entity.setItemDropChance(0f);
			// Furniture with barriers gets a fixed frame.
			if (!barrierOffsets.isEmpty()) {
				entity.setFixed(true);
			}
			Rotation rotation = getFurnitureItemRotation(yaw, diagonalable);
			entity.setRotation(rotation);
			entity.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING, item.getMythicItem().getInternalName());
			// The yaw is stored exactly as passed in. remove, rotate and toggleLights rebuild
			// every offset position from this value.
			entity.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_ORIENTATION, PersistentDataType.FLOAT, yaw);
			entity.setItem(getFurnitureItem(), false);
		});
		
		CustomBlockData frameData = new CustomBlockData(block, manager.getPlugin());
		frameData.set(FurnitureDataKeys.FURNITURE_ID, PersistentDataType.STRING, frame.getUniqueId().toString());
		frameData.set(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING, BlockLocus.of(block).serializeShortForm());
		frameData.set(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING, item.getMythicItem().getInternalName());

		if (hasExtras) {
			BlockLocus baseLocus = BlockLocus.of(block);
			
			// Create barrier blocks
			for (BlockLocus locus : barrierOffsets) {
				Location barrierLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ())
						.transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0, 0)
						.toLocation(block.getWorld());
				
				Block barrierBlock = barrierLocation.getBlock();
				barrierBlock.setType(Material.BARRIER);
				CustomBlockData data = new CustomBlockData(barrierBlock, manager.getPlugin());
				data.set(FurnitureDataKeys.FURNITURE_ID, PersistentDataType.STRING, frame.getUniqueId().toString());
				data.set(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING, baseLocus.serializeShortForm());
				data.set(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING, item.getMythicItem().getInternalName());
			}
			
			// Create lights
			if (ServerVersion.isAfterOrEq(MinecraftVersions.v1_17)) {
				for (Map.Entry<BlockLocus, Integer> entry : lightOffsets.entrySet()) {
					BlockLocus locus = entry.getKey();
					Integer lightLevel = entry.getValue();
					
					Location lightLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ())
							.transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0, 0)
							.toLocation(block.getWorld());
	
					Block lightBlock = lightLocation.getBlock();
					lightBlock.setType(Material.LIGHT);
					Levelled lightData = (Levelled) lightBlock.getBlockData();
					lightData.setLevel(lightLevel);
					lightBlock.setBlockData(lightData, false);
					
					CustomBlockData data = new CustomBlockData(lightBlock, manager.getPlugin());
					data.set(FurnitureDataKeys.FURNITURE_ID, PersistentDataType.STRING, frame.getUniqueId().toString());
					data.set(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING, baseLocus.serializeShortForm());
					data.set(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING, item.getMythicItem().getInternalName());
				}
			}
			
			// Create seats
			if (hasSeats()) {
				ArrayList<Object> seatIds = Lists.newArrayList();
				for (Orient orient : seatOffsets) {
					Locus locus = orient.getLocus();
					Direction direction = orient.getDirection();
					// A seat's yaw is its own direction plus the furniture yaw, wrapped once when
					// above 180. For example, a direction of 180 with yaw 90 gives 270, which
					// becomes -90.
					float rotation = direction.getYaw() + yaw;
					if (rotation > 180) rotation -= 360;
					final float rot = rotation;
					
					Location seatLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ())
							.transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0.0, 0.0)
							.toLocationCenter(block.getWorld())
							.add(0, -1.5, 0);
					seatLocation.setYaw(rot);

					ArmorStand seat = seatLocation.getWorld().spawn(seatLocation, ArmorStand.class, 
							 armorStand -> {
								 armorStand.setRotation(rot, 0f);
								 armorStand.setSmall(true);
								 armorStand.setVisible(false);
								 armorStand.setPersistent(true);
								 armorStand.setInvulnerable(true);
								 armorStand.setPersistent(true);
								 armorStand.setSilent(true);
								 armorStand.setCollidable(false);
								 armorStand.setCustomNameVisible(false);
								 armorStand.setGravity(false);
								 armorStand.setAI(false);
								 armorStand.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_ID, PersistentDataType.STRING, frame.getUniqueId().toString());
								 armorStand.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING, baseLocus.serializeShortForm());
								 armorStand.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING, item.getMythicItem().getInternalName());
								 armorStand.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_SEAT, PersistentDataType.BYTE, (byte) 1);
							 });
					seatIds.add(seat.getUniqueId());
				}
				// The seat UUIDs are joined with ";" into a single string. getSeats splits it back
				// apart.
				String seatList = StringUtils.join(seatIds, ";");
				frame.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_SEATS, PersistentDataType.STRING, seatList);
			}
		}
		return frame;
	}
	
	/**
	 * Sets every light offset to LIGHT at its configured level when state is true, and to AIR when
	 * false. It uses the frame's stored yaw and records the state under FURNITURE_LIGHTS. Returns
	 * false without changes before 1.17.
	 */
	public boolean toggleLights(Furniture furniture, boolean state) {
		if (!ServerVersion.isAfterOrEq(MinecraftVersions.v1_17)) return false;
		
		ItemFrame itemFrame = furniture.getItemFrame();
		Block block = itemFrame.getLocation().getBlock();
		PersistentDataContainer data = itemFrame.getPersistentDataContainer();

		BlockLocus baseLocus = BlockLocus.of(block);
		Float yaw = data.get(FurnitureDataKeys.FURNITURE_ORIENTATION, PersistentDataType.FLOAT);

		for (Map.Entry<BlockLocus, Integer> entry : lightOffsets.entrySet()) {
			BlockLocus locus = entry.getKey();
			Integer lightLevel = entry.getValue();
			
			Location lightLocation = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ())
					.transform2D(yaw, baseLocus.getX(), baseLocus.getZ(), 0, 0)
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
	 * Builds a new item each call from the configured material and model, to show in the frame.
	 */
	private ItemStack getFurnitureItem() {
		return ItemFactory.of(furnitureMaterial).model(furnitureModel).build();
	}
	
	/**
	 * Turns the yaw into an item frame rotation. HANGING always gets NONE. The diagonal branch is
	 * used only when allowDiagonals is true; placeItemFrame passes diagonalable for it, which is
	 * false unless changed elsewhere.
	 */
	private Rotation getFurnitureItemRotation(float yaw, boolean allowDiagonals) {
		// No options allowed for hanging
		if (placement == FurniturePlacement.HANGING) {
			return Rotation.NONE;
		}
		
		if (allowDiagonals) {
			// Wall or Floor mounted, diagonals allowed
			int index = ((int) Numbers.floor((Location.normalizeYaw(yaw) + 180) * 8 / 360 + 0.5f)) % 8;
			return Rotation.values()[index];
		} else {
			// Wall or Floor mounted, diagonals NOT allowed
			int index = ((int) Numbers.floor((Location.normalizeYaw(yaw) + 180) * 4 / 360 + 0.5f)) % 4;
			Rotation b;
			switch (index) {
				case 0: b = Rotation.NONE; break;
				case 1: b = Rotation.CLOCKWISE; break;
				case 2: b = Rotation.FLIPPED; break;
				case 3: b = Rotation.COUNTER_CLOCKWISE; break;
				default: b = Rotation.NONE;
			}
			return b;
		}
	}
	
	public boolean hasSeats() {
		return !seatOffsets.isEmpty();
	}
	
	/**
	 * Resolves the frame's stored seat UUIDs to entities. Returns an empty list when none are
	 * stored, and leaves out any UUID that Bukkit.getEntity can't find.
	 */
	public Collection<Entity> getSeats(ItemFrame frame) {
		String in = frame.getPersistentDataContainer().getOrDefault(FurnitureDataKeys.FURNITURE_SEATS, PersistentDataType.STRING, null);
		if (in == null) {
			return Lists.newArrayList();
		}
		
		Collection<Entity> seats = com.google.common.collect.Lists.newArrayList();
		for (String spl : in.split(";")) {
			UUID id = UUID.fromString(spl);
			Entity entity = Bukkit.getEntity(id);
			if (entity != null) {
				seats.add(entity);
			}
		}
		return seats;
	}

	/**
	 * Returns false when no mechanic is registered for the trigger. Otherwise it builds a
	 * TriggeredSkill with this trigger's queue and returns its cancelled flag, which place, remove
	 * and rotate treat as a veto. A non-null transformer receives each skill metadata.
	 */
	@Override
	public boolean runSkills(SkillCaster caster, SkillTrigger cause, AbstractLocation origin, AbstractEntity trigger,
			Consumer<SkillMetadata> transformer) {
		if (!mechanics.containsKey(cause))
			return false;
		
		TriggeredSkill ts = new TriggeredSkill(cause, caster, origin, trigger, mechanics.get(cause), true, meta -> {
			if (transformer != null)
				transformer.accept((SkillMetadata) meta);
		});
		
		return ts.getCancelled();
	}

	@Override
	public boolean hasTimerSkills() {
		return false;
	}

	@Override
	public void runTimerSkills(SkillCaster caster, long timer) {
	}
	
	@Override
	public Queue<SkillMechanic> getSkills(SkillTrigger cause) {
		return mechanics.get(cause);
	}
	
	public CrucibleItem getItem() {
		return item;
	}
	
	public Material getFurnitureMaterial() {
		return furnitureMaterial;
	}

	public int getFurnitureModel() {
		return furnitureModel;
	}

	public int getRotation() {
		return rotation;
	}

	public boolean isLockRotation() {
		return lockRotation;
	}
}
