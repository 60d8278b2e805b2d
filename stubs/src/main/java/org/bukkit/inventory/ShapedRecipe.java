// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

/** A recipe with a shape of up to 3 rows of 3 characters; each character stands for one choice (space = empty). */
public class ShapedRecipe extends CraftingRecipe {

    private String[] rows = new String[0];
    private Map<Character, RecipeChoice> ingredients = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        super(key, result);
    }

    public ShapedRecipe shape(String... shape) {
        if (shape == null || shape.length < 1 || shape.length > 3) throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows");
        int width = -1;
        for (String row : shape) {
            if (row == null || row.isEmpty() || row.length() > 3) throw new IllegalArgumentException("Crafting rows should be 1, 2, or 3 characters");
            if (width != -1 && width != row.length()) throw new IllegalArgumentException("Crafting recipes must be rectangular");
            width = row.length();
        }
        this.rows = shape.clone();
        Map<Character, RecipeChoice> kept = new LinkedHashMap<>();
        for (String row : shape) {
            for (char c : row.toCharArray()) {
                if (c != ' ') kept.put(c, ingredients.get(c));
            }
        }
        this.ingredients = kept;
        return this;
    }

    public String[] getShape() { return rows.clone(); }

    public ShapedRecipe setIngredient(char key, RecipeChoice ingredient) {
        if (!ingredients.containsKey(key)) throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        ingredients.put(key, ingredient);
        return this;
    }

    public Map<Character, RecipeChoice> getChoiceMap() {
        Map<Character, RecipeChoice> out = new HashMap<>();
        ingredients.forEach((c, choice) -> out.put(c, choice == null ? null : choice.clone()));
        return out;
    }
}
