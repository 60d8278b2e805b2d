// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.NamespacedKey;

/** A recipe of up to nine ingredients in any arrangement. */
public class ShapelessRecipe extends CraftingRecipe {

    private final List<RecipeChoice> ingredients = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        super(key, result);
    }

    public ShapelessRecipe addIngredient(RecipeChoice ingredient) {
        if (ingredients.size() >= 9) throw new IllegalArgumentException("Shapeless recipes cannot have more than 9 ingredients");
        ingredients.add(ingredient.clone());
        return this;
    }

    public List<RecipeChoice> getChoiceList() {
        List<RecipeChoice> out = new ArrayList<>();
        for (RecipeChoice c : ingredients) out.add(c.clone());
        return out;
    }
}
