/*
 * Turns a config section into a shapeless workbench recipe built on the crafting blueprint system
 * rather than on Bukkit's recipe classes. The constructor reads each Ingredients line into a
 * shapeless matrix and parses IngredientsLeftover into a shaped leftover matrix plus a damage map.
 * It wraps the crucible item as the single output and joins these into a blueprint, which register
 * deploys to the workbench and close disables. When every ingredient is air, the constructor stops
 * early and leaves the blueprint null, and both register and close check for that.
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
import java.util.HashMap;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShapelessRecipe extends MythicRecipe {

   /**
    * Null when every ingredient line was air; the fields below are then never set.
    */
   private ShapelessRecipeMatrix in;
   private ShapedRecipeMatrix leftover;
   private ShapedRecipeMatrix result;
   private MythicRecipeBlueprint blueprint;

   public ShapelessRecipe(ItemManager manager, RecipeItemContext recipeContext, RecipeType type, String id, MythicConfig recipeConfig) {
      super(manager, recipeContext, type, id, recipeConfig);
      List<String> in = recipeConfig.getStringList("Ingredients");
      // The damage settings are split off the leftover lines, so the clean lines feed the leftover
      // matrix and the damage map goes to the output.
      LeftoverParseResult leftoverParsed = parseLeftoversWithDamage(recipeConfig.getStringList("IngredientsLeftover"));
      List<String> leftovers = leftoverParsed.cleanLines();
      HashMap<String, Integer> leftoverDamage = leftoverParsed.damage();
      NamespacedKey nk = getNamespacedKey();
      this.in = shapelessRecipeFromList(in);
      if (this.in == null) {
         MythicLogger.error("Shapeless recipe containing only AIR, $fignored$b.");
         return;
      }
      this.in.setRecipeBookGroup(this.getRecipeGroup());
      leftover = shapedRecipeFromList(leftovers);
      var outputAmount = amount;
      var hideBook = hideRecipe;
      // The output is the crucible item itself, looked up by internal name; an Amount of zero or
      // less is raised to 1, so amount 0 gives one item.
      ShapedRecipeMatrix outputItem = ShapedRecipeMatrix.single(nk.getKey(), new ProvidedUIFilter(MythicItemUIFilter.get(), this.getCrucibleItem().getInternalName(), Math.max(outputAmount, 1)));
      MRORecipe outputRecipe = new MRORecipe(this, outputItem, leftover);
      // Leftover damage is attached only when at least one leftover line carried it.
      if (!leftoverDamage.isEmpty()) {
         outputRecipe.setLeftoverDamage(leftoverDamage);
      }
      blueprint = new MythicRecipeBlueprint(this, this.in, outputRecipe, nk);
      if (this.getPermission() != null) {
         blueprint.addRequiredPermission(this.permission);
      }
   }

   @Override
   public void register() {
      // An all-AIR recipe built no blueprint and is ignored.
      if (blueprint == null) return;
      if (hideRecipe) {
         blueprint.deploy(MythicRecipeStation.WORKBENCH, new Ref<>(null));
      } else {
         blueprint.deploy(MythicRecipeStation.WORKBENCH, new Ref<>(this.getNamespacedKey()));
      }
   }

   @Override
   public void close() throws Exception {
      // Guarded because an all-air recipe never built a blueprint to disable.
      if (blueprint != null) blueprint.disable();
      super.close();
   }

   /**
    * ALWAYS CALL NON-NULL CHECK ON RESULT
    */
   public @Nullable ShapelessRecipeMatrix shapelessRecipeFromList(@NotNull Collection<String> recipe) throws IllegalArgumentException {
      // Each line becomes exactly one ingredient, air lines included, so the ingredient count
      // equals the line count.
      ArrayList<MythicRecipeIngredient> poofs = new ArrayList<>();
      boolean nonAirFound = false;
      int rowNumber = 0;
      for (String row : recipe) {
         ProvidedUIFilter itemFilter = readIngredientFrom(row);
         if (!itemFilter.isAir()) {
            nonAirFound = true;
         }
         MythicRecipeIngredient ingredient = new MythicRecipeIngredient(itemFilter);
         poofs.add(ingredient);
      }
      // An empty list also lands here, since no line set the flag.
      if (!nonAirFound) {
         return null;
      }
      return new ShapelessRecipeMatrix(this.getNamespacedKey().getKey(), poofs);
   }
}
