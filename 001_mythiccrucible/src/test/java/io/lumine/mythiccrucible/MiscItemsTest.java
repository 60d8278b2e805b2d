/*
 * Runs item features against a live test server. start writes one items file with eight items,
 * each turning on a single feature, and starts the shared TestServer once for the whole class.
 * Each test joins a player under its own name, builds the event a client action would raise, and
 * fires it on the main thread through call. It then asserts what the plugin's listeners left on
 * the event, the player, the inventory or the dropped entity. All tests share one server, so their
 * state is kept apart by player name, and the skill cast log is cleared before it is counted.
 */
package io.lumine.mythiccrucible;

import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.skills.SkillExecutor;
import io.lumine.mythiccrucible.items.bags.Bag;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Bags, keep-on-death, infinite bows, ammo and the item options, as a joined player drives them. */
class MiscItemsTest {

    @TempDir
    static File dir;

    @BeforeAll
    static void start() throws Exception {
        TestServer.write(TestServer.hostFolder(dir), "items/misc.yml", """
                Backpack:
                  Id: CHEST
                  Display: Backpack
                  Type: BAG
                  Bag:
                    Size: 9
                Amulet:
                  Id: GOLD_NUGGET
                  Display: Amulet
                  Options:
                    KeepOnDeath: true
                LongBow:
                  Id: BOW
                  Display: Long Bow
                  Options:
                    InfiniteQuiver: true
                Cursed:
                  Id: STICK
                  Display: Cursed
                  Options:
                    PreventDropping: true
                Ashes:
                  Id: GUNPOWDER
                  Display: Ashes
                  Options:
                    DestroyOnDrop: true
                Relic:
                  Id: EMERALD
                  Display: Relic
                  Options:
                    Destroy: true
                Crown:
                  Id: GOLD_INGOT
                  Display: Crown
                  Options:
                    Permission: realm.king
                Gun:
                  Id: IRON_HOE
                  Display: Gun
                  Ammo:
                    Enabled: true
                    Capacity: 1
                    Item: FLINT
                  Skills:
                  - message{m=bang} ~onUse
                """);
        TestServer.start(dir);
    }

    @AfterAll
    static void stop() {
        TestServer.stop();
    }

    static ItemStack item(String name) {
        // Looks up the configured item by name, with orElseThrow failing the test if the YAML did
        // not load it, and adapts one generated stack to a Bukkit ItemStack.
        return BukkitAdapter.adapt(MythicBukkit.inst().getItemManager().getItem(name).orElseThrow().generateItemStack(1));
    }

    /**
     * Dispatches the event on the server's main thread and returns the same object, so a test can
     * read the cancellation flag or any field a listener changed.
     */
    static <T extends Event> T call(T event) {
        Bukkit.getServer().runOnMain(() -> Bukkit.getPluginManager().callEvent(event));
        return event;
    }

    static void rightClick(Player player) {
        // A click in the air has no clicked block or block face, hence the two nulls; the item is
        // whatever is in the main hand at the moment of the call.
        call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, player.getInventory().getItemInMainHand(), null, null, EquipmentSlot.HAND));
    }

    @Test
    void rightClickOpensTheBagAndItsContentsComeBackWhenReopened() {
        Player player = Bukkit.getServer().joinPlayer("hiker");
        player.getInventory().setItemInMainHand(item("Backpack"));
        rightClick(player);
        Inventory bag = player.getOpenInventory().getTopInventory();
        // The open top inventory must belong to the plugin's Bag holder and have the configured
        // Size of 9.
        assertInstanceOf(Bag.class, bag.getHolder());
        assertEquals(9, bag.getSize());

        // The player puts bread into slot 4; the server applies the click after the event.
        call(new InventoryClickEvent(player.getOpenInventory(), InventoryType.SlotType.CONTAINER, 4, ClickType.LEFT, InventoryAction.PLACE_ALL));
        bag.setItem(4, new ItemStack(Material.BREAD, 3));
        Bukkit.getServer().tick(2);
        player.closeInventory();

        // Reopening the same held Backpack must show the 3 bread in slot 4, so the contents have
        // to outlive the close.
        rightClick(player);
        ItemStack bread = player.getOpenInventory().getTopInventory().getItem(4);
        assertEquals(Material.BREAD, bread.getType());
        assertEquals(3, bread.getAmount());
    }

    @Test
    void keepOnDeathItemLeavesTheDropsAndComesBackOnRespawn() {
        Player player = Bukkit.getServer().joinPlayer("mortal");
        // An ArrayList because a listener takes entries out of the drop list; a List.of list is
        // immutable and would throw on removal.
        List<ItemStack> drops = new ArrayList<>(List.of(item("Amulet"), new ItemStack(Material.DIRT)));
        call(new PlayerDeathEvent(player, drops, 0, "mortal died"));
        // Only the Amulet, which has KeepOnDeath, is taken out; the dirt stays as an ordinary
        // drop.
        assertEquals(List.of(Material.DIRT), drops.stream().map(ItemStack::getType).toList());

        call(new PlayerRespawnEvent(player, player.getLocation(), false));
        assertTrue(player.getInventory().containsAtLeast(item("Amulet"), 1));
    }

    @Test
    void infiniteQuiverBowKeepsTheArrowAndTheShotArrowCannotBePickedUp() {
        Player player = Bukkit.getServer().joinPlayer("archer");
        Arrow arrow = player.getWorld().spawn(player.getLocation(), Arrow.class);
        // Force 1f and consumeItem true: the event starts out consuming, so the false result below
        // shows the InfiniteQuiver listener turned consumption off.
        EntityShootBowEvent event = call(new EntityShootBowEvent(player, item("LongBow"), new ItemStack(Material.ARROW), arrow, EquipmentSlot.HAND, 1f, true));
        assertFalse(event.shouldConsumeItem());
        // The spawned arrow is set to creative-only pickup, so a survival player cannot collect it
        // as an extra arrow.
        assertEquals(AbstractArrow.PickupStatus.CREATIVE_ONLY, arrow.getPickupStatus());
    }

    @Test
    void useSpendsAmmoAndReloadsFromTheInventory() {
        Player player = Bukkit.getServer().joinPlayer("gunner");
        Bukkit.getServer().tick(5); // the profile loads a few ticks after joining
        player.getInventory().setItemInMainHand(item("Gun"));
        // Otherwise casts from earlier tests would be counted by bangs.
        SkillExecutor.clearCastLog();
        // Traced with Capacity 1: the first click fires and empties the Gun, and the second finds
        // no FLINT to reload from, so only one bang is logged.
        rightClick(player);
        rightClick(player);
        assertEquals(1, bangs());

        player.getInventory().addItem(new ItemStack(Material.FLINT, 1));
        // With one FLINT now in the inventory, the third click reloads from it and fires, giving 2
        // bangs and using up the flint.
        rightClick(player);
        assertEquals(2, bangs());
        assertFalse(player.getInventory().contains(Material.FLINT));
    }

    static long bangs() {
        // Counts log entries whose skill line starts with the Gun's message skill, so casts of any
        // other skill are ignored.
        return SkillExecutor.getCastLog().stream().filter(c -> c.line().startsWith("message{m=bang}")).count();
    }

    @Test
    void itemOptionsStopDroppingDestroyDroppedItemsLockedItemsAndClickedDestroyItems() {
        Player player = Bukkit.getServer().joinPlayer("owner");
        Item cursed = player.getWorld().dropItem(player.getLocation(), item("Cursed"));
        // PreventDropping cancels the drop of Cursed.
        assertTrue(call(new PlayerDropItemEvent(player, cursed)).isCancelled());

        Item ashes = player.getWorld().dropItem(player.getLocation(), item("Ashes"));
        assertFalse(call(new PlayerDropItemEvent(player, ashes)).isCancelled());
        // DestroyOnDrop lets the drop go through but removes the Item entity, so it is no longer
        // valid.
        assertFalse(ashes.isValid());

        Item crown = player.getWorld().dropItem(player.getLocation(), item("Crown"));
        // The player is not granted realm.king here, so the Crown's drop is cancelled and the
        // dropped entity's stack is cleared to AIR.
        assertTrue(call(new PlayerDropItemEvent(player, crown)).isCancelled());
        assertEquals(Material.AIR, crown.getItemStack().getType());

        player.getInventory().setItem(0, item("Relic"));
        // With no container open, the view is the player's own inventory, where raw slot 36 is
        // hotbar slot 0 holding the Relic; picking it up must destroy it.
        call(new InventoryClickEvent(player.getOpenInventory(), InventoryType.SlotType.QUICKBAR, 36, ClickType.LEFT, InventoryAction.PICKUP_ALL));
        assertFalse(player.getInventory().contains(Material.EMERALD));
    }

    @Test
    void damageReachingTheStacksOwnMaximumBreaksTheItem() {
        Player player = Bukkit.getServer().joinPlayer("digger");
        ItemStack pickaxe = new ItemStack(Material.IRON_PICKAXE, 2);
        Damageable meta = (Damageable) pickaxe.getItemMeta();
        meta.setMaxDamage(30);
        pickaxe.setItemMeta(meta);
        // Damage of 30 against a maximum of 30 reaches the limit; on a stack of 2 only one pickaxe
        // breaks, which leaves an amount of 1.
        Bukkit.getServer().runOnMain(() -> MythicCrucible.inst().getItemManager().getDurabilityListener().damageItem(player, pickaxe, 30));
        assertEquals(1, pickaxe.getAmount());
    }
}
