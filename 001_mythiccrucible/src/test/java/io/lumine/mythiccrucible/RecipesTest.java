/*
 * Writes five items across two files into the host's items folder, starts the server once, and
 * checks the plug-in's recipes in two ways: through the server's recipe list and through events
 * fired by hand. The craft helper drives a workbench. It fills a grid, fires PrepareItemCraftEvent
 * so the listeners can set a result, then fires CraftItemEvent to take that result onto the
 * cursor. Recipes are looked up by key. All tests share one server and its folder, and the reload
 * test rewrites gems.yml in place before reloading.
 */
package io.lumine.mythiccrucible;

import io.lumine.mythic.bukkit.MythicBukkit;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.BrewingStand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.bukkit.inventory.StonecuttingRecipe;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.items.StandInAnvilInventory;
import standin.items.StandInCraftingInventory;
import standin.items.StandInSmithingInventory;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/** Per-item recipes register with the server, craft in a grid, and follow the console's reload. */
class RecipesTest {

    @TempDir
    static File dir;
    /**
     * The running server from start, used to look up recipes, join players, tick and run code on
     * the main thread.
     */
    static Server server;

    /**
     * One item with nine recipes, one for each type checked below. The table recipe makes 2
     * emeralds, needs gem.craft, and its leftovers map slot by slot: AIR empties the diamond's
     * slot and BUCKET stays where the water bucket was. The reload test reuses this text, and the
     * four leading spaces in its replace patterns make them match only recipe keys.
     */
    static final String GEM = "Gem:\n  Id: EMERALD\n  Recipes:\n"
            + "    table:\n      Type: SHAPED\n      Amount: 2\n      Permission: gem.craft\n"
            + "      Ingredients:\n      - DIAMOND | WATER_BUCKET\n      IngredientsLeftover:\n      - AIR | BUCKET\n"
            + "    keyed:\n      Type: SHAPED\n      Shape:\n      - GG\n      Keys:\n        G: GOLD_INGOT\n"
            + "    mix:\n      Type: SHAPELESS\n      Ingredients:\n      - IRON_INGOT\n      - COAL\n"
            + "    smelt:\n      Type: FURNACE\n      Ingredient: RAW_IRON\n      CookingTime: 50\n      Experience: 3\n"
            + "    blast:\n      Type: BLASTING\n      Ingredient: RAW_GOLD\n"
            + "    smoke:\n      Type: SMOKING\n      Ingredient: BEEF\n"
            + "    fire:\n      Type: CAMPFIRE\n      Ingredient: PORKCHOP\n"
            + "    cut:\n      Type: STONECUTTING\n      BaseItem: STONE\n"
            + "    smith:\n      Type: SMITHING\n      Template: NETHERITE_UPGRADE_SMITHING_TEMPLATE\n"
            + "      BaseItem: DIAMOND_SWORD\n      Ingredient: NETHERITE_INGOT\n";

    @BeforeAll
    static void start() throws Exception {
        // Adds Odd, whose shapeless recipe names a material that does not exist and whose shaped
        // recipe is all air, and Brew, which brews from glowstone dust on a potion.
        TestServer.write(TestServer.hostFolder(dir), "items/gems.yml", GEM
                + "Odd:\n  Id: STICK\n  Recipes:\n    bad:\n      Type: SHAPELESS\n      Ingredients:\n      - NO_SUCH_THING\n"
                + "    air:\n      Type: SHAPED\n      Ingredients:\n      - AIR | AIR\n"
                + "Brew:\n  Id: HONEY_BOTTLE\n  Recipes:\n    pot:\n      Type: BREWING\n      Ingredient: GLOWSTONE_DUST\n      InputItem: POTION\n");
        // Tainted sets all three prevent options; Charm's recipe names Tainted by item name, so
        // the plug-in's own recipe also takes a flagged item.
        TestServer.write(TestServer.hostFolder(dir), "items/tainted.yml", "Tainted:\n  Id: COAL\n  Options:\n"
                + "    PreventRepairingWith: true\n    PreventCraftingWith: true\n    PreventSmithingWith: true\n"
                + "Charm:\n  Id: GOLD_NUGGET\n  Recipes:\n    c:\n      Type: SHAPELESS\n      Ingredients:\n      - Tainted\n");
        server = TestServer.start(dir);
        // Advances one tick before any test reads the recipe list; the reload test does the same
        // after its command.
        server.tick(1);
    }

    @AfterAll
    static void stop() {
        TestServer.stop();
    }

    /**
     * Joins RECIPE_, item, type and recipe id with underscores, e.g. GEM, FURNACE, smelt gives
     * RECIPE_GEM_FURNACE_smelt, under the plug-in's namespace.
     */
    static NamespacedKey key(String item, String type, String id) {
        return new NamespacedKey(MythicCrucible.inst(), "RECIPE_" + item + "_" + type + "_" + id);
    }

    /** Fills a workbench grid, lets the server prepare the result, and clicks the result slot. */
    static ItemStack craft(Player player, ItemStack... matrix) {
        StandInCraftingInventory grid = new StandInCraftingInventory(null, true);
        InventoryView view = player.openInventory(grid);
        grid.setMatrix(matrix);
        Bukkit.getPluginManager().callEvent(new PrepareItemCraftEvent(grid, view, false));
        // A missing or air result means the listeners refused or no recipe matched; null is
        // returned without the craft event, which the no-permission and wrong-ingredient checks
        // rely on.
        if (grid.getResult() == null || grid.getResult().getType().isAir()) return null;
        // Left click with PICKUP_ALL on result slot 0; the crafted stack is then read from the
        // player's cursor.
        Bukkit.getPluginManager().callEvent(new CraftItemEvent(grid.getRecipe(), view, InventoryType.SlotType.RESULT, 0, ClickType.LEFT, InventoryAction.PICKUP_ALL));
        return player.getItemOnCursor();
    }

    @Test
    void everyRecipeTypeRegistersAndCraftingGivesTheItemAndLeftovers() {
        // Each pair is the recipe type and id from GEM; a missing key fails with the id as the
        // message.
        for (String[] k : new String[][]{{"SHAPED", "table"}, {"SHAPED", "keyed"}, {"SHAPELESS", "mix"}, {"FURNACE", "smelt"},
                {"BLASTING", "blast"}, {"SMOKING", "smoke"}, {"CAMPFIRE", "fire"}, {"STONECUTTING", "cut"}, {"SMITHING", "smith"}}) {
            assertNotNull(server.getRecipe(key("GEM", k[0], k[1])), k[1]);
        }
        FurnaceRecipe smelt = (FurnaceRecipe) server.getRecipe(key("GEM", "FURNACE", "smelt"));
        assertEquals(Material.RAW_IRON, smelt.getInput().getType());
        assertEquals(50, smelt.getCookingTime());
        assertEquals(3f, smelt.getExperience());
        assertEquals(Material.RAW_GOLD, ((BlastingRecipe) server.getRecipe(key("GEM", "BLASTING", "blast"))).getInput().getType());
        assertTrue(((StonecuttingRecipe) server.getRecipe(key("GEM", "STONECUTTING", "cut"))).getInputChoice().test(new ItemStack(Material.STONE)));
        assertTrue(((SmithingTransformRecipe) server.getRecipe(key("GEM", "SMITHING", "smith"))).getBase().test(new ItemStack(Material.DIAMOND_SWORD)));

        Player player = server.joinPlayer("Crafter");
        ItemStack diamond = new ItemStack(Material.DIAMOND), water = new ItemStack(Material.WATER_BUCKET);
        // The player has no gem.craft yet, so the table recipe gives nothing.
        assertNull(craft(player, diamond, water), "no permission");
        player.addPermission("gem.craft");
        assertNull(craft(player, diamond, new ItemStack(Material.LAVA_BUCKET)), "wrong ingredient");
        ItemStack made = craft(player, diamond, water);
        assertEquals(Material.EMERALD, made.getType());
        assertEquals(2, made.getAmount());
        // The open top inventory is the grid from the last craft call; the leftovers have replaced
        // the inputs, leaving slot 0 empty and a bucket in slot 1.
        StandInCraftingInventory grid = (StandInCraftingInventory) player.getOpenInventory().getTopInventory();
        assertNull(grid.getMatrix()[0]);
        assertEquals(Material.BUCKET, grid.getMatrix()[1].getType());

        // Clears the cursor so the next returned stack is only the shapeless result, not the two
        // emeralds still held.
        player.setItemOnCursor(null);
        // COAL in slot 0 and IRON_INGOT in slot 3 with empty slots between: the shapeless mix
        // ignores order and position.
        assertEquals(Material.EMERALD, craft(player, new ItemStack(Material.COAL), null, null, new ItemStack(Material.IRON_INGOT)).getType());
    }

    @Test
    void anItemFlaggedInItsFileIsRefusedInAnAnvilAGridAndASmithingTable() {
        Player player = server.joinPlayer("Tinker");
        ItemStack tainted = MythicBukkit.inst().getItemManager().getItemStack("Tainted", 1);
        StandInCraftingInventory grid = new StandInCraftingInventory(null, true);
        InventoryView view = player.openInventory(grid);
        grid.setMatrix(new ItemStack[]{tainted, new ItemStack(Material.STICK)});
        grid.setResult(new ItemStack(Material.TORCH, 4)); // the server's own recipe result, before the listeners
        Bukkit.getPluginManager().callEvent(new PrepareItemCraftEvent(grid, view, false));
        // The prevent-crafting option must clear even a result the plug-in did not make.
        assertNull(grid.getResult());
        // Charm's recipe takes Tainted, so it is refused too and craft returns null.
        assertNull(craft(player, tainted), "the plug-in's own recipe");

        StandInAnvilInventory anvil = new StandInAnvilInventory(null);
        anvil.setItem(0, tainted);
        anvil.setItem(1, new ItemStack(Material.IRON_INGOT));
        // COAL is passed as the anvil's result; PreventRepairingWith must clear it.
        Bukkit.getPluginManager().callEvent(new PrepareAnvilEvent(player.openInventory(anvil), new ItemStack(Material.COAL)));
        assertNull(anvil.getResult());

        StandInSmithingInventory table = new StandInSmithingInventory(null);
        // Slots 0 to 2 hold template, base and addition, with Tainted as the base; result slot 3
        // must stay empty.
        table.setContents(new ItemStack[]{new ItemStack(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE), tainted, new ItemStack(Material.NETHERITE_INGOT)});
        Bukkit.getPluginManager().callEvent(new PrepareSmithingEvent(player.openInventory(table), new ItemStack(Material.COAL)));
        assertNull(table.getItem(3));
        player.closeInventory();
    }

    @Test
    void aBadIngredientIsReportedAndTheItemStillLoads() {
        // console() holds all output captured since start, so the bad material must have been
        // named while Odd loaded.
        assertTrue(TestServer.console().contains("NO_SUCH_THING"));
        assertTrue(MythicCrucible.inst().getItemManager().getItem("Odd").isPresent());
    }

    @Test
    void clickingTheIngredientIntoABrewingStandBrewsTheItem() {
        Block block = server.getWorlds().get(0).getBlockAt(5, 64, 5);
        block.setType(Material.BREWING_STAND);
        BrewingStand stand = (BrewingStand) block.getState();
        BrewerInventory brewer = stand.getInventory();
        brewer.setItem(0, new ItemStack(Material.POTION));
        brewer.setFuel(new ItemStack(Material.BLAZE_POWDER, 2));
        Player player = server.joinPlayer("Brewer");
        InventoryView view = player.openInventory(brewer);
        player.setItemOnCursor(new ItemStack(Material.GLOWSTONE_DUST));
        // Places the cursor's glowstone on raw slot 3 of the stand's view, on the main thread; the
        // plug-in must move it into the ingredient slot.
        server.runOnMain(() -> Bukkit.getPluginManager().callEvent(
                new InventoryClickEvent(view, InventoryType.SlotType.FUEL, 3, ClickType.LEFT, InventoryAction.PLACE_ALL)));
        assertEquals(Material.GLOWSTONE_DUST, brewer.getIngredient().getType());

        // The potion is unchanged after 390 ticks and has become HONEY_BOTTLE after 20 more (410
        // in all), so the brew ends between those counts.
        server.tick(390);
        assertEquals(Material.POTION, brewer.getItem(0).getType());
        server.tick(20);
        assertEquals(Material.HONEY_BOTTLE, brewer.getItem(0).getType());
        // The ingredient is used up and one of the two blaze powders is spent.
        assertTrue(brewer.getIngredient() == null || brewer.getIngredient().getType().isAir());
        assertEquals(1, brewer.getFuel().getAmount());
    }

    @Test
    void reloadRegistersAgainAndDropsRemovedRecipes() throws Exception {
        TestServer.write(TestServer.hostFolder(dir), "items/gems.yml", GEM.replace("    smelt:", "    smelt2:").replace("    mix:", "    mix2:"));
        TestServer.command("reload");
        server.tick(1);
        // Renamed ids must be gone and present under their new keys, while the unchanged table
        // recipe stays registered.
        assertNull(server.getRecipe(key("GEM", "FURNACE", "smelt")));
        assertNull(server.getRecipe(key("GEM", "SHAPELESS", "mix")));
        assertNotNull(server.getRecipe(key("GEM", "FURNACE", "smelt2")));
        assertNotNull(server.getRecipe(key("GEM", "SHAPELESS", "mix2")));
        assertNotNull(server.getRecipe(key("GEM", "SHAPED", "table")));
        assertFalse(TestServer.console().contains("Duplicate recipe"));
        assertFalse(TestServer.console().contains("NullPointerException"));
        Player player = server.joinPlayer("Reloader");
        assertEquals(Material.EMERALD, craft(player, new ItemStack(Material.COAL), new ItemStack(Material.IRON_INGOT)).getType());
    }
}
