// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

/** A smithing recipe that also needs a template. */
public class SmithingTransformRecipe extends SmithingRecipe {

    private final RecipeChoice template;

    public SmithingTransformRecipe(NamespacedKey key, ItemStack result, RecipeChoice template, RecipeChoice base,
                                   RecipeChoice addition, boolean copyDataComponents) {
        super(key, result, base, addition, copyDataComponents);
        this.template = template;
    }
}
