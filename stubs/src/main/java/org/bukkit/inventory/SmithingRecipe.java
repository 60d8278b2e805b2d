// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A smithing-table recipe: a base item and an addition make the result. */
public class SmithingRecipe implements Recipe, Keyed {

    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice base;
    private final RecipeChoice addition;
    private final boolean copyDataComponents;

    public SmithingRecipe(NamespacedKey key, ItemStack result, RecipeChoice base, RecipeChoice addition, boolean copyDataComponents) {
        this.key = key;
        this.result = result.clone();
        this.base = base;
        this.addition = addition;
        this.copyDataComponents = copyDataComponents;
    }

    @Override
    public NamespacedKey getKey() { return key; }

    public RecipeChoice getBase() { return base == null ? null : base.clone(); }
}
