/*
 * Lists the kinds a recipe can take: blueprint, shapeless, shaped or furnace.
 */
package io.lumine.mythiccrucible.recipes;

public enum RecipeType {
    BLUEPRINT,
    SHAPELESS,
    SHAPED,
    FURNACE
}
