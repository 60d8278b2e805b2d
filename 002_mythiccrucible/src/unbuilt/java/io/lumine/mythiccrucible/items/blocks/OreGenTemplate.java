/*
 * Reads one ore-generation entry from a config file and, when a newly created chunk loads,
 * scatters veins of a configured block into it. The constructor reads each setting through the
 * static property objects and normalises biome names. It resolves the block and condition names
 * later, in a queued second pass. process filters by new chunk and world, then on an async thread
 * rolls the chunk chance and picks random points within the clamped depth range. At each point
 * that passes the location filters it walks a random path of vein-size steps, scheduling each
 * replacement back on the main thread. The block field must be set by that second pass before any
 * vein is placed.
 */
package io.lumine.mythiccrucible.items.blocks;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import io.lumine.mythic.api.adapters.AbstractBlock;
import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.bukkit.adapters.BukkitBlock;
import io.lumine.mythic.bukkit.utils.Schedulers;
import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.PropertyHolder;
import io.lumine.mythic.bukkit.utils.config.properties.types.BooleanProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.DoubleProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.IntProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.StringListProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.StringProp;
import io.lumine.mythic.bukkit.utils.numbers.Numbers;
import io.lumine.mythic.core.config.Scope;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.skills.SkillCondition;
import io.lumine.mythiccrucible.worldgen.WorldGenManager;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.world.ChunkLoadEvent;

@ToString
@EqualsAndHashCode
public class OreGenTemplate implements WorldGenPostProcessor, PropertyHolder {
    private static final StringProp MATERIAL = Property.String(Scope.CONFIG_ITEMS, "Block");
    private static final DoubleProp CHANCE = Property.Double(Scope.CONFIG_ITEMS, "Chance");
    private static final IntProp DEPTH_MIN = Property.Int(Scope.CONFIG_ITEMS, "Depth.Min");
    private static final IntProp DEPTH_MAX = Property.Int(Scope.CONFIG_ITEMS, "Depth.Max");
    private static final IntProp VEIN_SIZE = Property.Int(Scope.CONFIG_ITEMS, "Vein.Size");
    private static final IntProp VEIN_COUNT = Property.Int(Scope.CONFIG_ITEMS, "Vein.Count");
    private static final StringListProp CONDITIONS = Property.StringList(Scope.CONFIG_ITEMS, "Conditions");
    private static final StringListProp REPLACE = Property.StringList(Scope.CONFIG_ITEMS, "Replace");
    private static final StringListProp BORDERING = Property.StringList(Scope.CONFIG_ITEMS, "Bordering");
    private static final StringListProp NOT_BORDERING = Property.StringList(Scope.CONFIG_ITEMS, "NotBordering");
    private static final StringListProp WORLDS = Property.StringList(Scope.CONFIG_ITEMS, "Worlds");
    private static final StringListProp BIOMES = Property.StringList(Scope.CONFIG_ITEMS, "Biomes");
    /**
     * SlimeChunks is the only property here given a default (false), so an omitted key leaves the
     * slime-chunk filter off.
     */
    private static final BooleanProp SLIME_CHUNKS = Property.Boolean(Scope.CONFIG_ITEMS, "SlimeChunks", false);

    /**
     * These are the six axis-aligned neighbours; the vein walk picks one at random per step, so a
     * vein is a random walk of adjacent blocks rather than a filled cluster.
     */
    private static final BlockFace[] faces = new BlockFace[]{
            BlockFace.NORTH,
            BlockFace.SOUTH,
            BlockFace.WEST,
            BlockFace.EAST,
            BlockFace.DOWN,
            BlockFace.UP
    };

    @Getter
    private final WorldGenManager manager;

    @Getter
    private final Pack pack;
    @Getter
    private final File file;
    @Getter
    private final String key;
    /**
     * Filled only by the second-pass task queued in the constructor; until that runs it stays
     * null.
     */
    @Getter
    @Setter
    private AbstractBlock block;
    /**
     * Compared against Numbers.randomDouble() once per new chunk as the chance that the chunk gets
     * any veins at all.
     */
    @Getter
    private final double chunkChance;
    /**
     * Lower Y bound, clamped to the world's height range in process and used inclusively.
     */
    @Getter
    private final int minDepth;
    @Getter
    private final int maxDepth;
    @Getter
    private final int veinSize;
    @Getter
    private final int veinCount;
    /**
     * Holds the names of worlds the template runs in; with an empty list canGenerate(World)
     * rejects every world.
     */
    @Getter
    private final Collection<String> worlds = Sets.newConcurrentHashSet();
    @Getter
    private final Collection<SkillCondition> conditions = Lists.newArrayList();
    /**
     * Holds the materials a vein may overwrite; when empty, canReplace accepts any material.
     */
    @Getter
    private final Collection<Material> replaceable = Sets.newConcurrentHashSet();
    @Getter
    private final Collection<AbstractBlock> bordering = Sets.newConcurrentHashSet();
    @Getter
    private final Collection<AbstractBlock> notBordering = Sets.newConcurrentHashSet();
    @Getter
    private final World.Environment environment = null;
    /**
     * Stored upper-case with dashes and spaces turned into underscores, so entries compare
     * directly with Biome.name().
     */
    @Getter
    private final Collection<String> biomeWhitelist = Sets.newConcurrentHashSet();
    @Getter
    private final Collection<String> biomeBlacklist = Sets.newConcurrentHashSet();

    @Getter
    private final boolean slimeChunk;

    public OreGenTemplate(WorldGenManager manager, Pack pack, File file, String key) {
        this.manager = manager;
        this.pack = pack;
        this.file = file;
        this.key = key;

        // The block name and condition list are kept as locals here and turned into objects only
        // inside the queued second-pass task below.
        String block = MATERIAL.fget(file, this);
        this.chunkChance = CHANCE.fget(file, this);
        this.minDepth = DEPTH_MIN.fget(file, this);
        this.maxDepth = DEPTH_MAX.fget(file, this);
        this.veinCount = VEIN_COUNT.fget(file, this);
        this.veinSize = VEIN_SIZE.fget(file, this);
        List<String> conditions = CONDITIONS.fget(file, this);

        WORLDS.fget(file, this).forEach((Consumer<String>) str -> this.worlds.add(str));
        // Material.valueOf throws IllegalArgumentException for an unknown name, which aborts
        // construction.
        REPLACE.fget(file, this).forEach((Consumer<String>) str -> this.replaceable.add(Material.valueOf(str.toUpperCase())));
        BORDERING.fget(file, this).forEach((Consumer<String>) str -> this.bordering.add(manager.getPlugin().core().getBootstrap().getBlock(str)));
        NOT_BORDERING.fget(file, this).forEach((Consumer<String>) str -> this.notBordering.add(manager.getPlugin().core().getBootstrap().getBlock(str)));
        // For example "!deep-ocean" goes to the blacklist as DEEP_OCEAN, while "Plains" goes to
        // the whitelist as PLAINS.
        for (String biome : BIOMES.fget(file, this)) {
            if (biome.startsWith("!"))
                biomeBlacklist.add(biome.substring(1).toUpperCase().replace("-", "_").replace(" ", "_"));
            else
                biomeWhitelist.add(biome.toUpperCase().replace("-", "_").replace(" ", "_"));
        }

        this.slimeChunk = SLIME_CHUNKS.fget(file, this);

        // Only logs; construction carries on, and a count or size below 1 makes the loops in
        // process run zero times.
        if (this.veinSize < 1 || this.veinCount < 1) {
            MythicLogger.error("Error in BlockGen configuration " + key + ": Vein size and count must be at least 1");
        }

        // Runs when the core clock performs its second pass; the task captures the local block
        // string and conditions list.
        manager.getPlugin().core().getClock().queueSecondPass(() -> {
            this.block = manager.getPlugin().core().getBootstrap().getBlock(block);
            // An InvalidBlock result is still stored in the field, so this only reports the
            // problem.
            if (this.block instanceof AbstractBlock.InvalidBlock)
                MythicLogger.error("WorldGen: Invalid Block '" + block + "' defined for " + key);

            for (String condition : conditions)
                this.conditions.add(manager.getPlugin().core().getSkillManager().getCondition(condition));
        });
    }

    /**
     * Passes only when the world name is listed in Worlds; the environment is compared first when
     * one is set.
     */
    public boolean canGenerate(World world) {
        if (this.environment != null && world.getEnvironment() != this.environment) return false;
        if (!this.worlds.contains(world.getName())) return false;
        return true;
    }

    /**
     * Checks run in order (biome lists, slime chunk, then the neighbour scans) and stop at the
     * first failure.
     */
    public boolean canGenerate(Location pos) {
        Biome biome = pos.getWorld().getBiome(pos.getBlockX(), pos.getBlockY(), pos.getBlockZ());
        // The whitelist applies only when non-empty; a biome that passes it can still be rejected
        // by the blacklist.
        if (!biomeWhitelist.isEmpty() && !biomeWhitelist.contains(biome.name()))
            return false;
        if (!biomeBlacklist.isEmpty() && biomeBlacklist.contains(biome.name()))
            return false;
        if (slimeChunk && !pos.getChunk().isSlimeChunk())
            return false;

        if (!this.bordering.isEmpty() && !this.checkIfBorderingBlocks(pos)) return false;
        if (!this.notBordering.isEmpty() && !this.checkIfNotBorderingBlocks(pos)) return false;

        // Conditions are loaded but not evaluated yet
        if (!conditions.isEmpty()) {
            for (SkillCondition condition : conditions) {
            }
        }

        return true;
    }

    /**
     * With an empty Replace list any block, air included, is overwritten.
     */
    public boolean canReplace(Material type) {
        return this.replaceable.isEmpty() || this.replaceable.contains(type);
    }

    /**
     * Wraps the neighbour's data in a BukkitBlock so it can be compared by equality with the
     * configured AbstractBlock entries.
     */
    public boolean canBorder(BlockData type) {
        return this.bordering.isEmpty() || this.bordering.contains(new BukkitBlock(type));
    }

    /**
     * Returns true only when each of the six neighbours passes canBorder.
     */
    public boolean checkIfBorderingBlocks(Location pos) {
        if (!canBorder(pos.getBlock().getRelative(BlockFace.NORTH).getBlockData())) return false;
        if (!canBorder(pos.getBlock().getRelative(BlockFace.EAST).getBlockData())) return false;
        if (!canBorder(pos.getBlock().getRelative(BlockFace.SOUTH).getBlockData())) return false;
        if (!canBorder(pos.getBlock().getRelative(BlockFace.WEST).getBlockData())) return false;
        if (!canBorder(pos.getBlock().getRelative(BlockFace.UP).getBlockData())) return false;
        if (!canBorder(pos.getBlock().getRelative(BlockFace.DOWN).getBlockData())) return false;

        return true;
    }

    public boolean canNotBorder(BlockData type) {
        // An empty set never matches, so with no NotBordering entries every neighbour passes.
        return !this.notBordering.isEmpty() && this.notBordering.contains(new BukkitBlock(type));
    }

    /**
     * Fails as soon as any one of the six neighbours is in the notBordering set.
     */
    public boolean checkIfNotBorderingBlocks(Location pos) {
        if (canNotBorder(pos.getBlock().getRelative(BlockFace.NORTH).getBlockData())) return false;
        if (canNotBorder(pos.getBlock().getRelative(BlockFace.EAST).getBlockData())) return false;
        if (canNotBorder(pos.getBlock().getRelative(BlockFace.SOUTH).getBlockData())) return false;
        if (canNotBorder(pos.getBlock().getRelative(BlockFace.WEST).getBlockData())) return false;
        if (canNotBorder(pos.getBlock().getRelative(BlockFace.UP).getBlockData())) return false;
        if (canNotBorder(pos.getBlock().getRelative(BlockFace.DOWN).getBlockData())) return false;

        return true;
    }

    @Override
    public String getPropertyNode() {
        // This is the node handed to the property framework; for key "copper" it is
        // "CustomBlocks.copper".
        return "CustomBlocks." + this.key;
    }

    @Override
    public void process(ChunkLoadEvent event) {
        // Only freshly generated chunks get ore, so loading an existing chunk again adds nothing.
        if (!event.isNewChunk()) return;
        if (!canGenerate(event.getWorld())) return;
        // Random choices and block reads happen in this async task, while each block write is sent
        // back through Schedulers.sync().
        Schedulers.async().run(() -> {
            if (Numbers.randomDouble() < getChunkChance()) {
                World world = event.getWorld();

                // Clamping keeps y inside the world; for example, Depth.Min -100 in a world
                // spanning -64 to 320 becomes -64.
                int minDepth = Numbers.clamp(this.getMinDepth(), world.getMinHeight(), world.getMaxHeight());
                int maxDepth = Numbers.clamp(this.getMaxDepth(), world.getMinHeight(), world.getMaxHeight());

                for (int i = 0; i < this.getVeinCount(); i++) {
                    // With min -64 and max 16 this is randomInt(81) - 64, giving a y from -64 to
                    // 16 inclusive.
                    int y = Numbers.randomInt((maxDepth - minDepth) + 1) + minDepth;
                    // Chunk-relative x and z from randomInt(16) are turned into a world location
                    // inside this chunk.
                    Location generatePoint = event.getChunk().getBlock(Numbers.randomInt(16), y, Numbers.randomInt(16)).getLocation();
                    if (canGenerate(generatePoint)) {
                        Block modify = generatePoint.getWorld().getBlockAt(generatePoint);
                        for (int j = 0; j < this.getVeinSize(); j++) {
                            // A step whose block is not replaceable is skipped but still advances
                            // the walk, so a vein can pass through blocks it leaves unchanged.
                            if (canReplace(modify.getType())) {
                                Block fModify = modify; // Effectively final copy for use in the lambda
                                // Each write is its own main-thread task; the false argument
                                // places the block without applying physics.
                                Schedulers.sync().run(() -> fModify.setBlockData(this.block.getBlockData(), false));
                            }
                            // Moving one block in a random direction can revisit earlier
                            // positions, so a vein of size 8 may change fewer than 8 distinct
                            // blocks.
                            BlockFace nextFace = faces[Numbers.randomInt(faces.length)];
                            modify = modify.getRelative(nextFace);
                        }
                    }
                }
            }
        });
    }
}
