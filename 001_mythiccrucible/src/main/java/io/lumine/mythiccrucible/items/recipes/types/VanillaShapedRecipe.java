/*
 * Builds a vanilla shaped workbench recipe from Ingredients lines whose entries are separated by
 * pipes. The constructor turns each line into a shape row, giving each distinct ingredient the
 * next letter from a to i and giving air a blank. Register then resolves each named ingredient as
 * a drop from the item's config file and binds its letter to an exact-match stack before adding
 * the recipe.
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

	private static final char[] SYMBOLS = "abcdefghi".toCharArray();
	private final List<String> shape = Lists.newArrayList();
	/**
	 * Keyed by trimmed ingredient text, so names that differ only in case get separate letters.
	 */
	private final Map<String, Character> mapping = Maps.newConcurrentMap();

	public VanillaShapedRecipe(ItemManager manager, RecipeItemContext recipeContext, RecipeType type, String id,
			MythicConfig recipeConfig) {
		super(manager, recipeContext, type, id, recipeConfig);

		List<String> drops = recipeConfig.getStringList("Ingredients");
		// Example: the lines "iron | air | iron" and "stick | stick | air" give the rows "a a" and
		// "bb ", with iron mapped to a and stick to b.
		for (String in : drops) {
			String shape = "";
			String[] split = in.split("\\|");
			for (String ingredient : split) {
				ingredient = ingredient.trim();
				if (ingredient.equalsIgnoreCase("air")) {
					shape = shape + " ";
					continue;
				}
				String c;
				if (mapping.containsKey(ingredient))
					c = Character.toString(mapping.get(ingredient));
				else {
					// A tenth distinct ingredient would index past the nine letters and throw
					// during construction.
					char symbol = SYMBOLS[mapping.size()];
					mapping.put(ingredient, symbol);
					c = Character.toString(symbol);
				}
				shape = shape + c;
			}
			this.shape.add(shape);
		}
	}

	@Override
	public void register() {
		File file = getCrucibleItem().getMythicItem().getFile();

		org.bukkit.inventory.ShapedRecipe recipe = new org.bukkit.inventory.ShapedRecipe(getNamespacedKey(),
				getOutputItem());
		// The shape is set before any ingredient, since Bukkit binds ingredients only to letters
		// present in the shape.
		recipe.shape(shape.toArray(new String[shape.size()]));

		DropMetadataImpl meta = new DropMetadataImpl(null, null);
		for (String ingredient : mapping.keySet()) {
			MythicCrucible plugin = ((MythicCrucible) getManager().getPlugin());
			Drop drop = MythicCrucible.core().getDropManager().getDrop(file.getAbsolutePath(), ingredient.trim());
			if (drop instanceof IItemDrop) {
				IItemDrop itemDrop = (IItemDrop) drop;
				ItemStack stack = BukkitAdapter.adapt(itemDrop.getDrop(meta, 1D));
				recipe.setIngredient(mapping.get(ingredient), new RecipeChoice.ExactChoice(stack));
			} else {
				MythicLogger.error("Invalid ingredient {0} in recipe {1} for item {2}", ingredient, getRecipeId(),
						getCrucibleItem().getMythicItem().getInternalName());
				return;
			}
		}
		applyRecipeGroup(recipe);
		((MythicCrucible) getManager().getPlugin()).getServer().addRecipe(recipe);
	}

}
