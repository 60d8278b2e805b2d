/*
 * Builds and registers every recipe listed under the "Recipes" section of one item's config when
 * the context is constructed. For each child key it reads the Type, builds the matching recipe
 * class with this context, calls the recipe's register and then stores it in the item manager's
 * recipe manager. An IllegalArgumentException from a recipe constructor is logged, and only that
 * recipe is skipped; the loop goes on with the rest. Recipes read the owning item and manager back
 * through the two getters.
 */
package io.lumine.mythiccrucible.items.recipes;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.items.recipes.types.BlastingRecipe;
import io.lumine.mythiccrucible.items.recipes.types.BrewingRecipe;
import io.lumine.mythiccrucible.items.recipes.types.CampfireRecipe;
import io.lumine.mythiccrucible.items.recipes.types.FurnaceRecipe;
import io.lumine.mythiccrucible.items.recipes.types.ShapedRecipe;
import io.lumine.mythiccrucible.items.recipes.types.ShapelessRecipe;
import io.lumine.mythiccrucible.items.recipes.types.SmithingTransformRecipe;
import io.lumine.mythiccrucible.items.recipes.types.SmokingRecipe;
import io.lumine.mythiccrucible.items.recipes.types.StonecuttingRecipe;

public class RecipeItemContext {

    private final ItemManager manager;
    private final CrucibleItem item;

    public RecipeItemContext(ItemManager manager, CrucibleItem item) {
        // Both fields are set before the loop because each recipe constructor receives this
        // half-built context and calls getItem on it; moving these assignments after the loop
        // would hand recipes a null item.
        this.manager = manager;
        this.item = item;

        String internalName = item.getMythicItem().getInternalName();
        MythicConfig config = item.getMythicItem().getConfig();
        for (String node : config.getKeys("Recipes")) {
            MythicConfig recipeConfig = config.getNestedConfig("Recipes." + node);

            // A node with no Type is treated as SHAPELESS, so a section holding only ingredients
            // still produces a ShapelessRecipe.
            RecipeType recipeType = recipeConfig.getEnum("Type", RecipeType.class, RecipeType.SHAPELESS);
            Recipe recipe;
            try {
            recipe = switch (recipeType) {
            case BLASTING:
                yield new BlastingRecipe(manager, this, recipeType, node, recipeConfig);
            case BREWING:
                yield new BrewingRecipe(manager, this, recipeType, node, recipeConfig);
            case CAMPFIRE:
                yield new CampfireRecipe(manager, this, recipeType, node, recipeConfig);
            case FURNACE:
                yield new FurnaceRecipe(manager, this, recipeType, node, recipeConfig);
            case SHAPED:
                yield new ShapedRecipe(manager, this, recipeType, node, recipeConfig);
            case SHAPELESS:
                yield new ShapelessRecipe(manager, this, recipeType, node, recipeConfig);
            case SMITHING:
                yield new SmithingTransformRecipe(manager, this, recipeType, node, recipeConfig);
            case SMOKING:
                yield new SmokingRecipe(manager, this, recipeType, node, recipeConfig);
            case STONECUTTING:
                yield new StonecuttingRecipe(manager, this, recipeType, node, recipeConfig);
            // BLUEPRINT and COOKING have no case and reach here, so they yield null and are never
            // registered.
            default:
                yield null;
            };
            } catch (IllegalArgumentException ex) {
                // A bad ingredient (already reported by the recipe) skips this recipe, not the item.
                MythicLogger.error("Recipe " + node + " of item " + internalName + " ignored: " + ex.getMessage());
                continue;
            }
            // Null recipes are dropped with no log message, unlike the exception path above.
            if (recipe != null) {
                recipe.register();
                manager.getRecipeManager().registerRecipe(recipe);
            }
        }
    }

    public ItemManager getManager() {
        return manager;
    }

    public CrucibleItem getItem() {
        return item;
    }

}
