/*
 * Names the recipe kinds an item's config may give as its Type.
 */
package io.lumine.mythiccrucible.items.recipes;

public enum RecipeType {
    BLUEPRINT,

    SHAPELESS,
    SHAPED,
    COOKING,
    FURNACE,
    CAMPFIRE,
    BLASTING,
    SMOKING,

    // Non-Crafting Recipes
    SMITHING,
    STONECUTTING,

    BREWING;
}
