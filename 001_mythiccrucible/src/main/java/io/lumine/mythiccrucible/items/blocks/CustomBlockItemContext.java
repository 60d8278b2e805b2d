/*
 * Builds, from one item's config, everything needed to place, break and tick a custom block: its
 * type and id, model and texture references, drop table, harvest tools, the vanilla block state it
 * maps onto, and its skills. The constructor reads the config step by step and registers itself
 * with the custom block manager when a state exists for the type and id. place writes the block
 * data and runs BLOCK_PLACE skills, while remove runs BLOCK_BREAK skills and then drops loot; in
 * both, a cancelled skill makes the result false. Random tick skills are kept apart from triggered
 * ones and fire by chance in runRandomTickSkills.
 */
package io.lumine.mythiccrucible.items.blocks;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.mobs.GenericCaster;
import io.lumine.mythic.api.skills.IParentSkill;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillTrigger;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.config.MythicLineConfigImpl;
import io.lumine.mythic.core.drops.DropMetadataImpl;
import io.lumine.mythic.core.drops.DropTable;
import io.lumine.mythic.core.drops.LootBag;
import io.lumine.mythic.core.items.MythicItem;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.skills.SkillExecutor;
import io.lumine.mythic.core.skills.SkillMechanic;
import io.lumine.mythic.core.skills.SkillMetadataImpl;
import io.lumine.mythic.core.skills.SkillTriggers;
import io.lumine.mythic.core.skills.TriggeredSkill;
import io.lumine.mythiccrucible.generation.ItemTextureConfig;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.items.SkillHolder;
import io.lumine.mythiccrucible.skills.ItemSkillTriggers;
import io.lumine.mythiccrucible.utils.blocks.ChorusBlockHelper;
import io.lumine.mythiccrucible.utils.blocks.MushroomBlockHelper;
import io.lumine.mythiccrucible.utils.blocks.NoteBlockHelper;
import io.lumine.mythiccrucible.utils.blocks.TripwireBlockHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class CustomBlockItemContext implements SkillHolder {

    private final ItemManager manager;
    private final @Getter CrucibleItem crucibleItem;
    private final @Getter CustomBlockType blockType;
    private final @Getter String parent;
    private final @Getter Map<String, ItemTextureConfig> blockTextures;
    private final @Getter List<CustomBlockVariant> variants;
    /**
     * Chooses which vanilla block state the block occupies through the type's helper; it defaults
     * to 0.
     */
    private final @Getter int blockId;
    private final @Getter String blockModel;

    /**
     * Null when the helper has no state for this type and id, in which case nothing is registered
     * with the manager.
     */
    private final @Getter BlockData blockData;
    private @Getter CustomBlockState blockState;

    /**
     * Starts at -1 but is always overwritten from config, where the default is 0.
     */
    private @Getter int hardness;
    private @Getter Boolean requiresToolForDrops;
    private @Getter float blastResistance;

    private final @Getter DropTable dropTable;
    /**
     * Keyed by a crucible item internal name or a material name; the value is the tool's
     * multiplier, and an unlisted tool counts as 0.
     */
    private final Map<String, Double> harvestTools;


    private final Map<CustomBlockOrientation, CustomBlockOrientationData> states;
    /**
     * Holds each trigger's mechanics in config order.
     */
    private final Map<SkillTrigger, Queue<SkillMechanic>> mechanics;

    /**
     * Stays null until the first random tick skill is loaded, which is what hasRandomTickSkills
     * tests.
     */
    private List<RandomTickSkill> randomTickSkills;

    public CustomBlockItemContext(ItemManager manager, CrucibleItem item) {
        this.manager = manager;

        hardness = -1;
        blastResistance = 0F;
        blockTextures = new HashMap<>();
        variants = new ArrayList<>();
        harvestTools = Maps.newConcurrentMap();
        states = Maps.newConcurrentMap();
        mechanics = Maps.newConcurrentMap();

        this.crucibleItem = item;
        var internalName = item.getMythicItem().getInternalName();
        var config = item.getMythicItem().getConfig();

        var strBlockType = config.getString("CustomBlock.Type", "MUSHROOM");
        // Unknown type strings resolve to MUSHROOM inside CustomBlockType.get.
        blockType = CustomBlockType.get(strBlockType.toUpperCase());
        blockId = config.getInt("CustomBlock.Id", 0);

        // Get Model
        if(blockType.isSolid()) {
            // Solid types default to a path built from type and id, e.g. MUSHROOM with id 5 gives
            // "block/mushroom_5"; non-solid types fall back to the item's generated model path
            // instead.
            blockModel = config.getString("CustomBlock.Model", "block/"+blockType.toString().toLowerCase()+"_"+blockId);
        } else {
            blockModel = config.isSet("CustomBlock.Model") ? config.getString("CustomBlock.Model") : item.getGenerationData().getItemModelData().getPath();
        }

        // Get Parent Model
        parent = config.getString("CustomBlock.Parent", "minecraft:block/cube_all");

        // Get Skins
        if(config.isSet("CustomBlock.Textures")) {
            // Each key under Textures becomes its own texture slot; without that section a single
            // texture fills both the "all" and "particles" slots.
            for(var key : config.getKeys("CustomBlock.Textures")) {
                var texturePath = config.getString("CustomBlock.Textures."+key);
                blockTextures.put(key, new ItemTextureConfig(item.getPack(), texturePath));
            }
        } else {
            var allTexture = config.getString("CustomBlock.Texture", "block/"+blockType.toString().toLowerCase()+"_"+blockId);
            var textureConfig = new ItemTextureConfig(item.getPack(), allTexture);
            blockTextures.put("all", textureConfig);
            blockTextures.put("particles", textureConfig);
        }

        // Get Drops
        List<String> drops;
        if(config.isSet("CustomBlock.Drops")) {
            drops = config.getStringList("CustomBlock.Drops");
        } else {
            // With no drop list, the block drops the item itself, in an amount of 1 to 1.
            drops = Lists.newArrayList(internalName + " 1 1");
        }
        // An empty path is used when the config has no backing file.
        var dtFilePath = config.getFile() == null ? "" : config.getFile().getAbsolutePath();
        dropTable = new DropTable(dtFilePath, "CustomBlock:" + internalName, drops, true);

        // Get Properties
        blastResistance = config.getFloat("CustomBlock.BlastResistance", 0F);
        hardness = config.getInt("CustomBlock.Hardness", 0);

        // A single block with positive hardness is enough to switch on custom breaking speed in
        // the manager.
        if(hardness > 0) manager.getCustomBlockManager().enableCustomBlockBreakingSpeed();

        // Get Tools
        if(config.isSet("CustomBlock.Tools")) {
            for(var line : config.getStringList("CustomBlock.Tools")) {
                try {
                    // Tool lines take the form "TOOL multiplier": "DIAMOND_PICKAXE 2.5" stores
                    // 2.5, "SHEARS" alone stores 1.0, and a line that fails to parse is printed
                    // and skipped.
                    String[] split = line.split(" ");
                    String tool = split[0];
                    double multiplier = 1.0;
                    if (split.length > 1) multiplier = Double.parseDouble(split[1]);

                    harvestTools.put(tool, multiplier);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }
        // By default, drops require a tool exactly when at least one tool is listed.
        requiresToolForDrops = config.getBoolean("CustomBlock.RequireToolForDrops", !harvestTools.isEmpty());

        // Find custom block state
        Optional<? extends CustomBlockState> maybeState = switch (blockType) {
            case MUSHROOM -> MushroomBlockHelper.getMushroomState(blockId);
            case NOTEBLOCK -> NoteBlockHelper.getState(blockId);
            case TRIPWIRE -> TripwireBlockHelper.getState(blockId);
            case CHORUS -> ChorusBlockHelper.getState(blockId);
        };
        if(maybeState.isEmpty()) {
            blockData = null;

        } else {
            var state = maybeState.get();
            blockData = state.createBlockData();
            // Registering under the type and the state's unique id lets the manager map a world
            // block back to this context.
            manager.getCustomBlockManager().addCustomBlock(blockType, state.getUniqueId(), this);
            blockState = state;
        }

        // Get Variants
        if(config.isSet("CustomBlock.Variants")) {
            for(var map : config.getMapList("CustomBlock.Variants")) {
                // Every variant reuses the block model; only the keys present in the map are set,
                // and the casts expect integer and boolean values.
                var variant = new CustomBlockVariant(blockModel);
                if(map.containsKey("weight")) variant.setWeight((Integer) map.get("weight"));
                if(map.containsKey("x")) variant.setX((Integer) map.get("x"));
                if(map.containsKey("y")) variant.setY((Integer) map.get("y"));
                if(map.containsKey("uvLock")) variant.setUvLock((Boolean) map.get("uvLock"));

                variants.add(variant);
            }
        }

        if(config.isSet("CustomBlock.States")) {
        }

        // Skills code.
        SkillExecutor skillManager = MythicBukkit.inst().getSkillManager();
        List<String> skills = config.getStringList("CustomBlockSkills");
        for (String s : skills) {
            MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "Loading mechanic line: {0}", s);
            // The line is unparsed before lookup, and the random tick check below runs on that
            // unparsed text.
            s = MythicLineConfigImpl.unparseBlock(s);

            SkillMechanic ms = skillManager.getMechanic(s);

            if (ms != null) {
                MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "Base skill found.");

                if (s.contains("~onRandomTick")) {
                    MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "SkillTrigger is RandomTick. Assigning skill to RandomTick...");

                    // Random tick lines default to an interval of 4096; "~onRandomTick:200" gives
                    // 200, and a number too large for an int fails parsing, so that line is
                    // skipped.
                    int interval = 4096;
                    Pattern rtPattern = Pattern.compile("~onRandomTick:([0-9]+)");
                    Matcher rtMatcher = rtPattern.matcher(s);
                    if (rtMatcher.find()) {
                        try {
                            interval = Integer.parseInt(rtMatcher.group(1));

                        } catch (Exception e) {
                            MythicLogger.error("Error parsing RandomTick skill, invalid interval specified (must be an integer). Skill=" + s);
                            continue;
                        }
                    }

                    MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "Skill set on random tick with interval {0}", interval);
                    if (randomTickSkills == null) randomTickSkills = new ArrayList<>();

                    randomTickSkills.add(new RandomTickSkill(ms, interval));
                } else {
                    // Any mechanic that is not a random tick skill is queued under its own
                    // trigger.
                    saveSkill(ms.getTrigger(), ms);
                }
            } else {
                MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "Base skill was not found.");
            }

        }
    }

    public ItemStack getItem() {
        MythicItem mythicItem = crucibleItem.getMythicItem();
        // A new stack of one is generated on every call.
        return BukkitAdapter.adapt(mythicItem.generateItemStack(1));
    }

    private void saveSkill(SkillTrigger trigger, SkillMechanic skill) {
        // Creates the queue on first use so that later mechanics append in load order.
        if (!mechanics.containsKey(trigger))
            mechanics.put(trigger, new LinkedList<>());

        mechanics.get(trigger).add(skill);
    }

    public boolean place(Player player, Location location) {
        return place(player, location.getBlock());
    }

    /**
     * The block data is written before the skills run, so BLOCK_PLACE skills see the placed block;
     * the player is both caster and trigger, and "block-internalid" is set in the skill variables.
     * The method returns false only when a skill cancelled.
     */
    public boolean place(Player player, Block block) {
        block.setBlockData(blockData);
        SkillCaster caster = new GenericCaster(BukkitAdapter.adapt(player));
        boolean b = runSkills(caster, SkillTriggers.BLOCK_PLACE, BukkitAdapter.adapt(block.getLocation()), BukkitAdapter.adapt(player),
                (meta) -> meta.getVariables().putString("block-internalid", crucibleItem.getInternalName()));

        if(b) return false;
        return true;
    }

    /**
     * With doActions false, no skills or drops run and the result is true; breaker may be null,
     * giving a caster with no entity.
     */
    public boolean remove(final Block block, final Entity breaker, boolean doActions) {
        if(doActions) {
            final AbstractEntity abreaker = breaker == null ? null : BukkitAdapter.adapt(breaker);
            SkillCaster caster = new GenericCaster(abreaker);
            boolean b = runSkills(caster, SkillTriggers.BLOCK_BREAK, BukkitAdapter.adapt(block.getLocation()), BukkitAdapter.adapt(breaker),
                    (meta) -> meta.getVariables().putString("block-internalid", crucibleItem.getInternalName()));

            if(b) return false;
            // When tools are required, a breaker that is not a player, or a held item whose
            // multiplier is 0, ends the method with true and no drops.
            if (requiresToolForDrops) {
                if(!(breaker instanceof Player player)) {
                    return true;
                }

                var heldItem = player.getInventory().getItemInMainHand();
                if(getToolMultiplier(heldItem) == 0) {
                    return true;
                }
            }

            DropMetadataImpl meta = new DropMetadataImpl(caster, abreaker);
            LootBag lootBag = dropTable.generate(meta);
            // Loot is dropped at the block's center location.
            lootBag.drop(
                    BukkitAdapter.adapt(block.getLocation().toCenterLocation()),
                    true
            );
        }

        return true;
    }


    @Override
    public boolean runSkills(SkillCaster caster, SkillTrigger cause, AbstractLocation origin, AbstractEntity trigger, Consumer<SkillMetadata> transformer) {
        if (!mechanics.containsKey(cause)) return false;
        TriggeredSkill ts = new TriggeredSkill(cause, caster, origin, trigger, mechanics.get(cause), true, meta -> {
            if(transformer != null) transformer.accept(meta);
        });
        return ts.getCancelled();
    }

    @Override
    public boolean hasTimerSkills() {
        // Always false, matching the empty runTimerSkills.
        return false;
    }

    @Override
    public void runTimerSkills(SkillCaster caster, long timer) {
    }

    @Override
    public void runSkills(IParentSkill parent, SkillMetadata data) {

    }

    public boolean hasRandomTickSkills() {
        return randomTickSkills != null;
    }

    /**
     * Each skill fires with chance randomTickSpeed × clockInterval ÷ interval, e.g. 3 × 20 ÷ 4096
     * ≈ 0.0146; a ratio of 1 or more fires on every call. Skills run with a BlockCaster at the
     * block and are skipped when isUsableFromCaster rejects the metadata.
     */
    public void runRandomTickSkills(AbstractLocation blockLocation, int randomTickSpeed, int clockInterval) {
        if (randomTickSkills == null || randomTickSpeed <= 0)
            return;

        SkillCaster caster = new BlockCaster(blockLocation);
        for (RandomTickSkill rts : randomTickSkills) {
            double chance = ((double)(randomTickSpeed * clockInterval)) / rts.interval();

            if (ThreadLocalRandom.current().nextDouble() < chance) {
                SkillMetadata data = new SkillMetadataImpl(ItemSkillTriggers.RANDOM_TICK, caster, null);
                data.setOrigin(blockLocation);
                if (rts.mechanic().isUsableFromCaster(data))
                    rts.mechanic().execute(data);
            }
        }
    }

    @Override
    public Queue<SkillMechanic> getSkills(SkillTrigger cause) {
        // Returns null for a trigger that has no mechanics.
        return this.mechanics.get(cause);
    }

    /**
     * A crucible item is matched by its internal name and anything else by its material name, e.g.
     * "DIAMOND_PICKAXE"; an unlisted tool gives 0.0, which remove treats as no drops.
     */
    public double getToolMultiplier(ItemStack toolItem){
        Optional<CrucibleItem> maybeItem = manager.getItem(toolItem);

        if (maybeItem.isPresent())
            return harvestTools.getOrDefault(maybeItem.get().getInternalName(), 0.0);
        else
            return harvestTools.getOrDefault(toolItem.getType().toString(), 0.0);
    }

}
