// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A recipe cooked from one input over time, giving experience. */
public abstract class CookingRecipe<T extends CookingRecipe<T>> implements Recipe, Keyed {

    private final NamespacedKey key;
    private final ItemStack result;
    private RecipeChoice input;
    private float experience;
    private int cookingTime;
    private String group = "";

    protected CookingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, float experience, int cookingTime) {
        if (result == null || result.getType().isAir()) throw new IllegalArgumentException("Recipe must have non-AIR result.");
        this.key = key;
        this.result = result.clone();
        this.input = input;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    @Override
    public NamespacedKey getKey() { return key; }

    public ItemStack getInput() { return input.getItemStack(); }

    public float getExperience() { return experience; }

    public int getCookingTime() { return cookingTime; }

    /**
     * A null group becomes the empty group here, whereas Bukkit rejects a null group with an
     * IllegalArgumentException.
     */
    public void setGroup(String group) { this.group = group == null ? "" : group; }
}
