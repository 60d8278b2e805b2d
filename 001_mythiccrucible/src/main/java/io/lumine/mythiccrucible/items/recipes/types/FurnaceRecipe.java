/*
 * Reads a smelting recipe's cooking time, experience and ingredient drop name from config, and
 * registers a Bukkit furnace recipe built from them. BlastingRecipe and CampfireRecipe extend this
 * class, keep these fields, and override register() only to build their own Bukkit recipe type.
 * register() resolves the ingredient through the drop manager using the crucible item's file path.
 * It builds an exact-match input, applies the recipe group, and adds the recipe to the server one
 * tick later.
 */
package io.lumine.mythiccrucible.items.recipes.types;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.drops.IItemDrop;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.utils.Schedulers;
import io.lumine.mythic.core.drops.Drop;
import io.lumine.mythic.core.drops.DropMetadataImpl;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.items.recipes.Recipe;
import io.lumine.mythiccrucible.items.recipes.RecipeItemContext;
import io.lumine.mythiccrucible.items.recipes.RecipeType;

import java.io.File;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;

public class FurnaceRecipe extends Recipe {

    /**
     * Cooking time is in ticks, defaulting to 200 (ten seconds at 20 ticks per second); experience
     * is read as a double and narrowed to float.
     */
    protected final int cookingTime;
    protected final float experience;

    /**
     * This is a drop name resolved in register(), not an item stack, and it defaults to
     * "SampleMeat" when Ingredient is unset.
     */
    protected final String ingredient;

    public FurnaceRecipe(ItemManager manager, RecipeItemContext recipeContext, RecipeType type, String id, MythicConfig recipeConfig) {
        super(manager, recipeContext, type, id, recipeConfig);
        this.cookingTime = recipeConfig.getInt("CookingTime", 200);
        this.experience = (float) recipeConfig.getDouble("Experience", 2);
        this.ingredient = recipeConfig.getString("Ingredient", "SampleMeat");
    }

    @Override
    public void register() {
        File file = this.getCrucibleItem().getMythicItem().getFile();

        MythicCrucible plugin = (MythicCrucible) this.getManager().getPlugin();
        Drop drop = MythicCrucible.core().getDropManager().getDrop(file.getAbsolutePath(), ingredient);
        // An unresolved or non-item drop means no recipe is registered and nothing is reported.
        if (drop == null || !(drop instanceof IItemDrop)) return;

        IItemDrop itemDrop = (IItemDrop) drop;
        DropMetadataImpl meta = new DropMetadataImpl(null, null);

        ItemStack stack = BukkitAdapter.adapt(itemDrop.getDrop(meta, 1.0));
        // The generated stack becomes an ExactChoice, so only items with matching meta smelt into
        // the output.
        RecipeChoice.ExactChoice in = new RecipeChoice.ExactChoice(stack);
        ItemStack out = this.getOutputItem();

        org.bukkit.inventory.FurnaceRecipe recipe = new org.bukkit.inventory.FurnaceRecipe(this.getNamespacedKey(), out, in, this.experience, this.cookingTime);
        // The group is applied before the recipe is handed to the server in the delayed task.
        this.applyRecipeGroup(recipe);
        Schedulers.sync().runLater(() -> ((MythicCrucible) this.getManager().getPlugin()).getServer().addRecipe(recipe), 1L);
    }
}
