// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A stonecutter recipe: one input, one result. */
public class StonecuttingRecipe implements Recipe, Keyed {

    private final NamespacedKey key;
    private final ItemStack result;
    private RecipeChoice input;
    private String group = "";

    public StonecuttingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input) {
        if (result == null || result.getType().isAir()) throw new IllegalArgumentException("Recipe must have non-AIR result.");
        this.key = key;
        this.result = result.clone();
        this.input = input;
    }

    @Override
    public NamespacedKey getKey() { return key; }

    public RecipeChoice getInputChoice() { return input.clone(); }

    public void setGroup(String group) { this.group = group == null ? "" : group; }
}
