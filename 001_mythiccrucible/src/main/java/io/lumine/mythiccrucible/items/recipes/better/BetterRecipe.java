package io.lumine.mythiccrucible.items.recipes.better;

import io.lumine.mythiccrucible.items.recipes.InventoryMatrix;

import org.bukkit.inventory.Inventory;

/**
 * A recipe matched against an {@link InventoryMatrix} of the grid, which takes its own
 * ingredients out of the inventory when it matches.
 */
public interface BetterRecipe {

    InventoryMatrix getRecipeMatrix();

    /** Takes the ingredients from the inventory when the grid matches; false (untouched) otherwise. */
    boolean consumeItemsForRecipe(Inventory inventory, InventoryMatrix inputMatrix);
}
