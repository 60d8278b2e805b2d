/*
 * Defines four block items in a YAML file in the host folder and starts one server with a
 * WorldEdit plug-in jar present. It then drives placement, breaking, mining, explosions, neighbour
 * changes, middle-click and random ticks through Bukkit events and server ticks. Tests share the
 * world and the player Steve; each one places at its own x on row y 64, z 0, so drops and states
 * from one test never land on another's block. place() sets the hand, fires the right-click and
 * returns the block above the stone, and dropsAt() and isItem() then inspect the item entities
 * left there.
 */
package io.lumine.mythiccrucible;

import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.skills.SkillCastRecord;
import io.lumine.mythic.core.skills.SkillExecutor;
import io.lumine.mythiccrucible.items.blocks.CustomBlockManager;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.ParserContext;
import io.papermc.paper.event.player.PlayerPickItemEvent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import static org.junit.jupiter.api.Assertions.*;

/** Custom block items: a player places, breaks, mines and picks them; neighbours and random ticks. */
class CustomBlocksTest {

    @TempDir
    static File dir;
    static Server server;
    static World world;
    static Player player;

    @BeforeAll
    static void start() throws Exception {
        // Stone and Gravel are both NOTE blocks, with Ids 1 and 2, while Ore reuses Id 2 under
        // MUSHROOM_BLOCK; blockItemsRegisterUnderTheirStateIds shows that each type keeps its own
        // map from Id to block data, so the two 2s do not collide.
        TestServer.write(TestServer.hostFolder(dir), "items/blocks.yml", """
                Stone:
                  Id: PAPER
                  Type: BLOCK
                  CustomBlock:
                    Type: NOTE
                    Id: 1
                  CustomBlockSkills:
                  - message{m=placed} ~onBlockPlace
                Ore:
                  Id: PAPER
                  Type: BLOCK
                  CustomBlock:
                    Type: MUSHROOM_BLOCK
                    Id: 2
                    Hardness: 1
                    BlastResistance: 2
                    Tools:
                    - DIAMOND_PICKAXE 8
                  CustomBlockSkills:
                  - message{m=tick} ~onRandomTick:1
                Gravel:
                  Id: PAPER
                  Type: BLOCK
                  CustomBlock:
                    Type: NOTE
                    Id: 2
                    Tools:
                    - IRON_SHOVEL 3
                    RequireToolForDrops: false
                    Drops:
                    - FLINT 1
                Wire:
                  Id: PAPER
                  Type: BLOCK
                  CustomBlock:
                    Type: TRIPWIRE
                    Id: 5
                    Model: block/wire
                """);
        // WorldEdit is present: a plug-in jar holding only its plugin.yml (the stand-in main class).
        try (var jar = new JarOutputStream(new FileOutputStream(new File(dir, "plugins/WorldEdit.jar")))) {
            jar.putNextEntry(new ZipEntry("plugin.yml"));
            jar.write("name: WorldEdit\nmain: com.sk89q.worldedit.bukkit.WorldEditPlugin\nversion: 1\n".getBytes());
        }
        server = TestServer.start(dir);
        world = server.getWorlds().get(0);
        // One player serves every test, so tests that need an empty hand or a given held slot set
        // it themselves.
        player = server.joinPlayer("Steve");
    }

    @AfterAll
    static void stop() {
        TestServer.stop();
    }

    static CustomBlockManager manager() {
        return MythicCrucible.inst().getItemManager().getCustomBlockManager();
    }

    static ItemStack stack(String name, int amount) {
        // Looks the item up by internal name and throws if it is missing, so a typo in the YAML
        // fails the test at once rather than producing a null stack.
        return BukkitAdapter.adapt(MythicBukkit.inst().getItemManager().getItem(name).orElseThrow().generateItemStack(amount));
    }

    /** The player right-clicks the top of a stone block at x with two of the item in hand. */
    static Block place(int x, String name) {
        // The block below is forced to stone so the click always hits a solid top face.
        Block ground = world.getBlockAt(x, 64, 0);
        ground.setType(Material.STONE);
        // Two items go in the hand so the test can see exactly one used: 2 before, 1 after a
        // successful placement.
        player.getInventory().setItemInMainHand(stack(name, 2));
        Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK,
                player.getInventory().getItemInMainHand(), ground, BlockFace.UP, EquipmentSlot.HAND));
        return ground.getRelative(BlockFace.UP);
    }

    static List<ItemStack> dropsAt(Block block) {
        // Matches item entities by the block their location falls in; since each test places at a
        // distinct x, only drops from that test's block are counted.
        return world.getEntitiesByClass(Item.class).stream()
                .filter(i -> i.getLocation().getBlock().equals(block)).map(Item::getItemStack).toList();
    }

    static boolean isItem(ItemStack stack, String name) {
        // Yields false for a stack that is not a Mythic item, so a vanilla drop fails the check
        // instead of throwing.
        return MythicCrucible.inst().getItemManager().getItem(stack).map(i -> i.getInternalName().equals(name)).orElse(false);
    }

    @Test
    void blockItemsRegisterUnderTheirStateIds() {
        var items = MythicCrucible.inst().getItemManager();
        // assertSame checks the very object, not an equal copy: the manager's entry for note Id 1
        // is the item's own block data.
        assertSame(items.getItem("Stone").orElseThrow().getBlockData(), manager().getCustomNoteBlocks().get(1));
        assertSame(items.getItem("Ore").orElseThrow().getBlockData(), manager().getCustomMushroomBlocks().get(2));
    }

    @Test
    void rightClickPlacesTheBlockRunsItsSkillAndUsesOneItem() {
        // Clearing first makes index 0 of the log this placement's cast.
        SkillExecutor.clearCastLog();
        Block block = place(0, "Stone");
        // Stone's Id 1 shows up as note=1, with the harp instrument and powered=false.
        assertEquals("minecraft:note_block[instrument=harp,note=1,powered=false]", block.getBlockData().getAsString());
        assertEquals(1, player.getInventory().getItemInMainHand().getAmount());
        SkillCastRecord cast = SkillExecutor.getCastLog().get(0);
        assertTrue(cast.line().contains("placed") && cast.trigger().equals("BLOCK_PLACE"), cast.toString());

        // A vanilla block placed from the off hand is left to vanilla
        Block above = block.getRelative(BlockFace.UP);
        BlockPlaceEvent offHand = new BlockPlaceEvent(above, above.getState(), block, new ItemStack(Material.DIRT), player, true, EquipmentSlot.OFF_HAND);
        Bukkit.getPluginManager().callEvent(offHand);
        assertFalse(offHand.isCancelled());
    }

    @Test
    void tripwireBlockWithItsOwnModelAndNoGenerationPlaces() {
        Block block = place(14, "Wire");
        assertEquals(Material.TRIPWIRE, block.getType());
        // The placed tripwire must resolve back to Wire's block data even though Wire names its
        // own model and this test never runs the generator.
        assertSame(MythicCrucible.inst().getItemManager().getItem("Wire").orElseThrow().getBlockData(), manager().getBlockFromBlock(block).orElseThrow());
    }

    @Test
    void breakingDropsTheItemInsteadOfTheNoteBlock() {
        Block block = place(2, "Stone");
        // An empty hand: Stone lists no Tools, so it still drops itself, whereas Ore in the next
        // test drops nothing when broken bare-handed.
        player.getInventory().setItemInMainHand(null);
        assertTrue(player.breakBlock(block));
        assertEquals(Material.AIR, block.getType());
        List<ItemStack> drops = dropsAt(block);
        assertEquals(1, drops.size(), drops.toString());
        assertTrue(isItem(drops.get(0), "Stone"));
    }

    @Test
    void blockBrokenWithoutItsToolDropsNothing() {
        Block block = place(12, "Ore");
        player.getInventory().setItemInMainHand(null);
        assertTrue(player.breakBlock(block));
        assertTrue(dropsAt(block).isEmpty());
    }

    @Test
    void blockThatRequiresNoToolDropsWhenBrokenBareHanded() {
        Block block = place(16, "Gravel");
        player.getInventory().setItemInMainHand(null);
        assertTrue(player.breakBlock(block));
        // RequireToolForDrops false lets the bare-handed break drop, and the Drops list takes the
        // item's place, so the only drop is one flint.
        assertEquals(List.of(Material.FLINT), dropsAt(block).stream().map(ItemStack::getType).toList());
    }

    @Test
    void explosionStrongerThanTheBlastResistanceDestroysTheBlock() {
        Block block = place(18, "Ore");
        // A yield of 1 is a power-1 blast, below the resistance of 2: the block stays
        var weak = new EntityExplodeEvent(player, block.getLocation(), new ArrayList<>(List.of(block)), 1F);
        Bukkit.getPluginManager().callEvent(weak);
        // An empty block list means the listener took the block out of the explosion, so it is
        // left standing.
        assertTrue(weak.blockList().isEmpty());
        // TNT's yield of 1/4 is a power-4 blast
        var tnt = new EntityExplodeEvent(player, block.getLocation(), new ArrayList<>(List.of(block)), 0.25F);
        Bukkit.getPluginManager().callEvent(tnt);
        // Power 4 exceeds the resistance of 2, so the block stays in the list and is turned to
        // air.
        assertEquals(List.of(block), tnt.blockList());
        assertEquals(Material.AIR, block.getType());
    }

    @Test
    void hardBlockIsMinedAtTheCustomSpeedWithItsTool() {
        Block block = place(4, "Ore");
        player.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_PICKAXE));
        BlockDamageEvent damage = new BlockDamageEvent(player, block, player.getInventory().getItemInMainHand(), false);
        Bukkit.getPluginManager().callEvent(damage);
        // Cancelling the damage event and setting the base break speed to 0 stop vanilla mining,
        // so only the plug-in's own progress can break the block.
        assertTrue(damage.isCancelled());
        assertEquals(0, player.getAttribute(Attribute.BLOCK_BREAK_SPEED).getBaseValue());
        // With hardness 1 and the diamond pickaxe's 8, the block must still stand after 5 ticks
        // and be gone after 15 in total; the break speed is then back to 1 and the Ore item drops.
        server.tick(5);
        // A MUSHROOM_BLOCK type places as a brown mushroom block.
        assertEquals(Material.BROWN_MUSHROOM_BLOCK, block.getType());
        server.tick(10);
        assertEquals(Material.AIR, block.getType());
        assertEquals(1, player.getAttribute(Attribute.BLOCK_BREAK_SPEED).getBaseValue());
        assertTrue(isItem(dropsAt(block).get(0), "Ore"));
    }

    @Test
    void changingTheBlockBelowKeepsTheNoteBlockState() {
        Block block = place(6, "Stone");
        String state = block.getBlockData().getAsString();
        // In vanilla a note block's instrument follows the block beneath it, so sand below would
        // change the state; the full state string, instrument included, must stay the same.
        block.getRelative(BlockFace.DOWN).setType(Material.SAND);
        assertEquals(state, block.getBlockData().getAsString());
    }

    @Test
    void blockStateAndModelFilesAreWritten() throws Exception {
        // Runs the generator directly; its files land under generation/resource_pack/assets in the
        // host folder.
        manager().getGenerator().generate();
        File assets = new File(TestServer.hostFolder(dir), "generation/resource_pack/assets");
        String noteBlock = Files.readString(new File(assets, "minecraft/blockstates/note_block.json").toPath());
        assertTrue(noteBlock.contains("instrument=harp,note=1,powered=false"), noteBlock);
        assertTrue(new File(assets, "minecraft/blockstates/brown_mushroom_block.json").isFile());
        // The model goes under the mythic namespace and is named after the note block and its Id.
        assertTrue(new File(assets, "mythic/models/block/noteblock_1.json").isFile());
    }

    @Test
    void middleClickSelectsTheHotbarSlotHoldingTheItem() {
        Block block = place(8, "Stone");
        player.getInventory().setItemInMainHand(null);
        player.getInventory().setItem(5, stack("Stone", 1));
        // Standing one block above the centre of the placed block with pitch 90, the player looks
        // straight down at it.
        player.teleport(new Location(world, 8.5, block.getY() + 1, 0.5, 0, 90));
        PlayerPickItemEvent pick = new PlayerPickItemEvent(player, 0, 5);
        Bukkit.getPluginManager().callEvent(pick);
        // The event is cancelled and the held slot switches to 5, where the Stone item sits.
        assertTrue(pick.isCancelled());
        assertEquals(5, player.getInventory().getHeldItemSlot());
        // Slot 0 is selected again so later tests hold what they put in the main hand.
        player.getInventory().setHeldItemSlot(0);
    }

    @Test
    void placedBlockRunsItsRandomTickSkill() {
        place(10, "Ore");
        SkillExecutor.clearCastLog();
        // Ticking one more than the main clock interval lets at least one full clock pass run, and
        // Ore's ~onRandomTick:1 skill then fires.
        server.tick(MythicBukkit.inst().getConfiguration().getClockIntervalMain() + 1);
        assertTrue(SkillExecutor.getCastLog().stream().anyMatch(c -> c.line().contains("tick") && c.trigger().contains("RANDOM_TICK")),
                SkillExecutor.getCastLog().toString());
    }

    @Test
    void worldEditPatternNamesTheCustomBlock() {
        // The mythic: prefix with the item's internal name parses to the same note block state
        // that the Stone item places.
        var block = WorldEdit.getInstance().getBlockFactory().parseFromInput("mythic:Stone", new ParserContext());
        assertEquals("minecraft:note_block[instrument=harp,note=1,powered=false]", block.getBlockData().getAsString());
    }
}
