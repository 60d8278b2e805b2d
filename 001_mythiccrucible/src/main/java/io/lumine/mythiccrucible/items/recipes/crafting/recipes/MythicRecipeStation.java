package io.lumine.mythiccrucible.items.recipes.crafting.recipes;

/**
 * Where a blueprint is crafted. The workbench covers every crafting grid, the 3x3 table and the
 * player's own 2x2 grid.
 */
public enum MythicRecipeStation {
    WORKBENCH
}
