/*
 * Starts one test server over a temporary folder seeded with four things: a partial items file, an
 * empty generation file, a config.yml in the plug-in's own folder and a capitalised Generation
 * folder. The tests then check the files left on disk and the values the plug-in loaded. All four
 * tests read the state left by the single start in start(), so they only observe and can run in
 * any order. host is the folder TestServer names for the plug-in's files, and own is
 * plugins/MythicCrucible under the same root.
 */
package io.lumine.mythiccrucible;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/** The config files are restored, merged and migrated at start. */
class ConfigFilesTest {

    @TempDir
    static File dir;

    static File host;
    static File own;

    @BeforeAll
    static void start() throws Exception {
        host = TestServer.hostFolder(dir);
        own = new File(dir, "plugins/MythicCrucible");
        // Only Rounding is given, so any other key found later, such as ItemSkills.JoinDelay 20,
        // must have come from defaults merged in at start.
        TestServer.write(host, "config-items.yml", "Configuration:\n  ItemStats:\n    Rounding: 5\n");
        TestServer.write(host, "config-generation.yml", "");
        // These two settings are expected to move into config-items.yml with their values
        // ITEM_FRAME and false, after which this file no longer exists.
        TestServer.write(own, "config.yml", "Configuration:\n  Furniture:\n    DefaultType: ITEM_FRAME\n  CustomBlocks:\n    SwapIsPickBlock: false\n");
        // A file inside the folder shows that the rename to lower-case generation carries the
        // contents along rather than creating an empty folder.
        TestServer.write(own, "Generation/keep.txt", "kept");
        TestServer.start(dir);
    }

    @AfterAll
    static void stop() {
        TestServer.stop();
    }

    @Test
    void emptyGenerationFileIsRestored() {
        var generation = YamlConfiguration.loadConfiguration(new File(host, "config-generation.yml"));
        assertEquals("mythic", generation.getString("Generation.Namespace"));
        assertEquals(8080, generation.getInt("Generation.Deployment.SelfHosting.Port"));
    }

    @Test
    void partialItemsFileGetsDefaultsAndKeepsItsValues() {
        var items = YamlConfiguration.loadConfiguration(new File(host, "config-items.yml"));
        assertEquals(5, items.getInt("Configuration.ItemStats.Rounding"));
        assertEquals(20, items.getInt("Configuration.ItemSkills.JoinDelay"));
        // The loaded configuration must agree with the file, so the merge has kept 5 rather than
        // replacing it with a default.
        assertEquals(5, MythicCrucible.inst().getConfiguration().getStatsRounding());
    }

    @Test
    void legacyConfigHandsOverItsTwoSettingsAndIsDeleted() {
        var items = YamlConfiguration.loadConfiguration(new File(host, "config-items.yml"));
        assertEquals("ITEM_FRAME", items.getString("Configuration.Furniture.DefaultType"));
        assertFalse(items.getBoolean("Configuration.CustomBlocks.SwapIsPickBlock"));
        assertFalse(MythicCrucible.inst().getConfiguration().doPickBlockWithSwap());
        assertFalse(new File(own, "config.yml").exists());
    }

    @Test
    void legacyGenerationFolderIsRenamed() {
        assertTrue(new File(own, "generation/keep.txt").isFile());
        assertFalse(new File(own, "Generation").exists());
    }
}
