/*
 * Loads a copied test pack plus three item files written inline, with implicit generation enabled,
 * then checks how items of each type load, which mistakes are reported, how generated and
 * regenerated stacks look, how items are found again and what generated models are named. A
 * listener registered after start adds every item-generation event to the shared generated list.
 * The only test that reads that list clears it first, because other tests generate items too. Most
 * checks strip colour codes with replaceAll, for example "§7A fine weapon" becoming "A fine
 * weapon".
 */
package io.lumine.mythiccrucible;

import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.events.MythicMobItemGenerateEvent;
import io.lumine.mythic.core.constants.MobKeys;
import io.lumine.mythic.core.drops.DropMetadataImpl;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.CrucibleItemType;
import io.lumine.mythiccrucible.items.ItemDataKeys;
import io.lumine.mythiccrucible.items.bags.BagItemContext;
import io.lumine.mythiccrucible.items.furniture.FurnitureItemContext;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** A pack with an item of every Type and the item features loads and stamps generated stacks. */
class ItemsTest {

    @TempDir
    static File dir;

    /**
     * Filled by the listener for the whole run and never cleared automatically, so a reader must
     * clear it before counting.
     */
    static final List<MythicMobItemGenerateEvent> generated = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // The source path is relative to the working directory, so it resolves only when tests run
        // from the folder that contains src/test/resources.
        copyPack(Path.of("src/test/resources/packs/testpack"), new File(TestServer.hostFolder(dir), "packs/testpack").toPath());
        // Implicit generation must be on for the KnightSword config to gain Generation.Model and
        // for the Stool to get a generated model id.
        TestServer.write(TestServer.hostFolder(dir), "config-generation.yml", "Generation:\n  ImplicitGeneration:\n    Enabled: true\n");
        // The lore line holds the raw range {2-4}, which the raw lore test expects to roll to a
        // whole number between 2 and 4.
        TestServer.write(TestServer.hostFolder(dir), "items/frost.yml", "Frost:\n  Id: SNOWBALL\n  Lore:\n  - 'Chill: {2-4}'\n");
        TestServer.write(TestServer.hostFolder(dir), "items/stool.yml", "Stool:\n  Id: PAPER\n  Type: FURNITURE\n  Furniture:\n    Model: stool\n");
        TestServer.start(dir);
        // The listener is registered only after the server has started, so it records only
        // generations triggered later by the tests.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onGenerate(MythicMobItemGenerateEvent event) {
                generated.add(event);
            }
        }, MythicCrucible.inst());
    }

    /**
     * Files.walk returns each directory before its contents, so createDirectories has always run
     * before a file is copied into that directory. Converting the relative path to a string lets
     * it be resolved against a target on a different file system. Files.copy without options fails
     * when the target already exists, which the fresh temporary folder avoids.
     */
    static void copyPack(Path from, Path to) throws Exception {
        try (var files = Files.walk(from)) {
            // The cast turns the stream into an Iterable so it can be used in a for-each loop,
            // while try-with-resources still closes the walk.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target);
            }
        }
    }

    @AfterAll
    static void stop() {
        TestServer.stop();
    }

    static CrucibleItem item(String name) {
        return MythicCrucible.inst().getItemManager().getItem(name).orElseThrow();
    }

    static ItemStack generate(String name) {
        return BukkitAdapter.adapt(MythicBukkit.inst().getItemManager().getItem(name).orElseThrow().generateItemStack(1));
    }

    @Test
    void everyTypeLoadsWithItsContext() {
        // Eleven is the total across the copied pack and the two inline items, Frost and Stool.
        // Each type must also produce its matching context or be registered with its own manager.
        assertTrue(TestServer.console().contains("Loaded 11 items."));
        assertInstanceOf(FurnitureItemContext.class, item("Chair").getFurnitureData());
        assertInstanceOf(BagItemContext.class, item("Backpack").getInventoryData());
        assertTrue(MythicCrucible.inst().getItemManager().getCustomBlockManager().getCustomNoteBlocks().containsValue(item("Stone").getBlockData()));
        assertTrue(MythicCrucible.inst().getPaintingManager().getAll().contains(item("Sunset").getPaintingData()));
        assertEquals(CrucibleItemType.HAT, item("KnightHelm").getType());
        assertEquals(CrucibleItemType.PAINT_BRUSH, item("Brush").getType());
        assertNotNull(item("Ruby").getAugmentData());
        assertTrue(item("KnightSword").getEquipmentSet().isPresent());
        assertTrue(item("KnightSword").getUpgradeData().isPresent());
    }

    @Test
    void harmlessMistakesAreReportedAndTheItemStillLoads() {
        String log = TestServer.console();
        // Both mistakes appear as console messages rather than load failures. Oddity falls back to
        // the ITEM type, and KnightSword keeps a single stat.
        assertTrue(log.contains("Invalid syntax for Stat line: ATTACK_SPEED"));
        assertTrue(log.contains("Invalid Type: NOT_A_TYPE"));
        assertEquals(CrucibleItemType.ITEM, item("Oddity").getType());
        assertEquals(1, item("KnightSword").getStats().size());
    }

    @Test
    void generatedStackCarriesRolledStatsSlotsFlagsAndLore() {
        // Cleared so that the count reflects only this test's generation, which must fire exactly
        // one event.
        generated.clear();
        ItemStack sword = generate("KnightSword");
        assertEquals(1, generated.size());
        ItemMeta meta = sword.getItemMeta();
        Map<String, ? extends Map<String, Double>> stats = meta.getPersistentDataContainer().get(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS);
        double damage = stats.get("DAMAGE").values().iterator().next();
        // The rolled damage stat must fall between 5 and 10.
        assertTrue(damage >= 5 && damage <= 10, "rolled " + damage);
        assertEquals(2, meta.getPersistentDataContainer().get(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS).size());
        assertEquals("A fine weapon", meta.getLore().get(0).replaceAll("§.", ""));

        assertEquals(EquipmentSlot.HEAD, generate("KnightHelm").getItemMeta().getEquippable().getSlot());
        assertTrue(generate("Brush").getItemMeta().getPersistentDataContainer().has(ItemDataKeys.IS_PAINT_BRUSH, PersistentDataType.BYTE));
        assertEquals("gem", generate("Ruby").getItemMeta().getPersistentDataContainer().get(ItemDataKeys.AUGMENT, PersistentDataType.STRING));
    }

    @Test
    void generateLoreRebuildsNameAndLoreFromTheTemplateRanges() {
        ItemStack sword = generate("KnightSword");
        ItemMeta meta = sword.getItemMeta();
        meta.setDisplayName("renamed");
        meta.setLore(List.of("old"));
        sword.setItemMeta(meta);
        // The stack was renamed and its lore replaced beforehand, so regeneration must restore
        // both from the item's template. The drop metadata has no caster or trigger.
        item("KnightSword").regenerateItem(new DropMetadataImpl(null, null), sword);
        assertEquals("Knight Sword", sword.getItemMeta().getDisplayName().replaceAll("§.", ""));
        List<String> lore = sword.getItemMeta().getLore();
        assertEquals("A fine weapon", lore.get(0).replaceAll("§.", ""));
        // The pattern accepts a whole number from 5 to 10 with optional trailing zero decimals,
        // for example "7" or "10.0", anywhere in a line.
        assertTrue(lore.stream().anyMatch(l -> l.matches(".*\\b([5-9]|10)(\\.0+)?\\b.*")), lore.toString());
        // a line that is only a range is rolled, not read as a section
        assertEquals("3", lore.get(lore.size() - 1).replaceAll("§.", ""), lore.toString());
    }

    @Test
    void rawLoreRangesRollAWholeNumber() {
        String lore = generate("Frost").getItemMeta().getLore().get(0).replaceAll("§.", "");
        // The line must be exactly "Chill: " followed by 2, 3 or 4.
        assertTrue(lore.matches("Chill: [234]"), lore);
    }

    @Test
    void itemsAreFoundByStackNameAndHostItem() {
        var manager = MythicCrucible.inst().getItemManager();
        CrucibleItem sword = item("KnightSword");
        assertSame(sword, manager.getItem(generate("KnightSword")).orElseThrow());
        // The item is found both from a generated stack's tag and from its underlying Mythic item.
        assertSame(sword, manager.getItem(sword.getMythicItem()).orElseThrow());
        ItemStack untagged = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = untagged.getItemMeta();
        meta.setDisplayName("§aKnight Sword");
        untagged.setItemMeta(meta);
        // A stack with no tag still resolves through its display name, even when the name has a
        // colour code. A plain diamond sword with no name does not resolve.
        assertSame(sword, manager.getItem(untagged).orElseThrow());
        assertTrue(manager.getItem(new ItemStack(Material.DIAMOND_SWORD)).isEmpty());
    }

    @Test
    void implicitGenerationTurnsModelIntoGenerationModel() {
        // Implicit generation copies the model into the item's config as Generation.Model.
        assertEquals("item/sword", item("KnightSword").getConfig().getString("Generation.Model"));
        // furniture shows the model generated from its own Model
        assertEquals("mythic:stool", String.valueOf(item("Stool").getFurnitureData().getItemModel()));
    }
}
