/*
 * Integration tests that start a server with a Chair and a red paint brush, then act as players by
 * firing interact events to place, sit on, rotate, paint, store items in and break the chair.
 * placeChair is the shared setup: it lays stone, gives the player two chairs, right-clicks the
 * stone and waits six ticks. click fires a PlayerInteractEvent on the main thread using whatever
 * the player holds at that moment, so tests set the main hand before clicking. near searches a box
 * reaching one block from a block's centre, which finds a chair's display, its dropped items or,
 * one block lower, its seat.
 */
package io.lumine.mythiccrucible;

import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.skills.SkillExecutor;
import io.lumine.mythiccrucible.items.furniture.Furniture;
import io.lumine.mythiccrucible.items.furniture.FurnitureManager;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A player places, uses, paints and breaks furniture through the furniture listeners. */
class FurnitureTest {

    @TempDir
    static File dir;

    static World world;
    /**
     * Each chair is laid 4 blocks further along x on row z = 10, so the search boxes used by near
     * around neighbouring chairs never overlap.
     */
    static int nextX = 0;

    @BeforeAll
    static void start() throws Exception {
        // A Health of 1 lets one left click break the chair. The seat sits half a block up. The
        // interact skill only logs a message, while cancelevent on block sit keeps a player from
        // being seated that way. The brush colour 255,0,0 is checked later as #ff0000.
        TestServer.write(TestServer.hostFolder(dir), "items/furniture.yml", """
                Chair:
                  Id: PAPER
                  Type: FURNITURE
                  Furniture:
                    Model: 1
                    Health: 1
                    Colorable: true
                    Barriers:
                    - 0,0,0
                    Seats:
                    - 0,0.5,0
                  FurnitureSkills:
                  - message{m=sat} ~onInteract
                  - cancelevent ~onBlockSit
                Brush:
                  Id: LEATHER_HELMET
                  Type: PAINT_BRUSH
                  Color: 255,0,0
                """);
        TestServer.start(dir);
        // Bukkit's static accessors are used throughout this class instead of a stored server
        // field.
        world = Bukkit.getWorlds().get(0);
    }

    @AfterAll
    static void stop() {
        TestServer.stop();
    }

    static FurnitureManager manager() {
        return MythicCrucible.inst().getItemManager().getFurnitureManager();
    }

    /**
     * Builds a Bukkit stack of the named item with the given amount, through the same item
     * generation a drop would use.
     */
    static ItemStack item(String name, int amount) {
        return BukkitAdapter.adapt(MythicBukkit.inst().getItemManager().getItem(name).orElseThrow().generateItemStack(amount));
    }

    static void click(Player player, Action action, Block block, BlockFace face) {
        // The held stack is read when the event is built, so an empty hand turns the click into a
        // plain use of the chair rather than another placement.
        Bukkit.getServer().runOnMain(() -> Bukkit.getPluginManager().callEvent(
                new PlayerInteractEvent(player, action, player.getInventory().getItemInMainHand(), block, face, EquipmentSlot.HAND)));
    }

    /** A player holding two chairs right-clicks the top of a stone block; returns the chair's block. */
    static Block placeChair(Player player) {
        Block ground = world.getBlockAt(nextX, 64, 10);
        // The chairs step 4 blocks apart: x = 0, 4, 8 and so on.
        nextX += 4;
        ground.setType(Material.STONE);
        // The stack holds two chairs, so exactly one remaining afterwards shows that a placement
        // uses up one item.
        player.getInventory().setItemInMainHand(item("Chair", 2));
        click(player, Action.RIGHT_CLICK_BLOCK, ground, BlockFace.UP);
        // Six ticks let the placement spawn the display, the barrier and the seat before callers
        // inspect them.
        Bukkit.getServer().tick(6);
        return ground.getRelative(BlockFace.UP);
    }

    static List<Entity> near(Block block, Class<? extends Entity> type) {
        // The box reaches one block each way from the centre, so it covers the block itself plus
        // its immediate neighbours.
        return world.getNearbyEntities(block.getLocation().toCenterLocation(), 1, 1, 1).stream().filter(type::isInstance).toList();
    }

    @Test
    void rightClickWithFurnitureItemPlacesItAndUsesOneItem() {
        Player player = Bukkit.getServer().joinPlayer("placer");
        Block block = placeChair(player);

        ItemDisplay display = (ItemDisplay) near(block, ItemDisplay.class).get(0);
        assertEquals("Chair", manager().getFurniture(display).orElseThrow().getFurnitureData().getItem().getInternalName());
        assertEquals(1, display.getItemStack().getItemMeta().getCustomModelData());
        assertEquals(Material.BARRIER, block.getType());
        assertTrue(manager().getFurniture(block).isPresent());
        // The stack dropped from 2 to 1, so one chair was used by the placement.
        assertEquals(1, player.getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void rightClickSeatsAndRunsInteractSkillsSneakingRotatesLeftClickBreaksAndDropsTheItem() {
        Player player = Bukkit.getServer().joinPlayer("sitter");
        Block block = placeChair(player);
        // With an empty hand, the right click that follows interacts with the chair instead of
        // placing another one.
        player.getInventory().setItemInMainHand(null);
        SkillExecutor.clearCastLog();

        click(player, Action.RIGHT_CLICK_BLOCK, block, BlockFace.UP);
        assertTrue(SkillExecutor.getCastLog().stream().anyMatch(c -> c.line().startsWith("message{m=sat}")), SkillExecutor.getCastLog().toString());
        // The seat's armor stand is searched for around the block below the chair, and the
        // clicking player must now ride it.
        assertTrue(near(block.getRelative(BlockFace.DOWN), org.bukkit.entity.ArmorStand.class).get(0).getPassengers().contains(player));

        float yaw = near(block, ItemDisplay.class).get(0).getLocation().getYaw();
        // Rotation needs this permission and happens when the player right-clicks while sneaking.
        // The yaw recorded before the click must differ afterwards.
        player.addPermission("mythiccrucible.furniture.rotate");
        player.setSneaking(true);
        click(player, Action.RIGHT_CLICK_BLOCK, block, BlockFace.UP);
        assertNotEquals(yaw, near(block, ItemDisplay.class).get(0).getLocation().getYaw());

        // The chair has a single health point, so this hit breaks it. The barrier then becomes
        // air, and exactly one stack similar to a fresh Chair drops.
        click(player, Action.LEFT_CLICK_BLOCK, block, BlockFace.UP);
        assertTrue(near(block, ItemDisplay.class).isEmpty());
        assertEquals(Material.AIR, block.getType());
        List<Entity> drops = near(block, Item.class);
        assertEquals(1, drops.size());
        assertTrue(((Item) drops.get(0)).getItemStack().isSimilar(item("Chair", 1)));
    }

    @Test
    void rightClickingTheSeatRunsSitSkillsAndOneThatCancelsLeavesThePlayerStanding() {
        // The chair is placed by a different player, and the player who clicks has never held it.
        Block block = placeChair(Bukkit.getServer().joinPlayer("carpenter"));
        Player player = Bukkit.getServer().joinPlayer("stander");
        Entity seat = near(block.getRelative(BlockFace.DOWN), org.bukkit.entity.ArmorStand.class).get(0);
        SkillExecutor.clearCastLog();

        // The click targets the seat entity directly rather than the chair's block. The
        // cancelevent skill must run, and the player must stay off the seat.
        Bukkit.getServer().runOnMain(() -> Bukkit.getPluginManager().callEvent(new PlayerInteractEntityEvent(player, seat, EquipmentSlot.HAND)));
        assertTrue(SkillExecutor.getCastLog().stream().anyMatch(c -> c.line().startsWith("cancelevent")), SkillExecutor.getCastLog().toString());
        assertFalse(seat.getPassengers().contains(player));
    }

    @Test
    void aProtectionListenerThatCancelsTheBarrierPlacementKeepsTheItem() {
        Player player = Bukkit.getServer().joinPlayer("guest");
        Listener protection = new Listener() {
            @EventHandler
            public void onPlace(BlockPlaceEvent event) {
                // Cancelling every block place also cancels the barrier that furniture placement
                // lays down.
                event.setCancelled(true);
            }
        };
        Bukkit.getPluginManager().registerEvents(protection, MythicCrucible.inst());
        Block block = placeChair(player);
        // The listener is removed right after the placement, because the server is shared and
        // later tests would otherwise be unable to place anything.
        HandlerList.unregisterAll(protection);

        assertTrue(near(block, ItemDisplay.class).isEmpty());
        assertEquals(Material.AIR, block.getType());
        // After the cancelled placement, the player still holds both chairs, no display was
        // spawned and the block stayed air.
        assertEquals(2, player.getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void hittingWithAPaintBrushColoursTheFurnitureAndWearsTheBrush() {
        Player player = Bukkit.getServer().joinPlayer("painter");
        Block block = placeChair(player);
        player.getInventory().setItemInMainHand(item("Brush", 1));

        // A left click with the brush paints the chair instead of damaging it, so the chair
        // survives despite having only 1 health.
        click(player, Action.LEFT_CLICK_BLOCK, block, BlockFace.UP);
        Furniture furniture = manager().getFurniture(block).orElseThrow();
        assertEquals("#ff0000", furniture.getColor().toHexString().toLowerCase());
        // The brush is a leather helmet, and each painting adds one point of damage, so after one
        // use its damage is 1.
        assertEquals(1, ((Damageable) player.getInventory().getItemInMainHand().getItemMeta()).getDamage());
    }

    @Test
    void furnitureInventoryIsSavedWhenTheLastViewerClosesAndDroppedOnBreak() {
        Player player = Bukkit.getServer().joinPlayer("keeper");
        Block block = placeChair(player);
        player.getInventory().setItemInMainHand(null);
        Furniture furniture = manager().getFurniture(block).orElseThrow();

        // The inventory is named Chest with 9 slots. It is registered as open for this player
        // before the player views it, so that closing it can be tracked.
        Inventory inv = furniture.getInventory("Chest", 9);
        manager().registerOpenFurnitureInventory(BukkitAdapter.adapt(player), furniture, inv);
        player.openInventory(inv);
        inv.addItem(new ItemStack(Material.DIAMOND, 3));
        // The player closes the view on the main thread. As the last viewer, this saves the
        // contents, so reopening the Chest shows the 3 diamonds in slot 0.
        Bukkit.getServer().runOnMain(player::closeInventory);
        assertTrue(furniture.hasInventory());
        assertEquals(3, furniture.getInventory("Chest", 9).getItem(0).getAmount());

        // The hand was emptied earlier, so this left click breaks the chair, and its stored
        // diamonds must drop next to it.
        click(player, Action.LEFT_CLICK_BLOCK, block, BlockFace.UP);
        assertTrue(near(block, Item.class).stream().anyMatch(e -> ((Item) e).getItemStack().getType() == Material.DIAMOND));
    }
}
