/*
 * Reads one schematic placement entry from a pack config file and, when a chunk is first
 * generated, pastes that schematic at random spots in it. The constructor reads every setting at
 * once but resolves the OnBlock matcher and the skill conditions only in a task queued on the core
 * clock's second pass, so canGenerate(Location) depends on that pass having run. process filters
 * by new chunk, world list and a chance roll. On an async task it then picks Amount candidate
 * points, on the surface or within the depth range, and checks each with canGenerate(Location).
 * pasteSchematic then loads, centers, rotates, offsets and pastes the clipboard.
 */
package io.lumine.mythiccrucible.worldgen.schematics;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.sk89q.worldedit.extent.clipboard.Clipboard;

import io.lumine.mythic.api.adapters.AbstractBiome;
import io.lumine.mythic.api.adapters.AbstractBlock;
import io.lumine.mythic.api.adapters.AbstractBlockMatcher;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.utils.Schedulers;
import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.PropertyHolder;
import io.lumine.mythic.bukkit.utils.config.properties.types.BooleanProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.DoubleProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.IntProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.StringListProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.StringProp;
import io.lumine.mythic.bukkit.utils.numbers.Numbers;
import io.lumine.mythic.bukkit.utils.serialize.Position;
import io.lumine.mythic.bukkit.utils.worldedit.Regions;
import io.lumine.mythic.core.config.Scope;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.skills.SkillCondition;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.blocks.WorldGenPostProcessor;
import io.lumine.mythiccrucible.worldgen.WorldGenManager;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.Data;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.world.ChunkLoadEvent;

@Data
public class SchematicTemplate implements WorldGenPostProcessor, PropertyHolder {
    /**
     * Each key is read under this template's property node; Amount defaults to 1, SlimeChunks and
     * CenterSchematic default to false, and OnSurface and RandomRotate default to true.
     */
    private static final StringProp SCHEMATIC = Property.String(Scope.CONFIG_ITEMS, "Schematic");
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
    private static final BooleanProp CENTER = Property.Boolean(Scope.CONFIG_ITEMS, "CenterSchematic", false);
    private final WorldGenManager manager;

    private final Pack pack;
    private final File file;
    private final String key;
    private String schematic;
    private String blockType;
    /**
     * Set from blockType only when the queued second-pass task runs, so it stays null until then;
     * canGenerate(Location) calls it without a null check.
     */
    private AbstractBlockMatcher block;
    /**
     * Probability per new chunk, compared once against Numbers.randomDouble() in process.
     */
    private final double chunkChance;
    private final int amount;
    private final int minDepth;
    private final int maxDepth;
    private final int offsetX, offsetY, offsetZ;

    /**
     * Only worlds named here pass canGenerate(World), so an empty Worlds list lets no world
     * through.
     */
    private final Collection<String> worlds = Sets.newConcurrentHashSet();
    /**
     * Filled only by the second-pass task, from the condition names the constructor reads.
     */
    private final Collection<SkillCondition> conditions = Lists.newArrayList();
    private final Collection<Material> replaceable = Sets.newConcurrentHashSet();
    private final Collection<AbstractBlock> bordering = Sets.newConcurrentHashSet();
    private final Collection<AbstractBlock> notBordering = Sets.newConcurrentHashSet();
    private final World.Environment environment = null;
    /**
     * When the whitelist has entries, a location's biome must be in it; a biome in the blacklist
     * is always rejected.
     */
    private final Collection<AbstractBiome> biomeWhitelist = Sets.newConcurrentHashSet();
    private final Collection<AbstractBiome> biomeBlacklist = Sets.newConcurrentHashSet();

    private final boolean slimeChunk;
    private final boolean onSurface;
    private final boolean randomRotate;
    private final boolean center;


    public SchematicTemplate(WorldGenManager manager, Pack pack, File file, String key) {
        this.manager = manager;
        this.pack = pack;
        this.file = file;
        this.key = key;

        schematic = SCHEMATIC.fget(file, this);
        blockType = MATERIAL.fget(file, this);
        chunkChance = CHANCE.fget(file, this);
        amount = AMOUNT.fget(file, this);
        minDepth = DEPTH_MIN.fget(file, this);
        maxDepth = DEPTH_MAX.fget(file, this);
        offsetX = OFFSET_X.fget(file, this);
        offsetY = OFFSET_Y.fget(file, this);
        offsetZ = OFFSET_Z.fget(file, this);
        // Kept as a local because the names become SkillCondition objects only later, inside the
        // second-pass lambda that captures this list.
        List<String> conditions = CONDITIONS.fget(file, this);

        WORLDS.fget(file, this).forEach(worldName -> worlds.add(worldName));
        for (String biome : BIOMES.fget(file, this)) {
            // Example: "!Dark Forest" becomes "minecraft:dark_forest" and goes to the blacklist,
            // while "Plains" becomes "minecraft:plains"; a name that already has a colon is looked
            // up without a namespace being added.
            String biomeLookup = biome.toLowerCase().replace(" ", "_").replace("!", "");
            if (!biomeLookup.contains(":")) {
                biomeLookup = "minecraft:" + biomeLookup;
            }

            Optional<AbstractBiome> maybeBiome = MythicBukkit.inst().getVolatileCodeHandler().getWorldHandler().getBiome(biomeLookup);
            if (maybeBiome.isEmpty()) {
                // Unknown biomes are logged with their raw config text and skipped, and the
                // remaining entries are still processed.
                MythicLogger.error("WorldGen Biome {0} not found", biome);
                continue;
            }

            // A leading '!' excludes the biome instead of allowing it
            (biome.startsWith("!") ? biomeBlacklist : biomeWhitelist).add(maybeBiome.get());
        }

        this.slimeChunk = SLIME_CHUNKS.fget(file, this);
        this.onSurface = ON_SURFACE.fget(file, this);
        this.randomRotate = RANDOM_ROTATE.fget(file, this);
        this.center = CENTER.fget(file, this);

        MythicCrucible plugin = (MythicCrucible) manager.getPlugin();
        // The block matcher and skill conditions are looked up from the core only when this queued
        // task runs, not during construction.
        MythicCrucible.core().getClock().queueSecondPass(() -> {
            MythicCrucible plugin2 = (MythicCrucible) manager.getPlugin();
            block = MythicCrucible.core().getBootstrap().getBlockMatcher(blockType);
            for (String condition : conditions) {
                this.conditions.add(MythicCrucible.core().getSkillManager().getCondition(condition));
            }
        });
    }

    public boolean canGenerate(World world) {
        if (environment != null && world.getEnvironment() != environment) {
            return false;
        }

        if (!worlds.contains(world.getName())) {
            return false;
        }

        return true;
    }

    public boolean canGenerate(Location pos) {
        AbstractLocation aLocation = BukkitAdapter.adapt(pos);
        // The candidate block itself must match OnBlock; for surface placement that is the topmost
        // block, because the paste goes one block above it.
        if (!block.matches(aLocation)) {
            return false;
        }

        // The biome is fetched only when at least one of the two lists has entries.
        if (!biomeWhitelist.isEmpty() || !biomeBlacklist.isEmpty()) {
            AbstractBiome biome = MythicBukkit.inst().getVolatileCodeHandler().getWorldHandler().getBiome(aLocation);
            if (!biomeWhitelist.isEmpty() && !biomeWhitelist.contains(biome)) {
                return false;
            }
            if (biomeBlacklist.contains(biome)) {
                return false;
            }
        }

        if (slimeChunk && !pos.getChunk().isSlimeChunk()) {
            return false;
        }

        if (!conditions.isEmpty()) {
            // Every condition must pass; the first one that fails rejects the spot.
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
        // Example: key Ruins gives "Schematics.Ruins"; the constructor passes this holder to every
        // fget call.
        return "Schematics." + key;
    }

    @Override
    public void process(ChunkLoadEvent event) {
        // Only freshly generated chunks are considered.
        if (!event.isNewChunk()) return;
        if (!canGenerate(event.getWorld())) return;
        // Example: with Chance 0.25, a roll above 0.25 skips the whole chunk; the roll happens
        // once per chunk, not once per Amount attempt.
        if (Numbers.randomDouble() > getChunkChance()) return;

        // Point picking and pasting are handed to Schedulers.async() rather than done inside the
        // event handler.
        Schedulers.async().run(() -> {
            World world = event.getWorld();
            Chunk chunk = event.getChunk();

            if (onSurface) {
                // Each of the Amount attempts picks its own column and is checked on its own, so a
                // chunk gets anywhere from zero to Amount pastes.
                for (int i = 0; i < getAmount(); i++) {
                    int cX = Numbers.randomInt(16);
                    int cZ = Numbers.randomInt(16);
                    Location generatePoint = event.getChunk().getBlock(cX, 0, cZ).getLocation();
                    // Y becomes the highest block in that column, so canGenerate tests the surface
                    // block itself.
                    int cY = (int) world.getHighestBlockYAt(generatePoint.getBlockX(), generatePoint.getBlockZ());

                    generatePoint.setY(cY);

                    if (canGenerate(generatePoint)) {
                        // The paste is lifted one block above the tested surface block so the
                        // schematic sits on top of it.
                        pasteSchematic(BukkitAdapter.adapt(generatePoint).add(0, 1, 0));
                    }
                }

            } else {
                // Depths are first clamped into the world's height range; for example, Depth.Min
                // -100 in a world whose minimum height is -64 becomes -64.
                int minDepth = Numbers.clamp(getMinDepth(), world.getMinHeight(), world.getMaxHeight());
                int maxDepth = Numbers.clamp(getMaxDepth(), world.getMinHeight(), world.getMaxHeight());

                for (int i = 0; i < getAmount(); i++) {
                    // Inclusive span, for example min 10 and max 40 give 31; if max ends up below
                    // min, the span is forced to 1 so randomInt always gets a positive bound.
                    int bound = (maxDepth - minDepth) + 1;

                    if (bound < 1) bound = 1;

                    int y = Numbers.randomInt(bound) + minDepth;
                    int cX = Numbers.randomInt(16);
                    int cZ = Numbers.randomInt(16);

                    Location generatePoint = event.getChunk().getBlock(cX, y, cZ).getLocation();

                    if (canGenerate(generatePoint)) {
                        // Underground points paste at the tested block itself, without the
                        // one-block lift used on the surface.
                        pasteSchematic(BukkitAdapter.adapt(generatePoint));
                    }
                }
            }
        });
    }

    private void pasteSchematic(AbstractLocation location) {
        // The schematic file is looked up and loaded again on every paste, not stored on the
        // template.
        File schematicFile = MythicBukkit.inst().getSkillManager().getSchematic(schematic);

        if (schematicFile == null || !schematicFile.exists()) {
            MythicLogger.error("Could not find schematic file for {0}", schematic);
            return;
        }

        Optional<Clipboard> maybeClipboard = Regions.loadSchematic(schematicFile);
        if (!maybeClipboard.isPresent()) {
            MythicLogger.error("Could not load schematic file '" + schematicFile.getAbsolutePath() + "'");
            return;
        }
        Clipboard clipboard = maybeClipboard.get();

        Position position = location.toPosition();
        int rotation = 0;
        if (randomRotate) {
            // The draw is shifted down by one before multiplying, so a draw of 0 gives -90 and a
            // draw of 2 gives 90.
            rotation = ((Numbers.randomInt(4) - 1) * 90);
        }
        boolean ignoreAir = true;

        if (center) {
            // Shifts the origin back by half the clipboard's width and length using integer
            // division; width 9 and length 6 move it by 4 and 3.
            position = position.subtract(clipboard.getRegion().getWidth() / 2, 0, clipboard.getRegion().getLength() / 2);
        }

        // Rotate the configured offset along with the schematic
        int adjustedOffsetX = offsetX, adjustedOffsetZ = offsetZ;
        // Rotation 0 matches no case and keeps the offsets as they are; at 90, offset X 3 and Z 1
        // become X 1 and Z -3. The Y offset is never rotated.
        switch (rotation) {
            case 90 -> {
                adjustedOffsetX = offsetZ;
                adjustedOffsetZ = -offsetX;
            }
            case -90 -> {
                adjustedOffsetX = -offsetZ;
                adjustedOffsetZ = offsetX;
            }
            case 180 -> {
                adjustedOffsetX = -offsetX;
                adjustedOffsetZ = -offsetZ;
            }
        }

        position = position.add(adjustedOffsetX, offsetY, adjustedOffsetZ);

        // The completion callback is empty, so nothing runs after the paste finishes.
        Regions.pasteSchematicThen(clipboard, position, rotation, true, !center, editSession -> {});
    }
}
