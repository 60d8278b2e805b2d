// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory;

/** A crafting grid (2x2 or 3x3) with its result slot (slot 0; the matrix follows). */
public interface CraftingInventory extends Inventory {

    ItemStack getResult();

    void setResult(ItemStack item);

    ItemStack[] getMatrix();

    void setMatrix(ItemStack[] contents);

    Recipe getRecipe();
}
