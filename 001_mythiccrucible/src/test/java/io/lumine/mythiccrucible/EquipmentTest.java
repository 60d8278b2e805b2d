/*
 * Starts one server that reports an older game version and runs a 5-tick clock. It loads a gear
 * pack of stats, two equipment sets, a lore template, two custom equippable slots and a set of
 * items, then joins a single player. Each test begins from an empty inventory and empty armour,
 * puts items in place directly and then fires the event the plug-in reacts to through call().
 * call() runs the event on the main thread and ticks twice so follow-up work completes. Results
 * are read back from the Mythic stat registry, the skill cast log, item metadata and the player's
 * inventory.
 */
package io.lumine.mythiccrucible;

import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.utils.events.extra.ArmorEquipEvent;
import io.lumine.mythic.bukkit.utils.events.extra.ArmorType;
import io.lumine.mythic.core.constants.MobKeys;
import io.lumine.mythic.core.skills.SkillExecutor;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/** What a player wears and holds: set bonuses, hats, the equipment profile, upgrades. */
class EquipmentTest {

    @TempDir
    static File dir;

    static Player player;

    @BeforeAll
    static void start() throws Exception {
        // A server before 1.21.3: hats are worn through the plug-in's own hat handling.
        System.setProperty("standin.mcversion", "1.21.1");
        File host = TestServer.hostFolder(dir);
        // A ClockInterval of 5 makes the main clock advance only every 5 ticks; the timer test
        // checks that timers still fire at their stated rate on it.
        TestServer.write(host, "config.yml", "General:\n  ClockInterval: 5\n");
        TestServer.write(host, "packs/gear/stats/stats.yml", "HEALTH:\n  Display: Health\nDAMAGE:\n  Display: Damage\n");
        // knight grants HEALTH 4 only once two of its pieces are worn; watch grants a timer skill
        // from a single piece.
        TestServer.write(host, "packs/gear/equipmentsets/sets.yml", "knight:\n  Bonuses:\n  - Pieces: 2\n    Stats:\n    - HEALTH 4\n"
                + "watch:\n  Bonuses:\n  - Pieces: 1\n    Skills:\n    - message{m=bonus} ~onTimer:20\n");
        TestServer.write(host, "packs/gear/LoreTemplates/t.yml", "weapon:\n- '{stats}'\n");
        // RING and NECK are declared as custom equippable slots with default settings, and
        // GoldRing is bound to RING.
        TestServer.write(host, "config-items.yml", "Configuration:\n  CustomEquippables:\n    RING: {}\n    NECK: {}\n");
        TestServer.write(host, "packs/gear/items/items.yml", """
                Helm:
                  Id: IRON_HELMET
                  EquipmentSet: knight
                  Stats:
                  - HEALTH 2
                Plate:
                  Id: IRON_CHESTPLATE
                  EquipmentSet: knight
                Oath:
                  Id: GOLDEN_HELMET
                  Stats:
                  - HEALTH 3
                  EquipConditions:
                  - keyId{key=knight}
                Watchcap:
                  Id: LEATHER_HELMET
                  EquipmentSet: watch
                  Skills:
                  - message{m=cap} ~onTimer:20
                Crown:
                  Id: PAPER
                  Type: HAT
                Sword:
                  Id: IRON_SWORD
                  Lore:
                    Template: weapon
                  Stats:
                  - DAMAGE 5
                  Skills:
                  - message{m=swing} ~onUse
                  Upgrades:
                    MaxLevel: 3
                    Stats:
                      Equations:
                      - DAMAGE v+l
                Relic:
                  Id: GOLD_INGOT
                  Display: Relic
                  Options:
                    PreventDropping: true
                Cursed:
                  Id: STICK
                  Display: Cursed
                  Options:
                    Destroy: true
                GoldRing:
                  Id: GOLD_NUGGET
                  Display: Gold Ring
                  EquipSlot: RING
                Wrench:
                  Id: SHEARS
                  Display: Wrench
                  Options:
                    PreventBlockInteraction: true
                """);
        TestServer.start(dir);
        player = Bukkit.getServer().joinPlayer("Knight");
        // Five ticks, one clock interval, let the join settle before the first test.
        Bukkit.getServer().tick(5);
    }

    @AfterAll
    static void stop() {
        TestServer.stop();
        // The version property is cleared so later test classes in the same JVM see the default
        // version.
        System.clearProperty("standin.mcversion");
    }

    @BeforeEach
    void undress() {
        player.getInventory().clear();
        player.getInventory().setArmorContents(new ItemStack[4]);
        // An ArmorEquipEvent with both items null follows the direct clear, so the plug-in is told
        // about the empty slot and no stat from a previous test remains.
        call(new ArmorEquipEvent(player, ArmorEquipEvent.EquipMethod.DRAG, ArmorType.HELMET, null, null));
    }

    static ItemStack stack(String name) {
        return MythicBukkit.inst().getItemManager().getItemStack(name, 1);
    }

    static void call(Event event) {
        // The event runs on the main thread, and the two ticks afterwards let scheduled updates
        // apply before the assertions.
        Bukkit.getServer().runOnMain(() -> Bukkit.getPluginManager().callEvent(event));
        Bukkit.getServer().tick(2);
    }

    static double stat(String name) {
        var stat = MythicBukkit.inst().getStatManager().getStat(name).orElseThrow();
        // Reads the value from the player's Mythic profile; throws if the stat name is unknown.
        return MythicBukkit.inst().getPlayerManager().getProfile(player).getStatRegistry().get(stat);
    }

    @Test
    void wearingTwoPiecesOfASetGivesItsBonus() {
        player.getInventory().setHelmet(stack("Helm"));
        call(new ArmorEquipEvent(player, ArmorEquipEvent.EquipMethod.DRAG, ArmorType.HELMET, null, player.getInventory().getHelmet()));
        // Helm alone gives its own HEALTH 2 and no set bonus, because knight needs two pieces.
        assertEquals(2, stat("HEALTH"));

        player.getInventory().setChestplate(stack("Plate"));
        call(new ArmorEquipEvent(player, ArmorEquipEvent.EquipMethod.DRAG, ArmorType.CHESTPLATE, null, player.getInventory().getChestplate()));
        // Plate adds no stat of its own but completes the pair: 2 from Helm plus the set bonus of
        // 4 gives 6.
        assertEquals(6, stat("HEALTH"));

        player.getInventory().setHelmet(null);
        call(new ArmorEquipEvent(player, ArmorEquipEvent.EquipMethod.DRAG, ArmorType.HELMET, null, null));
        // Without the helmet only one knight piece remains and Plate has no stats, so HEALTH falls
        // to 0.
        assertEquals(0, stat("HEALTH"));
    }

    @Test
    void anItemWhoseEquipConditionsFailIsRefusedFromTheStartAndTheSlotsOldItemComesOff() {
        player.getInventory().setChestplate(stack("Plate"));
        call(new ArmorEquipEvent(player, ArmorEquipEvent.EquipMethod.DRAG, ArmorType.CHESTPLATE, null, player.getInventory().getChestplate()));
        player.getInventory().setHelmet(stack("Helm"));
        call(new ArmorEquipEvent(player, ArmorEquipEvent.EquipMethod.DRAG, ArmorType.HELMET, null, player.getInventory().getHelmet()));
        assertEquals(6, stat("HEALTH"));

        // Oath's condition keyId{key=knight} fails, so its HEALTH 3 is never applied, and Helm,
        // which the slot held before, no longer counts; Plate alone leaves 0.
        player.getInventory().setHelmet(stack("Oath"));
        call(new ArmorEquipEvent(player, ArmorEquipEvent.EquipMethod.DRAG, ArmorType.HELMET, null, player.getInventory().getHelmet()));
        assertEquals(0, stat("HEALTH"));
    }

    @Test
    void aDestroyItemPutOnInPlaceOfASetPieceEndsTheSetBonus() {
        player.getInventory().setChestplate(stack("Plate"));
        call(new ArmorEquipEvent(player, ArmorEquipEvent.EquipMethod.DRAG, ArmorType.CHESTPLATE, null, player.getInventory().getChestplate()));
        player.getInventory().setHelmet(stack("Helm"));
        call(new ArmorEquipEvent(player, ArmorEquipEvent.EquipMethod.DRAG, ArmorType.HELMET, null, player.getInventory().getHelmet()));
        assertEquals(6, stat("HEALTH"));

        // Cursed carries the Destroy option; once it takes Helm's place the set falls to one piece
        // and HEALTH to 0.
        player.getInventory().setHelmet(stack("Cursed"));
        call(new ArmorEquipEvent(player, ArmorEquipEvent.EquipMethod.DRAG, ArmorType.HELMET, null, player.getInventory().getHelmet()));
        assertEquals(0, stat("HEALTH"));
    }

    @Test
    void setBonusTimersRunAsOftenAsItemTimersOnASlowerClock() {
        player.getInventory().setHelmet(stack("Watchcap"));
        call(new ArmorEquipEvent(player, ArmorEquipEvent.EquipMethod.DRAG, ArmorType.HELMET, null, player.getInventory().getHelmet()));
        SkillExecutor.clearCastLog();
        // 100 ticks at a timer of 20 gives 5 runs each, for the item's timer skill and for the set
        // bonus's, even though the clock only advances every 5 ticks.
        Bukkit.getServer().tick(100);
        var lines = SkillExecutor.getCastLog().stream().map(r -> r.line()).toList();
        assertEquals(5, lines.stream().filter(l -> l.startsWith("message{m=cap}")).count(), lines.toString());
        assertEquals(5, lines.stream().filter(l -> l.startsWith("message{m=bonus}")).count(), lines.toString());
    }

    @Test
    void aHatDraggedOntoTheHelmetSlotIsWorn() {
        ItemStack helm = stack("Helm");
        player.getInventory().setHelmet(helm);
        player.setItemOnCursor(stack("Crown"));
        // raw slot 5 of the player's own inventory view is the helmet slot (39)
        call(new InventoryClickEvent(player.getOpenInventory(), InventoryType.SlotType.ARMOR, 5, ClickType.LEFT, InventoryAction.SWAP_WITH_CURSOR));
        // The Crown, a HAT, takes the helmet slot and the displaced Helm ends up on the cursor.
        assertEquals(Material.PAPER, player.getInventory().getHelmet().getType());
        assertEquals(helm, player.getItemOnCursor());
    }

    @Test
    void theProfileAppliesTheHeldItemsStatsAndRunsItsSkills() {
        player.getInventory().setItem(0, stack("Sword"));
        // Switching from slot 1 to slot 0 makes the Sword the held item, whose DAMAGE 5 the
        // profile then applies.
        call(new PlayerItemHeldEvent(player, 1, 0));
        assertEquals(5, stat("DAMAGE"));

        SkillExecutor.clearCastLog();
        // A right-click in the air with the Sword runs its ~onUse skill exactly once.
        call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, player.getInventory().getItemInMainHand(), null, null, EquipmentSlot.HAND));
        assertEquals(1, SkillExecutor.getCastLog().size(), SkillExecutor.getCastLog().toString());
        assertTrue(SkillExecutor.getCastLog().get(0).line().startsWith("message{m=swing}"));
    }

    @Test
    void upgradingRaisesTheLevelAndTheStatsUpToTheMaximum() {
        ItemStack sword = stack("Sword");
        var items = MythicCrucible.inst().getItemManager();
        // Upgrading by 2 gives level 2, and with DAMAGE v+l the lore shows 5 + 2 = +7 Damage.
        assertTrue(items.upgradeItem(sword, player, 2));
        assertEquals(2, sword.getItemMeta().getPersistentDataContainer().get(MobKeys.LEVEL, PersistentDataType.INTEGER));
        // Colour codes, § plus one character, are stripped before the text check.
        assertTrue(sword.getItemMeta().getLore().get(0).replaceAll("§.", "").contains("+7 Damage"), sword.getItemMeta().getLore().toString());

        // Two more levels would reach 4, beyond MaxLevel 3, so the upgrade is refused with a
        // message and the level stays at 2.
        assertFalse(items.upgradeItem(sword, player, 2));
        assertTrue(player.getReceivedMessages().contains("This item cannot be upgraded!"));
        assertEquals(2, sword.getItemMeta().getPersistentDataContainer().get(MobKeys.LEVEL, PersistentDataType.INTEGER));
    }

    @Test
    void optionsKeepAnItemFromBeingDroppedAndDestroyItWhenClicked() {
        // Relic's PreventDropping option cancels the drop event.
        var drop = new PlayerDropItemEvent(player, player.getWorld().dropItem(player.getLocation(), stack("Relic")));
        call(drop);
        assertTrue(drop.isCancelled());

        player.getInventory().setItem(9, stack("Cursed"));
        // Picking up Cursed from slot 9 destroys it, leaving the slot empty.
        call(new InventoryClickEvent(player.getOpenInventory(), InventoryType.SlotType.CONTAINER, 9, ClickType.LEFT, InventoryAction.PICKUP_ALL));
        assertNull(player.getInventory().getItem(9));
    }

    @Test
    void aCustomSlotButtonTakesTheWornItemOffAgain() {
        Inventory menu = Bukkit.createInventory(null, 9);
        InventoryView view = player.openInventory(menu);
        // Gets the equippable button function from the Mythic menu manager; its icon and click are
        // tried on a 9-slot menu.
        var button = MythicBukkit.inst().getMenuManager().createButtonFunction("equippable").orElseThrow();
        ItemStack icon = new ItemStack(Material.PAPER);
        var meta = icon.getItemMeta();
        meta.setDisplayName("Ring");
        icon.setItemMeta(meta);
        var profile = MythicCrucible.inst().getProfileManager().getPlayerProfile(player);
        var ring = MythicCrucible.inst().getItemManager().getCustomEquippablesManager().getCustomEquippable("RING");
        // The first pass clicks with GoldRing on the cursor and expects the RING slot filled; the
        // second clicks with an empty cursor and expects it empty again.
        for (ItemStack cursor : new ItemStack[]{stack("GoldRing"), null}) {
            player.setItemOnCursor(cursor);
            // Icon creation and the click both run on the main thread, and two ticks pass before
            // the profile is checked.
            Bukkit.getServer().runOnMain(() -> {
                menu.setItem(0, button.getIcon(player, icon));
                assertTrue(button.onClick(player, new InventoryClickEvent(view, InventoryType.SlotType.CONTAINER, 0, ClickType.LEFT, InventoryAction.SWAP_WITH_CURSOR)));
            });
            Bukkit.getServer().tick(2);
            assertEquals(cursor != null, profile.getEquipment(ring).isPresent());
        }
        // The ring that was taken off ends up back in the player's inventory.
        assertTrue(player.getInventory().contains(Material.GOLD_NUGGET));
        // Closing the menu returns the player to their own inventory view for the tests that
        // follow.
        player.closeInventory();
    }

    @Test
    void aBlockInteractionFlagDeniesTheClickedBlocksUse() {
        var click = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, stack("Wrench"), player.getWorld().getBlockAt(0, 64, 0), BlockFace.UP, EquipmentSlot.HAND);
        call(click);
        // Wrench's PreventBlockInteraction option sets the clicked block's use to DENY.
        assertEquals(Event.Result.DENY, click.useInteractedBlock());
    }
}
