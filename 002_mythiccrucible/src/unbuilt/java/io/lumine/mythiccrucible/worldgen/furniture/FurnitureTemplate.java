/*
 * Reads one furniture world-generation entry from a pack config and, as new chunks load, places
 * furniture items at random spots in them. The constructor parses the properties straight away,
 * but the block matcher and skill conditions are resolved in a queued second pass, so location
 * checks rely on that pass having run. process filters by world and chance, then off the main
 * thread samples Amount positions per chunk and checks each with canGenerate(Location). For each
 * position that passes, placeFurniture picks a weighted type, a rotation, a rotated offset and an
 * optional color, then schedules the placement on the main thread.
 */
package io.lumine.mythiccrucible.worldgen.furniture;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import io.lumine.mythic.api.adapters.AbstractBiome;
import io.lumine.mythic.api.adapters.AbstractBlock;
import io.lumine.mythic.api.adapters.AbstractBlockMatcher;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.utils.Schedulers;
import io.lumine.mythic.bukkit.utils.collections.WeightedCollection;
import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.PropertyHolder;
import io.lumine.mythic.bukkit.utils.config.properties.types.BooleanProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.DoubleProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.IntProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.StringListProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.StringProp;
import io.lumine.mythic.bukkit.utils.logging.Log;
import io.lumine.mythic.bukkit.utils.numbers.Numbers;
import io.lumine.mythic.bukkit.utils.serialize.Chroma;
import io.lumine.mythic.bukkit.utils.serialize.Position;
import io.lumine.mythic.core.config.Scope;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.skills.SkillCondition;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.blocks.WorldGenPostProcessor;
import io.lumine.mythiccrucible.items.furniture.FurnitureItemContext;
import io.lumine.mythiccrucible.worldgen.WorldGenManager;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.Data;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.world.ChunkLoadEvent;

/**
 * Lombok generates the getters used by process, such as getChunkChance and getAmount, plus setters
 * for the non-final fields.
 */
@Data
public class FurnitureTemplate implements WorldGenPostProcessor, PropertyHolder {

	// Basics
	private final WorldGenManager manager;
	private final Pack pack;
	private final File file;
	private final String key;
	
	// type
	private WeightedCollection<PlacedFurniture> furnitureTypes = new WeightedCollection<>();

	/**
	 * The raw OnBlock string, kept so the second pass can turn it into block.
	 */
	private String blockType;
	/**
	 * Stays null until the queued second pass runs, and canGenerate(Location) dereferences it
	 * without a check.
	 */
	private AbstractBlockMatcher block;
	
	// Limits
	private final double chunkChance;
	private final int amount;
	private final int minDepth;
	private final int maxDepth;
	private final int offsetX;
	private final int offsetY;
	private final int offsetZ;

	/**
	 * Acts as a whitelist of world names: canGenerate(World) rejects any world not listed, so an
	 * empty Worlds list lets nothing generate.
	 */
	private final Collection<String> worlds = Sets.newConcurrentHashSet();
	private final Collection<SkillCondition> conditions = Lists.newArrayList();
	private final Collection<Material> replaceable = Sets.newConcurrentHashSet();
	private final Collection<AbstractBlock> bordering = Sets.newConcurrentHashSet();
	private final Collection<AbstractBlock> notBordering = Sets.newConcurrentHashSet();
	private final World.Environment environment = null;
	private final Collection<AbstractBiome> biomeWhitelist = Sets.newConcurrentHashSet();
	private final Collection<AbstractBiome> biomeBlacklist = Sets.newConcurrentHashSet();
	
	// Settings
	private final boolean slimeChunk;
	private final boolean onSurface;
	private final boolean randomRotate;
	private final List<Chroma> randomColors = Lists.newArrayList();
	

	/**
	 * All keys below are read under the node returned by getPropertyNode, that is
	 * "Furniture.<key>".
	 */
	private static final StringListProp FURNITURE = Property.StringList(Scope.CONFIG_ITEMS, "Furniture");
	private static final StringProp MATERIAL = Property.String(Scope.CONFIG_ITEMS, "OnBlock");
	private static final DoubleProp CHANCE = Property.Double(Scope.CONFIG_ITEMS, "Chance");
	private static final IntProp AMOUNT = Property.Int(Scope.CONFIG_ITEMS, "Amount", 1);
	private static final IntProp DEPTH_MIN = Property.Int(Scope.CONFIG_ITEMS, "Depth.Min");
	private static final IntProp DEPTH_MAX = Property.Int(Scope.CONFIG_ITEMS, "Depth.Max");
	private static final IntProp OFFSET_X = Property.Int(Scope.CONFIG_ITEMS, "Offset.X");
	private static final IntProp OFFSET_Y = Property.Int(Scope.CONFIG_ITEMS, "Offset.Y");
	private static final IntProp OFFSET_Z = Property.Int(Scope.CONFIG_ITEMS, "Offset.Z");
	private static final StringListProp CONDITIONS = Property.StringList(Scope.CONFIG_ITEMS, "Conditions");
	private static final StringListProp WORLDS = Property.StringList(Scope.CONFIG_ITEMS, "Worlds");
	private static final StringListProp BIOMES = Property.StringList(Scope.CONFIG_ITEMS, "Biomes");
	private static final BooleanProp SLIME_CHUNKS = Property.Boolean(Scope.CONFIG_ITEMS, "SlimeChunks", false);
	private static final BooleanProp ON_SURFACE = Property.Boolean(Scope.CONFIG_ITEMS, "OnSurface", true);
	private static final BooleanProp RANDOM_ROTATE = Property.Boolean(Scope.CONFIG_ITEMS, "RandomRotate", true);
	private static final StringListProp RANDOM_COLORS = Property.StringList(Scope.CONFIG_ITEMS, "Colors");

	public FurnitureTemplate(WorldGenManager manager, Pack pack, File file, String key) {
		this.manager = manager;
		this.pack = pack;
		this.file = file;
		this.key = key;
		
		// Each line is "<item> [weight]", and the weight defaults to 1: "chair 3" adds chair with
		// weight 3. A line whose weight does not parse is printed and skipped.
		for (String line : FURNITURE.fget(file, this)) {
			try {
				String[] split = line.split(" ");
				String strType = split[0];
				double weight = 1;
				if (split.length > 1) {
					weight = Double.valueOf(split[1]);
				}
				
				PlacedFurniture placed = new PlacedFurniture(strType, weight);
				furnitureTypes.add(placed);
				
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		
		this.blockType = MATERIAL.fget(file, this);

		this.chunkChance = CHANCE.fget(file, this);
		this.amount = AMOUNT.fget(file, this);
		this.minDepth = DEPTH_MIN.fget(file, this);
		this.maxDepth = DEPTH_MAX.fget(file, this);

		this.offsetX = OFFSET_X.fget(file, this);
		this.offsetY = OFFSET_Y.fget(file, this);
		this.offsetZ = OFFSET_Z.fget(file, this);
		
		List<String> conditions = CONDITIONS.fget(file, this);
		WORLDS.fget(file, this).forEach((name) -> {
			worlds.add(name);
		});

		for (String biome : BIOMES.fget(file, this)) {
			// Normalizes the biome name and drops every "!": "!Dark Forest" becomes "dark_forest",
			// then "minecraft:dark_forest", and goes to the blacklist.
			String biomeLookup = biome.toLowerCase().replace(" ", "_").replace("!", "");
			if (!biomeLookup.contains(":")) {
				biomeLookup = "minecraft:" + biomeLookup;
			}
			Optional<AbstractBiome> maybeBiome = MythicBukkit.inst().getVolatileCodeHandler().getWorldHandler().getBiome(biomeLookup);
			// An unknown biome is logged and ignored, so it filters nothing.
			if (maybeBiome.isEmpty()) {
				MythicLogger.error("WorldGen Biome {0} not found", biome);
				continue;
			}

			(biome.startsWith("!") ? this.biomeBlacklist : this.biomeWhitelist).add(maybeBiome.get());
		}
		
		this.slimeChunk = SLIME_CHUNKS.fget(file, this);
		this.onSurface = ON_SURFACE.fget(file, this);
		this.randomRotate = RANDOM_ROTATE.fget(file, this);
		
		// Each color string that Chroma.of cannot parse is printed and left out; the rest are
		// picked from at random in placeFurniture.
		for (String line : RANDOM_COLORS.fget(file, this)) {
			try {
				Chroma color = Chroma.of(line);
				randomColors.add(color);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		
		MythicCrucible plugin = (MythicCrucible) manager.getPlugin();
		// The block matcher and the condition objects are filled in later through the clock's
		// second-pass queue. Until that runs, block is null and conditions is empty.
		plugin.core().getClock().queueSecondPass(() -> {
			MythicCrucible managerPlugin = (MythicCrucible) manager.getPlugin();
			this.block = managerPlugin.core().getBootstrap().getBlockMatcher(this.blockType);
			
			for (String condition : conditions) {
				Collection<SkillCondition> targetConditions = this.conditions;
				MythicCrucible skillPlugin = (MythicCrucible) manager.getPlugin();
				targetConditions.add(skillPlugin.core().getSkillManager().getCondition(condition));
			}
		});
	}
	
	/**
	 * Runs per chunk before any sampling; only the world name list and the environment field are
	 * checked here.
	 */
	public boolean canGenerate(World world) {
        if (environment != null) {
        	if (world.getEnvironment() != environment) {
        		return false;
        	}
        }
		if (!worlds.contains(world.getName())) {
			return false;
		}
        
		return true;
	}
	

	/**
	 * Every check must pass: block match, biome lists, slime chunk and all conditions. An empty
	 * whitelist allows any biome, while the blacklist always applies.
	 */
	public boolean canGenerate(Location pos) {
		AbstractLocation aLocation = BukkitAdapter.adapt(pos);
		
		if (!block.matches(aLocation)) {
			return false;
		}
		
		if (!biomeWhitelist.isEmpty() || !biomeBlacklist.isEmpty()) {
			AbstractBiome biome = MythicBukkit.inst().getVolatileCodeHandler().getWorldHandler().getBiome(aLocation);
			if (!biomeWhitelist.isEmpty() && !biomeWhitelist.contains(biome)) {
				return false;
			}

			if (biomeBlacklist.contains(biome)) {
				return false;
			}
		}

		if (slimeChunk) {
			if (pos.getChunk().isSlimeChunk() == false) {
				return false;
			}
		}
		
		if (!conditions.isEmpty()) {
			for (SkillCondition condition : conditions) {
				if (!condition.evaluateLocation(aLocation)) {
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public String getPropertyNode() {
		return "Furniture." + key;
	}


	@Override
	public void process(ChunkLoadEvent event) {
		// Chunks that are only being reloaded are skipped, so each chunk gets at most one
		// generation attempt.
		if (!event.isNewChunk()) return;
		if (!canGenerate(event.getWorld())) {
			return;
		}
		
		// The roll must not exceed Chance, so a Chance of 0.25 admits a chunk only when the random
		// value is 0.25 or less.
		if (Numbers.randomDouble() > getChunkChance()) {
			return;
		}
		// The position sampling runs asynchronously; the actual block placement is handed back to
		// the main thread in placeFurniture.
		Schedulers.async().run(() -> {
			World world = event.getWorld();
			event.getChunk();
			
			if (onSurface) {
				for (int i = 0; i < getAmount(); i++) {
					// Picks a random column inside the chunk using local block coordinates.
					int cX = Numbers.randomInt(16);
					int cZ = Numbers.randomInt(16);
					
					Location generatePoint = event.getChunk().getBlock(cX, 0, cZ).getLocation();
					// The Y is the highest block in that column, which canGenerate then matches
					// against OnBlock.
					int cY = world.getHighestBlockYAt(generatePoint.getBlockX(), generatePoint.getBlockZ());
					generatePoint.setY(cY);
					
					if (canGenerate(generatePoint)) {
						// Placement goes one block above the matched surface block so the
						// furniture sits on top of it.
						placeFurniture(BukkitAdapter.adapt(generatePoint).add(0, 1, 0));
					}
				}
			} else {
				// Clamps the configured depths into the world's height range, e.g. a Depth.Min of
				// -80 in a world whose minimum is -64 becomes -64.
				int minDepth = Numbers.clamp(getMinDepth(), world.getMinHeight(), world.getMaxHeight());
				int maxDepth = Numbers.clamp(getMaxDepth(), world.getMinHeight(), world.getMaxHeight());

				for (int i = 0; i < getAmount(); i++) {
					// bound counts the heights from minDepth to maxDepth inclusive, e.g. 10 and 20
					// give 11. An inverted range falls back to 1 so the random call still gets a
					// positive bound.
					int bound = maxDepth - minDepth+1;
					if (bound < 1) bound = 1;

					int y = Numbers.randomInt(bound) + minDepth;
					int cX = Numbers.randomInt(16);
					int cZ = Numbers.randomInt(16);
					
					Location generatePoint = event.getChunk().getBlock(cX, y, cZ).getLocation();
					if (canGenerate(generatePoint)) {
						// Unlike surface mode, the furniture is placed at the matched block
						// itself, with no upward shift.
						placeFurniture(BukkitAdapter.adapt(generatePoint));
					}
				}
			}
		});
	}

	private void placeFurniture(AbstractLocation location) {
		// Picks one configured furniture item by weight.
		String furnitureType = furnitureTypes.get().getFurnitureType();
		Optional<CrucibleItem> maybeItem = MythicCrucible.inst().getItemManager().getItem(furnitureType);
		// Covers both a null Optional and an empty one; either way nothing is placed and the name
		// is logged.
		if (maybeItem == null || maybeItem.isEmpty()) {
			MythicLogger.error("Could not find furniture item {0}", furnitureType);
			return;
		}
		
		FurnitureItemContext furnitureData = maybeItem.get().getFurnitureData();
		if (furnitureData == null) {
			MythicLogger.error("Could not load furniture data '" + furnitureType + "'");
			return;
		}
		
		Position position = location.toPosition();
		int rotation = 0;
		
		if (randomRotate) {
			// With randomInt(4) yielding 0 to 3, this gives -90, 0, 90 or 180 degrees.
			rotation = (Numbers.randomInt(4) - 1) * 90;
		}
		boolean ignoreAir = true;
		
		int adjustedOffsetX = offsetX;
		int adjustedOffsetZ = offsetZ;
		
		// Rotates the horizontal offset with the furniture so it keeps the same position relative
		// to it. For example, offset X=2, Z=0 at rotation 90 becomes X=0, Z=-2. The Y offset is
		// not rotated.
		switch (rotation) {
		case 90 -> { adjustedOffsetX = offsetZ; adjustedOffsetZ = -offsetX; }
		case -90 -> { adjustedOffsetX = -offsetZ; adjustedOffsetZ = offsetX; }
		case 180 -> { adjustedOffsetX = -offsetX; adjustedOffsetZ = -offsetZ; }
		}
		
		Position fposition = position.add(adjustedOffsetX, offsetY, adjustedOffsetZ);
		// Copied into a final variable so the delayed lambdas can capture it.
		final int frotation = rotation;
		
		if (randomColors.isEmpty()) {
			// Runs on the main thread 5 ticks later; the log reports the position before the
			// offset is applied.
			Schedulers.sync().runLater(() -> {
				furnitureData.place(fposition.toLocation().getBlock(), frotation);

				Log.info("Place furniture at {0}", position.serializeShortForm());
				}, 5);
		} else {
			// Each placement independently picks one of the configured colors, with equal chance
			// for each.
			int randomIndex = Numbers.randomInt(randomColors.size());
			Chroma randomColor = randomColors.get(randomIndex);

			Schedulers.sync().runLater(() -> {
				furnitureData.place(fposition.toLocation().getBlock(), frotation, randomColor);

				Log.info("Place furniture at {0} color {1}", position.serializeShortForm(), randomColor.serializeShortForm());
				}, 5);
		}
	}
}
