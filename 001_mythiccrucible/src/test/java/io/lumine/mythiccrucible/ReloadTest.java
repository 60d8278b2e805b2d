package io.lumine.mythiccrucible;

import io.lumine.mythic.bukkit.events.MythicPreReloadEvent;
import io.lumine.mythic.bukkit.events.MythicReloadedEvent;
import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The console's reload re-reads the settings and the items. */
class ReloadTest {

    @TempDir
    static File dir;

    static final List<String> events = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        TestServer.write(TestServer.hostFolder(dir), "items/swords.yml",
                "Blade:\n  Id: IRON_SWORD\nSpare:\n  Id: STICK\n");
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
    }

    @AfterAll
    static void stop() {
        TestServer.stop();
    }

    @Test
    void reloadRereadsRoundingAndDropsDeletedItems() throws Exception {
        assertEquals(2, MythicCrucible.inst().getConfiguration().getStatsRounding());
        assertTrue(MythicCrucible.inst().getItemManager().getItem("Spare").isPresent());

        File items = new File(TestServer.hostFolder(dir), "config-items.yml");
        var yaml = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(items);
        yaml.set("Configuration.ItemStats.Rounding", 4);
        yaml.save(items);
        TestServer.write(TestServer.hostFolder(dir), "items/swords.yml", "Blade:\n  Id: IRON_SWORD\n");

        TestServer.command("reload");

        assertEquals(List.of("pre", "reloaded"), events);
        assertEquals(4, MythicCrucible.inst().getConfiguration().getStatsRounding());
        assertTrue(MythicCrucible.inst().getItemManager().getItem("Blade").isPresent());
        assertTrue(MythicCrucible.inst().getItemManager().getItem("Spare").isEmpty());
    }
}
