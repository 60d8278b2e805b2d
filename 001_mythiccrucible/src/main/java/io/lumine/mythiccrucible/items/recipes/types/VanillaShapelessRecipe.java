/*
 * Builds a vanilla shapeless workbench recipe whose ingredients come from a drop table made of the
 * Ingredients lines. The table is created once in the constructor, keyed by the item's config file
 * path and the recipe type. Register generates it and adds one exact-match ingredient per item
 * drop before adding the recipe.
 */
package io.lumine.mythiccrucible.items.recipes.types;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.drops.IItemDrop;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.core.drops.Drop;
import io.lumine.mythic.core.drops.DropMetadataImpl;
import io.lumine.mythic.core.drops.DropTable;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.items.recipes.Recipe;
import io.lumine.mythiccrucible.items.recipes.RecipeItemContext;
import io.lumine.mythiccrucible.items.recipes.RecipeType;

import java.io.File;
import java.util.List;

import lombok.Getter;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;

public class VanillaShapelessRecipe extends Recipe {

	@Getter private DropTable dropTable;
	
	public VanillaShapelessRecipe(ItemManager manager, RecipeItemContext recipeContext, RecipeType type, String id,
			MythicConfig recipeConfig) {
		super(manager, recipeContext, type, id, recipeConfig);
		List<String> drops = recipeConfig.getStringList("Ingredients");
		File file = recipeContext.getItem().getMythicItem().getFile();
        String key = "Recipe:" + this.getTypeKey();
        dropTable = new DropTable(file.getAbsolutePath(), key, drops, false);
	}

	@Override
	public void register() {
		org.bukkit.inventory.ShapelessRecipe recipe = new org.bukkit.inventory.ShapelessRecipe(getNamespacedKey(), getOutputItem());
		DropMetadataImpl meta = new DropMetadataImpl(null, null);
		// Ingredients come from a fresh generate call each time register runs. Drops that are not
		// item drops are skipped with no log, and each item drop contributes a stack generated at
		// amount 1.
		for (Drop ingredient : dropTable.generate().getLootTable()) {
			if (!(ingredient instanceof IItemDrop))
				continue;
            IItemDrop itemDrop = (IItemDrop) ingredient;
            ItemStack stack = BukkitAdapter.adapt(itemDrop.getDrop(meta, 1D));
            recipe.addIngredient(new RecipeChoice.ExactChoice(stack));
        }
		applyRecipeGroup(recipe);
		((MythicCrucible) getManager().getPlugin()).getServer().addRecipe(recipe);
	}

}
