/*
 * Starts the server with item updating on, three items, and a decor pack holding a painting and a
 * custom note block, and checks that these loaded. Then @BeforeAll registers a listener for the
 * host's two reload events and scrolls a player onto the Lamp. It rewrites the config, item and
 * pack files and runs the reload command, so every test reads only the state after that single
 * reload. The static player and events list carry this setup into the tests.
 */
package io.lumine.mythiccrucible;

import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.events.MythicPreReloadEvent;
import io.lumine.mythic.bukkit.events.MythicReloadedEvent;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The console's reload re-reads the settings, the items and the modules that read the pack files. */
class ReloadTest {

    @TempDir
    static File dir;

    /**
     * Reload events in the order seen; the listener is registered after start, so only the reload
     * command's events reach it.
     */
    static final List<String> events = new ArrayList<>();
    /**
     * Holds the Lamp in slot 1; shared so the version test can scroll again after the reload.
     */
    static Player player;

    @BeforeAll
    static void start() throws Exception {
        File host = TestServer.hostFolder(dir);
        // Only ItemUpdating is set, so the stats rounding read below is the default, 2.
        TestServer.write(host, "config-items.yml", "Configuration:\n  ItemUpdating:\n    Enabled: true\n");
        TestServer.write(host, "items/swords.yml", "Blade:\n  Id: IRON_SWORD\nSpare:\n  Id: STICK\nLamp:\n  Id: TORCH\n");
        TestServer.write(host, "packs/decor/items/decor.yml", """
                Sunset:
                  Id: PAINTING
                  Type: PAINTING
                  Painting:
                    Width: 2
                    Height: 1
                    Texture: paintings/sunset
                Stone:
                  Id: PAPER
                  Type: BLOCK
                  CustomBlock:
                    Type: NOTEBLOCK
                    Id: 1
                """);
        TestServer.start(dir);
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void pre(MythicPreReloadEvent event) {
                events.add("pre");
            }

            @EventHandler
            public void done(MythicReloadedEvent event) {
                events.add("reloaded");
            }
        }, MythicCrucible.inst());

        // Baseline before the rewrite: rounding 2, Spare loaded, and the pack's painting and note
        // block present.
        assertEquals(2, MythicCrucible.inst().getConfiguration().getStatsRounding());
        assertTrue(MythicCrucible.inst().getItemManager().getItem("Spare").isPresent());
        assertFalse(MythicCrucible.inst().getPaintingManager().getAll().isEmpty());
        assertFalse(MythicCrucible.inst().getItemManager().getCustomBlockManager().getCustomNoteBlocks().isEmpty());
        // The lamp has no version yet, so scrolling to it marks it as never updated.
        player = Bukkit.getServer().joinPlayer("Keeper");
        player.getInventory().setItem(1, MythicBukkit.inst().getItemManager().getItemStack("Lamp", 1));
        // Scrolls from slot 0 to slot 1 on the main thread so the plug-in checks the Lamp's
        // version.
        Bukkit.getServer().runOnMain(() -> Bukkit.getPluginManager().callEvent(new PlayerItemHeldEvent(player, 0, 1)));

        File items = new File(host, "config-items.yml");
        // Edits through YamlConfiguration so ItemUpdating stays set while Rounding becomes 4.
        var yaml = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(items);
        yaml.set("Configuration.ItemStats.Rounding", 4);
        yaml.save(items);
        // Spare is dropped and Lamp now carries Version 1, which the scroll test expects on the
        // stack.
        TestServer.write(host, "items/swords.yml", "Blade:\n  Id: IRON_SWORD\nLamp:\n  Id: TORCH\n  Version: 1\n");
        // The pack now holds only Guard, which needs an equipment set and a lore template from
        // other folders of the same pack, so those must be read before the items.
        TestServer.write(host, "packs/decor/items/decor.yml", """
                Guard:
                  Id: IRON_HELMET
                  EquipmentSet: guard
                  Lore:
                    Template: hero
                """);
        TestServer.write(host, "packs/decor/LoreTemplates/t.yml", "hero:\n- 'A hero'\n");
        TestServer.write(host, "packs/decor/equipmentsets/sets.yml", "guard:\n  Display: Guard\n");
        TestServer.write(host, "packs/decor/augments/gems.yml", "gem:\n  Enabled: true\n  Display: Gem\n");

        TestServer.command("reload");
    }

    @AfterAll
    static void stop() {
        TestServer.stop();
    }

    @Test
    void reloadRereadsRoundingAndDropsDeletedItems() {
        // Exactly one pre event, then one reloaded event.
        assertEquals(List.of("pre", "reloaded"), events);
        assertEquals(4, MythicCrucible.inst().getConfiguration().getStatsRounding());
        assertTrue(MythicCrucible.inst().getItemManager().getItem("Blade").isPresent());
        assertTrue(MythicCrucible.inst().getItemManager().getItem("Spare").isEmpty());
    }

    @Test
    void reloadRereadsThePackModulesBeforeTheItems() {
        var items = MythicCrucible.inst().getItemManager();
        // The painting and note block went with the rewritten file, while the augment type,
        // equipment set and lore template come from the new pack files.
        assertTrue(MythicCrucible.inst().getPaintingManager().getAll().isEmpty());
        assertTrue(items.getCustomBlockManager().getCustomNoteBlocks().isEmpty());
        assertTrue(items.getAugmentationManager().getAugmentType("gem").isPresent());
        assertTrue(items.getItem("Guard").orElseThrow().getEquipmentSet().isPresent());
        ItemStack guard = MythicBukkit.inst().getItemManager().getItemStack("Guard", 1);
        assertTrue(guard.getItemMeta().getLore().toString().contains("A hero"), guard.getItemMeta().getLore().toString());
    }

    @Test
    void aStackWhoseVersionChangedIsUpdatedOnScroll() {
        var updates = MythicCrucible.inst().getItemManager().getItemUpdateManager();
        // The Lamp stack still carries version 0 from the scroll before the reload; scrolling
        // again updates it to 1.
        assertEquals(0, updates.getItemVersion(player.getInventory().getItem(1)));
        Bukkit.getServer().runOnMain(() -> Bukkit.getPluginManager().callEvent(new PlayerItemHeldEvent(player, 0, 1)));
        assertEquals(1, updates.getItemVersion(player.getInventory().getItem(1)));
    }
}
