// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package standin.items;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

/**
 * A crafting grid: slot 0 is the result, slots 1.. the matrix (3x3 at a workbench, 2x2 in the
 * player's own inventory). The recipe is the one set, or else the registered recipe the matrix makes.
 */
public class StandInCraftingInventory extends StandInInventory implements CraftingInventory {

    private final int width;
    private Recipe recipe;

    public StandInCraftingInventory(InventoryHolder holder, boolean workbench) {
        super(holder, workbench ? InventoryType.WORKBENCH : InventoryType.CRAFTING, workbench ? 10 : 5,
                workbench ? InventoryType.WORKBENCH.getDefaultTitle() : InventoryType.CRAFTING.getDefaultTitle());
        this.width = workbench ? 3 : 2;
    }

    @Override
    public ItemStack getResult() { return getItem(0); }

    @Override
    public void setResult(ItemStack item) { setItem(0, item); }

    @Override
    public ItemStack[] getMatrix() {
        ItemStack[] out = new ItemStack[getSize() - 1];
        for (int i = 0; i < out.length; i++) out[i] = getItem(i + 1);
        return out;
    }

    @Override
    public void setMatrix(ItemStack[] contents) {
        if (contents.length > getSize() - 1) throw new IllegalArgumentException("Too many items for the grid");
        for (int i = 0; i < getSize() - 1; i++) setItem(i + 1, i < contents.length ? contents[i] : null);
    }

    @Override
    public Recipe getRecipe() {
        return recipe != null ? recipe : RecipeMatcher.find(getMatrix(), width);
    }
}
