/*
 * Turns a recipe config into a custom crafting-table recipe. The constructor parses Ingredients
 * and IngredientsLeftover into grid matrices and wraps the crucible item as a one-cell output,
 * then joins input, output and leftovers into a blueprint. register deploys that blueprint to the
 * workbench and close disables it, and both do nothing when construction stopped early.
 */
package io.lumine.mythiccrucible.items.recipes.types;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.items.recipes.MythicRecipe;
import io.lumine.mythiccrucible.items.recipes.RecipeItemContext;
import io.lumine.mythiccrucible.items.recipes.RecipeType;
import io.lumine.mythiccrucible.items.recipes.crafting.outputs.MRORecipe;
import io.lumine.mythiccrucible.items.recipes.crafting.recipes.MythicRecipeBlueprint;
import io.lumine.mythiccrucible.items.recipes.crafting.recipes.MythicRecipeStation;
import io.lumine.mythiccrucible.items.recipes.crafting.recipes.ShapedRecipeMatrix;
import io.lumine.mythiccrucible.items.recipes.crafting.uifilters.MythicItemUIFilter;
import io.lumine.mythiccrucible.items.recipes.crafting.uimanager.ProvidedUIFilter;
import io.lumine.mythiccrucible.items.recipes.crafting.util.Ref;

import java.util.List;

import org.bukkit.NamespacedKey;

public class ShapedRecipe extends MythicRecipe {
    private ShapedRecipeMatrix in;
    private ShapedRecipeMatrix leftover;
    private ShapedRecipeMatrix result;
    /**
     * Stays null when the input matrix came back null, and that null is what register and close
     * check before using it.
     */
    private MythicRecipeBlueprint blueprint;

    public ShapedRecipe(ItemManager manager, RecipeItemContext recipeContext, RecipeType type, String id, MythicConfig recipeConfig) {
        super(manager, recipeContext, type, id, recipeConfig);

        List<String> in = recipeConfig.getStringList("Ingredients");
        List<String> leftovers = recipeConfig.getStringList("IngredientsLeftover");

        NamespacedKey nk = getNamespacedKey();

        this.in = shapedRecipeFromList(in);
        // A null input means no usable ingredients; returning here leaves blueprint unset, so the
        // recipe is skipped rather than registered.
        if (this.in == null) {
            MythicLogger.error("Shaped recipe containing only AIR, $fignored$b.");
            return;
        }

        this.leftover = shapedRecipeFromList(leftovers);

        int outputAmount = this.amount;
        boolean hideBook = this.hideRecipe;

        // The output is a single-cell matrix named after the key's path and holding this crucible
        // item; Math.max keeps the amount at least 1, so a configured amount of 0 or -3 still
        // yields one item.
        ShapedRecipeMatrix outputItem = ShapedRecipeMatrix.single(
                nk.getKey(),
                new ProvidedUIFilter(
                        MythicItemUIFilter.get(),
                        super.getCrucibleItem().getInternalName(),
                        Math.max(outputAmount, 1)));


        MRORecipe outputRecipe = new MRORecipe(
                this,
                outputItem,
                this.leftover);
        blueprint = new MythicRecipeBlueprint(
                this,
                this.in,
                outputRecipe,
                nk);

        // When a permission is configured, the blueprint records it as required.
        if(getPermission() != null) blueprint.addRequiredPermission(this.permission);

    }

    @Override
    public void register() {
        if(blueprint == null) return;
        // A hidden recipe is deployed with an empty Ref rather than one carrying the namespaced
        // key.
        if(this.hideRecipe)
            blueprint.deploy(MythicRecipeStation.WORKBENCH, new Ref<>(null));
        else
            blueprint.deploy(MythicRecipeStation.WORKBENCH, new Ref<>(getNamespacedKey()));
    }

    @Override
    public void close() throws Exception {
        // The blueprint is disabled first, then the parent is closed.
        if (this.blueprint != null) this.blueprint.disable();
        super.close();
    }
}
