/*
 * Writes one item whose lore uses three item placeholders, starts the server on that folder once
 * for the class, then builds the item and compares its lore lines with the expected resolved text.
 */
package io.lumine.mythiccrucible;

import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The plug-in's item placeholders are registered with the host and resolve in item texts. */
class PlaceholdersTest {

    @TempDir
    static File dir;

    @BeforeAll
    static void start() throws Exception {
        TestServer.write(TestServer.hostFolder(dir), "items/blade.yml", """
                Blade:
                  Id: IRON_SWORD
                  Display: Blade
                  Lore:
                  - 'Name <item.name>'
                  - 'Type <item.type>'
                  - 'Durability <item.durability>'
                """);
        TestServer.start(dir);
    }

    @AfterAll
    static void stop() {
        TestServer.stop();
    }

    @Test
    void itemPlaceholdersResolveInTheGeneratedLore() {
        ItemStack blade = BukkitAdapter.adapt(MythicBukkit.inst().getItemManager().getItem("Blade").orElseThrow().generateItemStack(1));
        // Removes every section sign together with the character after it, so formatting codes
        // added to the lore do not affect the comparison.
        List<String> lore = blade.getItemMeta().getLore().stream().map(l -> l.replaceAll("§.", "")).toList();
        // Every placeholder must be replaced: <item.type> is expected to give the item's name
        // Blade, not its material, and <item.durability> the number 250.
        assertEquals(List.of("Name Blade", "Type Blade", "Durability 250"), lore);
    }
}
