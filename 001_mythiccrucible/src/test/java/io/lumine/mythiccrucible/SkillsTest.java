/*
 * Writes a Wand with a skill line per trigger and a Blade with its own MaxDurability, puts the
 * Wand in Steve's main hand, and runs 40 ticks. Each test fires a Bukkit event on the main thread
 * and reads the host's skill cast log. That log is cleared before every test, so each test sees
 * only its own casts. fire and casts turn each record into the skill line's first word plus the
 * trigger name.
 */
package io.lumine.mythiccrucible;

import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.skills.SkillCastRecord;
import io.lumine.mythic.core.skills.SkillExecutor;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Item;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Skills on a held item fire on the player's actions (RIGHTCLICK is only for a hand without the item); the "armor" menu button. */
class SkillsTest {

    @TempDir
    static File dir;
    /**
     * Steve, holding the Wand in the main hand for the whole class.
     */
    static Player player;

    @BeforeAll
    static void start() throws Exception {
        // Two lines share ~onUse, so one right click gives two casts; ~onTimer:20 casts once every
        // 20 ticks.
        TestServer.write(TestServer.hostFolder(dir), "items/wand.yml", """
                Wand:
                  Id: STICK
                  Skills:
                  - message{m=attack} ~onAttack
                  - message{m=right} ~onRightClick
                  - message{m=use} ~onUse
                  - cancelevent ~onUse
                  - message{m=sneak} ~onCrouch
                  - message{m=timer} ~onTimer:20
                  - message{m=drop} ~onDrop
                Blade:
                  Id: IRON_SWORD
                  MaxDurability: 500
                  Skills:
                  - message{m=worn} ~onItemDamaged
                  - message{m=broke} ~onItemBreak
                """);
        TestServer.start(dir);
        player = Bukkit.getServer().joinPlayer("Steve");
        Bukkit.getServer().runOnMain(() -> player.getInventory().setItemInMainHand(
                BukkitAdapter.adapt(MythicBukkit.inst().getItemManager().getItem("Wand").orElseThrow().generateItemStack(1))));
        // These ticks run before the first clear, so their timer casts never reach a test.
        Bukkit.getServer().tick(40);
    }

    @AfterAll
    static void stop() {
        TestServer.stop();
    }

    @BeforeEach
    void clear() {
        // The cast log is shared across tests; clearing it keeps counts exact, such as the timer
        // test's two casts.
        SkillExecutor.clearCastLog();
    }

    /** Fires the event on the main thread; the casts it made as "message trigger". */
    static List<String> fire(Event event) {
        // Returns the whole log since the last clear, not only the casts from this event.
        Bukkit.getServer().runOnMain(() -> Bukkit.getPluginManager().callEvent(event));
        return casts();
    }

    static List<String> casts() {
        // A record with line message{m=attack} ~onAttack and trigger ATTACK becomes
        // message{m=attack} ATTACK.
        return SkillExecutor.getCastLog().stream().map(r -> r.line().split(" ")[0] + " " + r.trigger()).toList();
    }

    @Test
    void attackingWithTheItemCastsItsAttackSkill() {
        ArmorStand stand = player.getWorld().spawn(player.getLocation(), ArmorStand.class);
        List<String> casts = fire(new EntityDamageByEntityEvent(player, stand, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 4));
        assertEquals(List.of("message{m=attack} ATTACK"), casts);
    }

    @Test
    void rightClickWithTheItemCastsOnlyItsUseSkillsWhichMayCancelTheClick() {
        // A right click in the air with the Wand in HAND fires the use skills but not
        // ~onRightClick, and cancelevent cancels the click.
        PlayerInteractEvent click = new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR,
                player.getInventory().getItemInMainHand(), null, null, EquipmentSlot.HAND);
        assertEquals(List.of("message{m=use} USE", "cancelevent USE"), fire(click));
        assertTrue(click.isCancelled());
    }

    @Test
    void sneakingCastsTheCrouchSkill() {
        assertEquals(List.of("message{m=sneak} CROUCH"), fire(new PlayerToggleSneakEvent(player, true)));
    }

    @Test
    void droppingTheItemCastsItsDropSkill() {
        // Drops a clone, so the Wand stays in the hand for later tests.
        Item drop = player.getWorld().dropItem(player.getLocation(), player.getInventory().getItemInMainHand().clone());
        assertEquals(List.of("message{m=drop} ITEM_DROP"), fire(new PlayerDropItemEvent(player, drop)));
    }

    @Test
    void aHitWithinTheItemsOwnMaxDurabilityDamagesButDoesNotBreakIt() {
        ItemStack blade = BukkitAdapter.adapt(MythicBukkit.inst().getItemManager().getItem("Blade").orElseThrow().generateItemStack(1));
        Damageable meta = (Damageable) blade.getItemMeta();
        // 245 damage plus the event's 10 makes 255, under the Blade's MaxDurability of 500, so
        // ~onItemDamaged fires and ~onItemBreak does not.
        meta.setDamage(245);
        blade.setItemMeta(meta);
        fire(new PlayerItemDamageEvent(player, blade, 10));
        // Compares whole lines, with the trigger as written in the file.
        assertEquals(List.of("message{m=worn} ~onItemDamaged"), SkillExecutor.getCastLog().stream().map(SkillCastRecord::line).toList());
    }

    @Test
    void timerSkillsRunOnTheClock() {
        // At one cast per 20 ticks, 40 ticks give exactly two timer casts.
        Bukkit.getServer().tick(40);
        assertEquals(List.of("message{m=timer} TIMER", "message{m=timer} TIMER"), casts());
    }

    @Test
    void armorMenuButtonWearsTheCursorItem() {
        // Nine-slot menu with an iron helmet in slot 0 and a golden helmet on the cursor.
        Inventory menu = Bukkit.createInventory(null, 9);
        menu.setItem(0, new ItemStack(Material.IRON_HELMET));
        InventoryView view = player.openInventory(menu);
        player.setItemOnCursor(new ItemStack(Material.GOLDEN_HELMET));
        // The button function named armor from the host's menu manager; orElseThrow fails the test
        // if there is none.
        var button = MythicBukkit.inst().getMenuManager().createButtonFunction("armor").orElseThrow();
        Bukkit.getServer().runOnMain(() -> assertTrue(button.onClick(player,
                new InventoryClickEvent(view, InventoryType.SlotType.CONTAINER, 0, ClickType.LEFT, InventoryAction.SWAP_WITH_CURSOR))));
        // The golden helmet is worn and the cursor is empty after the click.
        assertEquals(Material.GOLDEN_HELMET, player.getEquipment().getHelmet().getType());
        assertTrue(player.getItemOnCursor().getType().isAir());
        player.closeInventory();
    }
}
