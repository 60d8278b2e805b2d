/*
 * Integration tests that boot one test server for the whole class from a temporary folder holding
 * a furniture item file and three plugin jars (WorldEdit, Nexo, ModelEngine). The tests then drive
 * timers, random ticks, chunk reloads, deaths, connected models, state changes, WorldEdit edits,
 * Nexo items and ModelEngine placement through the running plugin. Every placement goes through
 * the shared place helpers: they lay a stone block, teleport the player, fire a right-click event
 * on the main thread, wait six ticks and look up the entity that appeared above the stone. The
 * static nextX counter moves each auto-placed piece 40 blocks further along x, so lookups by block
 * or nearby entity only see that test's furniture.
 */
package io.lumine.mythiccrucible;

import com.nexomc.nexo.api.NexoItems;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BlockState;
import com.ticxo.modelengine.api.ModelEngineAPI;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.skills.SkillExecutor;
import io.lumine.mythiccrucible.items.furniture.Furniture;
import io.lumine.mythiccrucible.items.furniture.FurnitureDataKeys;
import io.lumine.mythiccrucible.items.furniture.FurnitureManager;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Light;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.GlowItemFrame;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import static org.junit.jupiter.api.Assertions.*;

/** Tracked furniture (timers, random ticks, variables), kill messages, connections, states, WorldEdit, ModelEngine. */
class FurnitureExtrasTest {

    /**
     * JUnit creates one folder for the whole class, and start writes the item file and the plugin
     * jars into it before the server boots from it.
     */
    @TempDir
    static File dir;
    /**
     * Assigned once in start and shared by every test and helper; place uses it to run events on
     * the main thread and to advance ticks.
     */
    static Server server;
    static World world;
    /**
     * Advanced by 40 on each automatic placement, so successive pieces stand at x = 0, 40, 80 and
     * so on. Test order is not fixed, so a given test's x varies, but no two placements share a
     * spot.
     */
    static int nextX = 0;

    @BeforeAll
    static void start() throws Exception {
        // Lamp combines a barrier, a level-15 light one block above it, a kill message, an int
        // variable starting at 3 and a Broken state whose empty Lights list removes the light. Its
        // skills fire on a 10-tick timer, on every random tick and on a state change. Lantern is
        // an item frame with 3 health and a Lit state that makes the frame glow. Gem points at the
        // Nexo id ruby. Statue uses a ModelEngine model.
        TestServer.write(TestServer.hostFolder(dir), "items/furniture.yml", """
                Lamp:
                  Id: PAPER
                  Type: FURNITURE
                  Furniture:
                    Model: 1
                    Barriers:
                    - 0,0,0
                    Lights:
                    - 0,1,0 15
                    KillMessages:
                    - was crushed by a lamp
                    Variables:
                      uses: int/3
                    States:
                      Broken:
                        Model: 2
                        Lights: []
                  FurnitureSkills:
                  - message{m=timer} ~onTimer:10
                  - message{m=random} ~onRandomTick:1
                  - message{m=changed} ~onFurnitureStateChange
                Bench:
                  Id: PAPER
                  Type: FURNITURE
                  Furniture:
                    Model: 3
                    ConnectionModels:
                      Default: bench
                      Left: bench_left
                      Right: bench_right
                Lantern:
                  Id: PAPER
                  Type: FURNITURE
                  Furniture:
                    Type: ITEM_FRAME
                    Model: 4
                    Health: 3
                    Barriers:
                    - 0,0,0
                    States:
                      Lit:
                        GlowingFrame: true
                Gem:
                  Id: PAPER
                  NexoId: ruby
                Statue:
                  Id: PAPER
                  Type: FURNITURE
                  Furniture:
                    Type: MODEL_ENGINE
                    Model: statue
                """);
        // WorldEdit is present: a plug-in jar holding only its plugin.yml (the stand-in main class).
        new File(dir, "plugins").mkdirs();
        try (var jar = new JarOutputStream(new FileOutputStream(new File(dir, "plugins/WorldEdit.jar")))) {
            jar.putNextEntry(new ZipEntry("plugin.yml"));
            // The descriptor gives only a name, a main class and a version; the jar carries no
            // classes of its own.
            jar.write("name: WorldEdit\nmain: com.sk89q.worldedit.bukkit.WorldEditPlugin\nversion: 1\n".getBytes());
        }
        // Nexo is present too, with one item.
        try (var jar = new JarOutputStream(new FileOutputStream(new File(dir, "plugins/Nexo.jar")))) {
            jar.putNextEntry(new ZipEntry("plugin.yml"));
            jar.write("name: Nexo\nmain: com.nexomc.nexo.NexoPlugin\nversion: 1\n".getBytes());
        }
        // ModelEngine is present: a jar holding the stand-in's plugin.yml, as the README says.
        try (var jar = new JarOutputStream(new FileOutputStream(new File(dir, "plugins/ModelEngine.jar")));
             var yml = FurnitureExtrasTest.class.getResourceAsStream("/modelengine/plugin.yml")) {
            jar.putNextEntry(new ZipEntry("plugin.yml"));
            yml.transferTo(jar);
        }
        // Registered under ruby, the id the Gem item names in NexoId. The Gem test expects exactly
        // this diamond and its custom model data of 9.
        var ruby = new ItemStack(Material.DIAMOND);
        ruby.editMeta(meta -> meta.setCustomModelData(9));
        NexoItems.register("ruby", ruby);
        // Called only after the item file and all three jars are in place, because this call boots
        // the server from dir.
        server = TestServer.start(dir);
        world = server.getWorlds().get(0);
    }

    @AfterAll
    static void stop() {
        TestServer.stop();
    }

    static FurnitureManager manager() {
        return MythicCrucible.inst().getItemManager().getFurnitureManager();
    }

    /** The player, facing south, right-clicks the top of a stone block holding the furniture item. */
    static ItemDisplay place(Player player, String item, Block ground) {
        return place(player, item, ground, ItemDisplay.class);
    }

    /**
     * The frame class picks which entity type counts as the placed piece: ItemDisplay by default,
     * ItemFrame for the Lantern and ArmorStand for the Statue. This overload does not touch nextX,
     * so callers that pass fixed ground (x 500, 1000) choose their own spot.
     */
    static <T extends Entity> T place(Player player, String item, Block ground, Class<T> frame) {
        ground.setType(Material.STONE);
        // For ground at (0, 64, 20) the player stands at (0.5, 65, 17.5), centred on the block in
        // x and two and a half blocks north of it, with yaw 0 and pitch 0.
        player.teleport(new Location(world, ground.getX() + 0.5, 65, ground.getZ() - 2.5, 0, 0));
        player.getInventory().setItemInMainHand(BukkitAdapter.adapt(MythicBukkit.inst().getItemManager().getItem(item).orElseThrow().generateItemStack(1)));
        // The interact event carries the held stack and the clicked UP face, which is the input
        // the placement listener reacts to.
        server.runOnMain(() -> Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK,
                player.getInventory().getItemInMainHand(), ground, BlockFace.UP, EquipmentSlot.HAND)));
        // Six ticks give the placement time to spawn its entities before the search runs.
        server.tick(6);
        Block block = ground.getRelative(BlockFace.UP);
        // The 0.5 half-size box around the centre of the block above the ground covers only that
        // one block. orElseThrow fails the test when no entity of the requested type spawned
        // there.
        return world.getNearbyEntities(block.getLocation().toCenterLocation(), 0.5, 0.5, 0.5).stream()
                .filter(frame::isInstance).map(frame::cast).findFirst().orElseThrow();
    }

    static ItemDisplay place(Player player, String item) {
        // The ground is taken at the current nextX, which then moves on by 40, so the next
        // automatic placement cannot land next to this one.
        Block ground = world.getBlockAt(nextX, 64, 20);
        nextX += 40;
        return place(player, item, ground);
    }

    @Test
    void trackedFurnitureRunsTimerAndRandomTickSkillsAndKeepsVariablesOverAChunkReload() {
        Player player = server.joinPlayer("tracker");
        ItemDisplay lamp = place(player, "Lamp");
        Furniture furniture = manager().getFurniture(lamp.getUniqueId()).orElseThrow();
        // The uses variable is declared as int/3 and reads back as the string "3".
        assertEquals("3", furniture.getVariables().getString("uses"));

        // The log is cleared so that only skills cast during the following 25 ticks are matched.
        SkillExecutor.clearCastLog();
        // Twenty-five ticks leave room for the 10-tick timer to fire. The random-tick skill has an
        // interval of 1.
        server.tick(25);
        var log = SkillExecutor.getCastLog();
        // The caster must be the item display entity, so the timer skill runs on the furniture
        // itself. The log string is the failure message, which shows every cast when the match
        // fails.
        assertTrue(log.stream().anyMatch(c -> c.line().contains("timer") && c.trigger().contains("TIMER") && c.caster().equals("item display")), log.toString());
        assertTrue(log.stream().anyMatch(c -> c.line().contains("random") && c.trigger().contains("RANDOM_TICK")), log.toString());

        // The new value, 7, differs from the configured 3, so finding it after the reload shows
        // the value was restored rather than rebuilt from the item's defaults.
        furniture.getVariables().putInt("uses", 7);
        var chunk = lamp.getLocation().getChunk();
        server.runOnMain(() -> world.unloadChunk(chunk.getX(), chunk.getZ()));
        // While the chunk is unloaded, the manager no longer returns furniture for the lamp's
        // UUID.
        assertTrue(manager().getFurniture(lamp.getUniqueId()).isEmpty());
        server.runOnMain(() -> world.loadChunk(chunk.getX(), chunk.getZ()));
        assertEquals("7", manager().getFurniture(lamp.getUniqueId()).orElseThrow().getVariables().getString("uses"));
    }

    @Test
    void aPlayerKilledByFurnitureGetsItsKillMessage() {
        Player player = server.joinPlayer("victim");
        ItemDisplay lamp = place(player, "Lamp");
        // The last damage comes from the lamp entity itself, so the death listener can trace the
        // kill back to a piece of furniture.
        player.setLastDamageCause(new EntityDamageByEntityEvent(lamp, player, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 20));
        var death = new PlayerDeathEvent(player, new ArrayList<ItemStack>(), 0, "victim died");
        server.runOnMain(() -> Bukkit.getPluginManager().callEvent(death));
        // The check uses contains, so the listener may either keep the original "victim died" text
        // or replace it, as long as the configured kill message appears.
        assertTrue(death.getDeathMessage().contains("was crushed by a lamp"), death.getDeathMessage());
    }

    @Test
    void benchesSideBySideTakeTheirEndModels() {
        Player player = server.joinPlayer("builder");
        // The benches sit at a fixed spot far from the nextX row. The second bench is placed one
        // block east of the first, so the two are neighbours.
        Block ground = world.getBlockAt(500, 64, 20);
        ItemDisplay left = place(player, "Bench", ground);
        ItemDisplay right = place(player, "Bench", ground.getRelative(BlockFace.EAST));
        // The extra ticks let the first bench update its model after its neighbour appears.
        server.tick(3);
        // The configured names have no namespace, so they come back under minecraft, for example
        // bench_right becoming minecraft:bench_right. The east bench takes the Right model and the
        // west bench takes the Left model.
        assertEquals("minecraft:bench_right", right.getItemStack().getItemMeta().getItemModel().toString());
        assertEquals("minecraft:bench_left", left.getItemStack().getItemMeta().getItemModel().toString());
    }

    @Test
    void aNamedStateChangesTheModelTakesItsLightsAwayAndRunsStateChangeSkills() {
        Player player = server.joinPlayer("switcher");
        ItemDisplay lamp = place(player, "Lamp");
        // The Lamp's light is configured at offset 0,1,0 with level 15, so the block above the
        // lamp's own block must be a Light at level 15 before the state change.
        Block light = lamp.getLocation().getBlock().getRelative(BlockFace.UP);
        assertEquals(15, ((Light) light.getBlockData()).getLevel());
        Furniture furniture = manager().getFurniture(lamp).orElseThrow();

        SkillExecutor.clearCastLog();
        // The state change runs on the main thread. Broken sets Model 2 and an empty Lights list,
        // so the custom model data becomes 2 and the light block turns to air.
        server.runOnMain(() -> furniture.setState(furniture.getFurnitureData().getStates().get("Broken")));
        assertEquals(2, lamp.getItemStack().getItemMeta().getCustomModelData());
        assertEquals(Material.AIR, light.getType());
        assertEquals("Broken", furniture.getState().getId());
        assertTrue(SkillExecutor.getCastLog().stream().anyMatch(c -> c.line().contains("changed")), SkillExecutor.getCastLog().toString());
    }

    @Test
    void aStateThatMakesTheItemFrameGlowRespawnsItKeepingStateHealthAndLastHit() {
        Player player = server.joinPlayer("lighter");
        Block ground = world.getBlockAt(nextX, 64, 20);
        nextX += 40;
        place(player, "Lantern", ground, ItemFrame.class);
        Block block = ground.getRelative(BlockFace.UP);
        // With an empty hand, the left click that follows is an ordinary hit on the furniture.
        player.getInventory().setItemInMainHand(null);
        server.runOnMain(() -> Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, null, block, BlockFace.UP, EquipmentSlot.HAND)));
        // The lookup succeeds, so one hit did not destroy a Lantern that has 3 health.
        Furniture furniture = manager().getFurniture(block).orElseThrow();

        server.runOnMain(() -> furniture.setState(furniture.getFurnitureData().getStates().get("Lit")));
        // The furniture is looked up again by block, because the glowing frame is a new entity
        // that replaces the one held before the state change.
        Furniture again = manager().getFurniture(block).orElseThrow();
        assertInstanceOf(GlowItemFrame.class, again.getFrame());
        assertEquals("Lit", again.getState().getId());
        var data = again.getFrame().getPersistentDataContainer();
        // The new frame still shows a health of 2, the configured 3 minus the single hit.
        assertEquals(2, data.get(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER));
        assertTrue(data.has(FurnitureDataKeys.FURNITURE_LAST_HIT, PersistentDataType.LONG));
    }

    @Test
    void aWorldEditChangeOverFurnitureTakesTheFurnitureDown() throws Exception {
        Player player = server.joinPlayer("editor");
        ItemDisplay lamp = place(player, "Lamp");
        Block block = lamp.getLocation().getBlock();
        var session = new EditSession(com.sk89q.worldedit.bukkit.BukkitAdapter.adapt(world));
        // runOnMain takes a Runnable, which cannot throw checked exceptions. Any failure from
        // setBlock is therefore stored here and asserted back on the test thread.
        AtomicReference<Exception> failure = new AtomicReference<>();
        server.runOnMain(() -> {
            try {
                // The edit targets the lamp's own block, which holds its barrier, and replaces it
                // with stone.
                session.setBlock(BlockVector3.at(block.getX(), block.getY(), block.getZ()), new BlockState(Material.STONE.createBlockData()));
            } catch (Exception e) {
                failure.set(e);
            }
        });
        assertNull(failure.get());
        // The edit removes the furniture entity and the light above it, but the stone written by
        // the edit stays in place.
        assertFalse(lamp.isValid());
        assertEquals(Material.STONE, block.getType());
        assertEquals(Material.AIR, block.getRelative(BlockFace.UP).getType());
        assertTrue(manager().getFurniture(block).isEmpty());
    }

    @Test
    void anItemWithANexoIdIsTheNexoItemTaggedAsTheCrucibleItem() {
        // The stack is built from the Nexo ruby, so it is a diamond with model data 9. The manager
        // must still resolve it to Gem, so the generated stack carries Crucible's own
        // identification as well.
        ItemStack gem = BukkitAdapter.adapt(MythicBukkit.inst().getItemManager().getItem("Gem").orElseThrow().generateItemStack(1));
        assertEquals(Material.DIAMOND, gem.getType());
        assertEquals(9, gem.getItemMeta().getCustomModelData());
        assertEquals("Gem", MythicCrucible.inst().getItemManager().getItem(gem).orElseThrow().getInternalName());
    }

    @Test
    void modelEngineFurniturePlacesWithItsModel() {
        Player player = server.joinPlayer("sculptor");
        // The Statue is placed at its own fixed spot, and the placed piece is an armor stand
        // rather than an item display.
        ArmorStand statue = place(player, "Statue", world.getBlockAt(1000, 64, 20), ArmorStand.class);
        assertTrue(manager().getFurniture(statue).isPresent());
        assertNotNull(ModelEngineAPI.getModeledEntity(statue));
        // The whole console log is the failure message, so any warning about a missing model is
        // shown when this assertion fails.
        assertFalse(TestServer.console().contains("Furniture model not found"), TestServer.console());
    }
}
