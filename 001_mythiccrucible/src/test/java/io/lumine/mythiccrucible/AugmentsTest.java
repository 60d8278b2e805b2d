/*
 * Exercises augments end to end against a test server. A one-time setup writes item, stat, augment
 * and lore-template files into a temporary host folder, starts the server and joins one player
 * whom every test shares. Most tests build stacks through the item manager, then act through real
 * events (inventory clicks, held-item changes, damage) or the augmentation manager's listener.
 * They read the results back from the item's persistent data, its lore and the skill cast log.
 */
package io.lumine.mythiccrucible;

import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.constants.ItemKeys;
import io.lumine.mythic.core.constants.MobKeys;
import io.lumine.mythiccrucible.items.ItemDataKeys;
import io.lumine.mythiccrucible.items.augments.AugmentListener;
import org.bukkit.Bukkit;
import io.lumine.mythic.core.skills.SkillExecutor;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Augments: dragged onto items from the cursor, sockets, removers, the API and item updates. */
class AugmentsTest {

    /**
     * Static, so one folder serves the whole class and the server started in it outlives each
     * test.
     */
    @TempDir
    static File dir;

    /**
     * Shared by every test. Helpers overwrite slot 9 and the cursor on each use, while the remover
     * test clears the whole inventory.
     */
    static Player player;

    /**
     * Every pack and config file must be written before TestServer.start, which loads them; files
     * added later would not be seen.
     */
    @BeforeAll
    static void start() throws Exception {
        File host = TestServer.hostFolder(dir);
        // Item updating must be on for the outdated-stack test to regenerate the item.
        TestServer.write(host, "config-items.yml", "Configuration:\n  ItemUpdating:\n    Enabled: true\n");
        TestServer.write(host, "packs/aug/stats/stats.yml", "DAMAGE:\n  Display: Damage\n");
        TestServer.write(host, "packs/aug/augments/gems.yml", "gem:\n  Enabled: true\n  Display: Gem\n");
        TestServer.write(host, "packs/aug/LoreTemplates/t.yml", "blade:\n- '{augments}'\n");
        // Blade has version 2, base damage 5 and one gem slot that sockets may raise to 2. Dagger
        // has a gem slot with no maximum. Ruby adds 1 damage, Socket adds gem slots and Chisel
        // removes gems.
        TestServer.write(host, "packs/aug/items/items.yml", """
                Blade:
                  Id: IRON_SWORD
                  Version: 2
                  Lore:
                    Template: blade
                  Stats:
                  - DAMAGE 5
                  AugmentationSlots:
                  - Type: gem
                    MaxAmount: 2
                Dagger:
                  Id: IRON_SWORD
                  AugmentationSlots:
                  - Type: gem
                Ruby:
                  Id: REDSTONE
                  Augmentation:
                    Type: gem
                    Tooltip:
                    - '+1 damage'
                    Stats:
                    - DAMAGE 1
                Socket:
                  Id: FLINT
                  AugmentationSocket:
                    Type: gem
                    MaxSockets: 5
                Chisel:
                  Id: SHEARS
                  AugmentationRemover:
                    Type: gem
                """);
        // Topaz carries no stats, only an attack skill and a timer skill, so its effect shows up
        // in the cast log rather than in the damage stat.
        TestServer.write(host, "packs/aug/items/topaz.yml", """
                Topaz:
                  Id: DIAMOND
                  Augmentation:
                    Type: gem
                    Skills:
                    - message{m=zap} ~onAttack
                    - message{m=hum} ~onTimer:20
                """);
        TestServer.start(dir);
        // Joined after start so the plugins' join handling applies to this player.
        player = Bukkit.getServer().joinPlayer("Smith");
    }

    @AfterAll
    static void stop() {
        TestServer.stop();
    }

    static ItemStack stack(String name, int amount) {
        return MythicBukkit.inst().getItemManager().getItemStack(name, amount);
    }

    /** Puts the item into storage slot 9 of the player's own inventory and clicks it with the cursor. */
    static ItemStack drag(ItemStack onto, ItemStack cursor) {
        // Slot 9 is the first storage slot of the player's own inventory, which is the view the
        // click event targets.
        player.getInventory().setItem(9, onto);
        player.setItemOnCursor(cursor);
        var event = new InventoryClickEvent(player.getOpenInventory(), InventoryType.SlotType.CONTAINER, 9, ClickType.LEFT, InventoryAction.SWAP_WITH_CURSOR);
        // The event is fired on the server's main thread, where the listeners expect to run.
        Bukkit.getServer().runOnMain(() -> Bukkit.getPluginManager().callEvent(event));
        return player.getInventory().getItem(9);
    }

    /**
     * Maps each slot's UUID to its augment type; this is null when the item has no slots.
     */
    static Map<UUID, String> slots(ItemStack item) {
        return item.getItemMeta().getPersistentDataContainer().get(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS);
    }

    /**
     * Maps filled slot UUIDs to augment item names; an item with nothing socketed yields an empty
     * map.
     */
    static Map<UUID, String> filled(ItemStack item) {
        return item.getItemMeta().getPersistentDataContainer().getOrDefault(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA, new java.util.LinkedHashMap<>());
    }

    /**
     * The additive DAMAGE value stored on the item, including any added by augments.
     */
    static double damage(ItemStack item) {
        return item.getItemMeta().getPersistentDataContainer().get(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS).get("DAMAGE").get("ADDITIVE");
    }

    static List<String> lore(ItemStack item) {
        // Removes each § colour code together with the character after it, so assertions compare
        // plain text.
        return item.getItemMeta().getLore().stream().map(l -> l.replaceAll("§.", "")).toList();
    }

    @Test
    void augmentTypesLoadAndThePaperListenerIsPicked() {
        var manager = MythicCrucible.inst().getItemManager().getAugmentationManager();
        assertTrue(manager.getAugmentType("gem").orElseThrow().isInitialized());
        assertInstanceOf(AugmentListener.class, manager.getListener());
    }

    @Test
    void draggingAnAugmentOntoAnItemFillsItsSlot() {
        // The cursor holds two rubies and one is consumed, leaving 1. Damage becomes 5 + 1 = 6.
        ItemStack blade = drag(stack("Blade", 1), stack("Ruby", 2));
        assertEquals(List.of("Ruby"), List.copyOf(filled(blade).values()));
        assertEquals(6, damage(blade));
        assertTrue(lore(blade).get(0).contains("Gem: +1 damage"), lore(blade).toString());
        assertEquals(1, player.getItemOnCursor().getAmount());
    }

    @Test
    void aSocketAddsASlotUpToTheItemsMaximum() {
        // The first socket raises the blade from 1 slot to 2 and leaves one socket on the cursor.
        // A second socket would exceed MaxAmount 2.
        ItemStack blade = drag(stack("Blade", 1), stack("Socket", 2));
        assertEquals(2, slots(blade).size());
        assertEquals(1, player.getItemOnCursor().getAmount());
        // Refused: the vanilla swap goes ahead (the event stays uncancelled), the item is untouched
        assertEquals(2, slots(drag(blade, stack("Socket", 1))).size());
        // The refusal is reported to the player as a chat message.
        assertTrue(player.getReceivedMessages().contains("You cannot add an extra slot to this item!"));
    }

    @Test
    void aRemoverTakesTheAugmentOutAndHandsItBack() {
        ItemStack blade = stack("Blade", 1);
        MythicCrucible.inst().getItemManager().getAugmentationManager().getListener().forceApplyAugment(blade, "Ruby");
        // Clearing first makes containsAtLeast find only the ruby the remover hands back.
        player.getInventory().clear();
        blade = drag(blade, stack("Chisel", 1));
        assertTrue(filled(blade).isEmpty());
        // Removing the augment empties its slot but keeps the slot, and damage drops back to the
        // base 5.
        assertEquals(1, slots(blade).size());
        assertEquals(5, damage(blade));
        assertTrue(player.getInventory().containsAtLeast(stack("Ruby", 1), 1));
        assertTrue(player.getItemOnCursor().isEmpty());
    }

    @Test
    void forceApplyMakesRoomAndRemoveAllStripsEverything() {
        ItemStack blade = stack("Blade", 1);
        var manager = MythicCrucible.inst().getItemManager().getAugmentationManager();
        assertTrue(manager.getListener().forceApplyAugment(blade, "Ruby"));
        // The blade's single slot is already full, so this apply has to add a second slot. That
        // gives 2 slots and damage 5 + 1 + 1 = 7.
        assertTrue(manager.getListener().forceApplyAugment(blade, "Ruby"));
        assertEquals(2, slots(blade).size());
        assertEquals(7, damage(blade));
        assertTrue(lore(blade).get(0).contains("Gem: +1 damage"), lore(blade).toString());
        // Returns the removed augments' item names, one per filled slot.
        assertEquals(List.of("Ruby", "Ruby"), manager.removeAllAugments(blade));
        assertEquals(5, damage(blade));
        assertTrue(filled(blade).isEmpty());
    }

    @Test
    void anOutdatedStackIsRegeneratedWithItsAugmentsWhenScrolledTo() {
        ItemStack old = stack("Blade", 1);
        MythicCrucible.inst().getItemManager().getAugmentationManager().getListener().forceApplyAugment(old, "Ruby");
        var meta = old.getItemMeta();
        // Version 1 is below the configured 2, which marks the stack as outdated.
        meta.getPersistentDataContainer().set(ItemKeys.VERSION, PersistentDataType.INTEGER, 1);
        old.setItemMeta(meta);
        player.getInventory().setItem(1, old);

        // Scrolling from slot 0 to slot 1 selects the old stack and triggers its regeneration.
        Bukkit.getServer().runOnMain(() -> Bukkit.getPluginManager().callEvent(new PlayerItemHeldEvent(player, 0, 1)));

        ItemStack updated = player.getInventory().getItem(1);
        // The regenerated stack carries version 2, keeps its ruby and still totals 6 damage.
        assertEquals(2, updated.getItemMeta().getPersistentDataContainer().get(ItemKeys.VERSION, PersistentDataType.INTEGER));
        assertEquals(List.of("Ruby"), List.copyOf(filled(updated).values()));
        assertEquals(6, damage(updated));
    }

    @Test
    void aSocketedAugmentsSkillsRunOnTheHeldItemsTriggersAndTimer() {
        ItemStack blade = stack("Blade", 1);
        MythicCrucible.inst().getItemManager().getAugmentationManager().getListener().forceApplyAugment(blade, "Topaz");
        Bukkit.getServer().runOnMain(() -> player.getInventory().setItemInMainHand(blade));
        // Lets the held item be picked up before the cast log is cleared, so only casts caused by
        // the steps below are counted.
        Bukkit.getServer().tick(5);
        SkillExecutor.clearCastLog();
        ArmorStand stand = player.getWorld().spawn(player.getLocation(), ArmorStand.class);
        Bukkit.getServer().runOnMain(() -> Bukkit.getPluginManager().callEvent(
                new EntityDamageByEntityEvent(player, stand, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 4)));
        // Forty ticks is more than the 20 given in ~onTimer:20, so the timer skill must have
        // fired.
        Bukkit.getServer().tick(40);
        // Each entry becomes the first word of its skill line plus its trigger, e.g.
        // "message{m=zap} ATTACK".
        var casts = SkillExecutor.getCastLog().stream().map(r -> r.line().split(" ")[0] + " " + r.trigger()).toList();
        assertTrue(casts.contains("message{m=zap} ATTACK"), casts.toString());
        assertTrue(casts.contains("message{m=hum} TIMER"), casts.toString());
    }

    @Test
    void aSocketAddsASlotToAnItemWithNoMaximum() {
        // Dagger starts with one gem slot and has no maximum, so a single socket raises it to 2.
        assertEquals(2, slots(drag(stack("Dagger", 1), stack("Socket", 1))).size());
    }
}
