/*
 * Registers a plain server shaped recipe from config rows. The constructor turns each Ingredients
 * row into a shape string and gives every distinct ingredient text a letter. register later
 * resolves each of those texts through the core drop manager into an exact item stack, binds it to
 * its letter, and adds the recipe to the server.
 */
package io.lumine.mythiccrucible.items.recipes.types;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.drops.IItemDrop;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.core.drops.Drop;
import io.lumine.mythic.core.drops.DropMetadataImpl;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.items.recipes.Recipe;
import io.lumine.mythiccrucible.items.recipes.RecipeItemContext;
import io.lumine.mythiccrucible.items.recipes.RecipeType;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;

public class VanillaShapedRecipe extends Recipe {
    /**
     * Letters are handed out by mapping.size(), so the first distinct ingredient gets a and the
     * ninth gets i; there is no tenth letter.
     */
    private static final char[] SYMBOLS = "abcdefghi".toCharArray();

    private final List<String> shape = Lists.newArrayList();
    /**
     * Maps trimmed ingredient text to its letter; the same text in any row reuses that letter.
     */
    private final Map<String, Character> mapping = Maps.newConcurrentMap();

    public VanillaShapedRecipe(ItemManager manager, RecipeItemContext recipeContext, RecipeType type, String id, MythicConfig recipeConfig) {
        super(manager, recipeContext, type, id, recipeConfig);

        List<String> drops = recipeConfig.getStringList("Ingredients");
        for (String in : drops) {
            String shape = "";
            // Cells are split on '|' and trimmed, so rows "X | air | X" and "Y|Y|Y" become "a a"
            // and "bbb", with air written as a space and X and Y taking a and b in first-seen
            // order.
            String[] split = in.split("\\|");
            for (String ingredient : split) {
                ingredient = ingredient.trim();

                if (ingredient.equalsIgnoreCase("air")) {
                    shape += " ";
                } else {
                    // each distinct ingredient gets its own shape symbol
                    String c;
                    if (mapping.containsKey(ingredient)) {
                        c = Character.toString(mapping.get(ingredient));
                    } else {
                        char symbol = SYMBOLS[mapping.size()];
                        mapping.put(ingredient, symbol);
                        c = Character.toString(symbol);
                    }
                    shape += c;
                }
            }
            this.shape.add(shape);
        }
    }

    @Override
    public void register() {
        File file = getCrucibleItem().getMythicItem().getFile();

        org.bukkit.inventory.ShapedRecipe recipe = new org.bukkit.inventory.ShapedRecipe(getNamespacedKey(), getOutputItem());
        recipe.shape(shape.toArray(new String[shape.size()]));
        DropMetadataImpl meta = new DropMetadataImpl(null, null);

        // Each ingredient is looked up as a drop in the item's own file and turned into one stack,
        // matched exactly rather than by material.
        for (String ingredient : mapping.keySet()) {

            MythicCrucible plugin = (MythicCrucible) getManager().getPlugin();

            Drop drop = MythicCrucible.core().getDropManager().getDrop(file.getAbsolutePath(), ingredient.trim());
            if (drop != null && drop instanceof IItemDrop itemDrop) {
                ItemStack stack = BukkitAdapter.adapt(itemDrop.getDrop(meta, 1.0));
                recipe.setIngredient(mapping.get(ingredient), new RecipeChoice.ExactChoice(stack));

            } else {
                // Returning here means no part of this recipe is added to the server when any one
                // ingredient fails to resolve.
                MythicLogger.error("Invalid ingredient {0} in recipe {1} for item {2}", ingredient, getRecipeId(), getCrucibleItem().getMythicItem().getInternalName());
                return;
            }
        }

        ((MythicCrucible) getManager().getPlugin()).getServer().addRecipe(recipe);
    }
}
