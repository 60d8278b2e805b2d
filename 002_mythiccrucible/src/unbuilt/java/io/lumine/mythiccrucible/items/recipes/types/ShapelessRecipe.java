/*
 * Builds an order-independent custom crafting recipe from config, following the same path as the
 * shaped type. Ingredients are read into a shapeless matrix, leftovers into a shaped one, and the
 * crucible item becomes a one-cell output, all joined in a blueprint. register deploys that
 * blueprint to the workbench and close disables it. shapelessRecipeFromList parses the input list
 * and returns null for an all-air list, which stops construction before any blueprint exists.
 */
package io.lumine.mythiccrucible.items.recipes.types;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.items.recipes.MythicRecipe;
import io.lumine.mythiccrucible.items.recipes.RecipeItemContext;
import io.lumine.mythiccrucible.items.recipes.RecipeType;
import io.lumine.mythiccrucible.items.recipes.crafting.ingredients.MythicRecipeIngredient;
import io.lumine.mythiccrucible.items.recipes.crafting.outputs.MRORecipe;
import io.lumine.mythiccrucible.items.recipes.crafting.recipes.MythicRecipeBlueprint;
import io.lumine.mythiccrucible.items.recipes.crafting.recipes.MythicRecipeStation;
import io.lumine.mythiccrucible.items.recipes.crafting.recipes.ShapedRecipeMatrix;
import io.lumine.mythiccrucible.items.recipes.crafting.recipes.ShapelessRecipeMatrix;
import io.lumine.mythiccrucible.items.recipes.crafting.uifilters.MythicItemUIFilter;
import io.lumine.mythiccrucible.items.recipes.crafting.uimanager.ProvidedUIFilter;
import io.lumine.mythiccrucible.items.recipes.crafting.util.Ref;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShapelessRecipe extends MythicRecipe {
        private ShapelessRecipeMatrix in;
        /**
         * Leftovers are still parsed with the shaped matrix builder, unlike the input.
         */
        private ShapedRecipeMatrix leftover;
        private ShapedRecipeMatrix result;
        private MythicRecipeBlueprint blueprint;

        public ShapelessRecipe(ItemManager manager, RecipeItemContext recipeContext, RecipeType type, String id, MythicConfig recipeConfig) {
            super(manager, recipeContext, type, id, recipeConfig);

            List<String> in = recipeConfig.getStringList("Ingredients");
            List<String> leftovers = recipeConfig.getStringList("IngredientsLeftover");

            NamespacedKey nk = getNamespacedKey();

            // Null comes back only when every listed ingredient is air or the list is empty;
            // blueprint then stays null, and register and close skip it.
            this.in = shapelessRecipeFromList(in);
            if (this.in == null)
            {
                MythicLogger.error("Shapeless recipe containing only AIR, $fignored$b.");
                return;
            }
            this.leftover = shapedRecipeFromList(leftovers);

            int outputAmount = this.amount;
            boolean hideBook = this.hideRecipe;

            // The amount is clamped to at least 1 before it reaches the output filter.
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

            if(getPermission() != null) blueprint.addRequiredPermission(this.permission);

        }

        @Override
        public void register() {
            if (blueprint == null) return;
            if(this.hideRecipe)
                blueprint.deploy(MythicRecipeStation.WORKBENCH, new Ref<>(null));
            else
                blueprint.deploy(MythicRecipeStation.WORKBENCH, new Ref<>(getNamespacedKey()));
        }

        @Override
        public void close() throws Exception {
            if (this.blueprint != null) this.blueprint.disable();
            super.close();
        }

    @Nullable
    public ShapelessRecipeMatrix shapelessRecipeFromList(final @NotNull Collection<String> recipe) throws IllegalArgumentException {
        var poofs = new ArrayList<MythicRecipeIngredient>();
        boolean nonAirFound = false;
        int rowNumber = 0;
        for(String row : recipe) {
            ProvidedUIFilter itemFilter = super.readIngredientFrom(row);
            if (!itemFilter.isAir()) nonAirFound = true;

            MythicRecipeIngredient ingredient = new MythicRecipeIngredient(itemFilter);

            poofs.add(ingredient);
        }

        // The check runs after the loop, so air entries before the first real item still land in
        // the list.
        if(!nonAirFound) return null;

        // The matrix is named by the key's path, the same name the constructor gives the output
        // matrix.
        return new ShapelessRecipeMatrix(this.getNamespacedKey().getKey(), poofs);
    }



}
