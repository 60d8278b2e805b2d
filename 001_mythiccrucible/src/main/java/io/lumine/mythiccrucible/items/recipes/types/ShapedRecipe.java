/*
 * Builds a crafting-table shaped recipe entirely in the constructor as a blueprint, which
 * register() deploys and close() disables. Ingredient rows come from Schema, or else from
 * Ingredients, Shape or Pattern in that order. Key mappings come from Ingredients when a schema is
 * used, otherwise from Keys when set. Leftover lines are parsed together with per-key damage
 * values. The output is a one-cell matrix naming the crucible item by internal name. If the input
 * parses to nothing, no blueprint is made, and both later methods check for that.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.NamespacedKey;

public class ShapedRecipe extends MythicRecipe {

    private MythicRecipeBlueprint blueprint;

    public ShapedRecipe(ItemManager manager, RecipeItemContext recipeContext, RecipeType type, String id, MythicConfig recipeConfig) {
        super(manager, recipeContext, type, id, recipeConfig);

        // With Schema set, Ingredients switches role from holding rows to holding the key mapping
        // read below.
        final boolean usingSchema = recipeConfig.isSet("Schema");
        final ArrayList<String> in = new ArrayList<>();

        if (usingSchema) {
            in.addAll(recipeConfig.getStringList("Schema"));
        } else {
            in.addAll(recipeConfig.getStringList("Ingredients"));
            // Each fallback applies only while the list is still empty, so Ingredients takes
            // precedence over Shape, and Shape over Pattern.
            if (in.isEmpty() && recipeConfig.isSet("Shape")) in.addAll(recipeConfig.getStringList("Shape"));
            if (in.isEmpty() && recipeConfig.isSet("Pattern")) in.addAll(recipeConfig.getStringList("Pattern"));
        }

        // IngredientsLeftover is split into lines for the leftover matrix and a string-to-integer
        // damage map.
        final LeftoverParseResult leftoverParsed = parseLeftoversWithDamage(recipeConfig.getStringList("IngredientsLeftover"));
        final List<String> leftovers = leftoverParsed.cleanLines();
        final HashMap<String, Integer> leftoverDamage = leftoverParsed.damage();

        final NamespacedKey nk = getNamespacedKey();

        final ShapedRecipeMatrix recipeInput;
        // Keyed parsing is used with Schema (keys under Ingredients) or with Keys; otherwise the
        // rows themselves are parsed unkeyed.
        if (usingSchema) recipeInput = shapedRecipeFromList(in, readShapedKeyedIngredients(recipeConfig, "Ingredients"));
        else if (recipeConfig.isSet("Keys")) recipeInput = shapedRecipeFromList(in, readShapedKeyedIngredients(recipeConfig, "Keys"));
        else recipeInput = shapedRecipeFromList(in);

        // A null matrix is treated as an all-AIR recipe; returning here leaves blueprint null.
        if (recipeInput == null) {
            MythicLogger.error("Shaped recipe containing only AIR, $fignored$b.");
            return;
        }

        recipeInput.setRecipeBookGroup(getRecipeGroup());

        final ShapedRecipeMatrix recipeLeftovers = shapedRecipeFromList(leftovers);

        final int outputAmount = this.amount;
        final boolean hideBook = this.hideRecipe;

        // Math.max keeps the output count at least one, so an amount of 0 yields 1 while 3 stays
        // 3.
        final ShapedRecipeMatrix outputItem = ShapedRecipeMatrix.single(
                nk.getKey(),
                new ProvidedUIFilter(MythicItemUIFilter.get(), getCrucibleItem().getInternalName(), Math.max(outputAmount, 1))
        );

        final MRORecipe outputRecipe = new MRORecipe(this, outputItem, recipeLeftovers);
        // Leftover damage is attached only when at least one damage entry was parsed.
        if (!leftoverDamage.isEmpty()) {
            outputRecipe.setLeftoverDamage(leftoverDamage);
        }
        this.blueprint = new MythicRecipeBlueprint(this, recipeInput, outputRecipe, nk);
        // When a permission is configured, the blueprint is given it as a crafting requirement.
        if (getPermission() != null) this.blueprint.addRequiredPermission(this.permission);
    }

    @Override
    public void register() {
        // An all-AIR recipe built no blueprint and is ignored.
        if (this.blueprint == null) return;
        // Hidden recipes deploy with an empty key reference, visible ones with the recipe's
        // namespaced key.
        if (hideRecipe) this.blueprint.deploy(MythicRecipeStation.WORKBENCH, new Ref<NamespacedKey>(null));
        else this.blueprint.deploy(MythicRecipeStation.WORKBENCH, new Ref<NamespacedKey>(getNamespacedKey()));
    }

    @Override
    public void close() throws Exception {
        // The blueprint is disabled only if the constructor built one, and the superclass close
        // runs in either case.
        if (this.blueprint != null) this.blueprint.disable();
        super.close();
    }
}
