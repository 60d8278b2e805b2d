package io.lumine.mythiccrucible.items.recipes.better;

import io.lumine.mythiccrucible.items.recipes.InventoryMatrix;

/**
 * A recipe matched against an {@link InventoryMatrix} of the grid, which takes its own
 * ingredients out of the inventory when it matches.
 */
public interface BetterRecipe {
}
