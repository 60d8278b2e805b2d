// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A crafting-table recipe: key, result and group. */
public abstract class CraftingRecipe implements Recipe, Keyed {

    private final NamespacedKey key;
    private final ItemStack result;
    private String group = "";

    protected CraftingRecipe(NamespacedKey key, ItemStack result) {
        if (key == null) throw new IllegalArgumentException("key");
        if (result == null || result.getType().isAir()) throw new IllegalArgumentException("Recipe must have non-AIR result.");
        this.key = key;
        this.result = result.clone();
    }

    @Override
    public NamespacedKey getKey() { return key; }

    public void setGroup(String group) { this.group = group == null ? "" : group; }
}
