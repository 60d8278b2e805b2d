// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.Material;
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

    public StonecuttingRecipe(NamespacedKey key, ItemStack result, Material source) {
        this(key, result, new RecipeChoice.MaterialChoice(source));
    }

    @Override
    public NamespacedKey getKey() { return key; }

    @Override
    public ItemStack getResult() { return result.clone(); }

    public ItemStack getInput() { return input.getItemStack(); }

    public RecipeChoice getInputChoice() { return input.clone(); }

    public StonecuttingRecipe setInputChoice(RecipeChoice input) {
        this.input = input;
        return this;
    }

    public String getGroup() { return group; }

    public void setGroup(String group) { this.group = group == null ? "" : group; }
}
