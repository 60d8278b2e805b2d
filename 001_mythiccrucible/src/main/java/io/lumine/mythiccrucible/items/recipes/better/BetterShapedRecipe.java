/*
 * Builds a shaped crafting grid from the item's "Ingredients" config list and later takes matching
 * items out of a crafting inventory. register must run before consumeItemsForRecipe, because it
 * fills recipeMatrix, the grid that consumeItemsForRecipe checks the input against. Each config
 * row becomes a matrix row, and each "|"-separated entry in it becomes a column.
 */
package io.lumine.mythiccrucible.items.recipes.better;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.drops.IItemDrop;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.core.drops.Drop;
import io.lumine.mythic.core.drops.DropMetadataImpl;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.items.recipes.InventoryMapping;
import io.lumine.mythiccrucible.items.recipes.InventoryMatrix;
import io.lumine.mythiccrucible.items.recipes.Recipe;
import io.lumine.mythiccrucible.items.recipes.RecipeItem;
import io.lumine.mythiccrucible.items.recipes.RecipeItemContext;
import io.lumine.mythiccrucible.items.recipes.RecipeType;

import java.io.File;
import java.util.List;

import lombok.Getter;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class BetterShapedRecipe extends Recipe implements BetterRecipe {
	/**
	 * Stays null until register completes, and an invalid ingredient leaves it unset.
	 */
	@Getter
	private InventoryMatrix recipeMatrix;

	public BetterShapedRecipe(ItemManager manager, RecipeItemContext recipeContext, RecipeType type, String id, MythicConfig recipeConfig) {
		super(manager, recipeContext, type, id, recipeConfig);
	}

	public void register() {
		File file = getCrucibleItem().getMythicItem().getFile();
		DropMetadataImpl meta = new DropMetadataImpl(null, null);
		List<String> drops = this.getRecipeConfig().getStringList("Ingredients");

		int rows = drops.size();
		// Width is the longest row, so shorter rows leave trailing null cells. For example, rows
		// "a|b|c" and "d" give a 2x3 array in which [1][1] and [1][2] are null. An empty list
		// gives a 0x0 grid.
		int cols = drops.stream().mapToInt((drop1) -> drop1.split("\\|").length).max().orElse(0);

		RecipeItem[][] recipeItems = new RecipeItem[rows][cols];

		for(int i = 0; i < rows; ++i) {
			String[] split = drops.get(i).split("\\|");

			for(int j = 0; j < split.length; ++j) {
				String ingredient = split[j].trim();

				MythicCrucible plugin = (MythicCrucible)getManager().getPlugin();

				// Each ingredient is resolved as a drop, relative to the path of the item's own
				// config file.
				Drop drop = MythicCrucible.core().getDropManager().getDrop(file.getAbsolutePath(),ingredient.trim());

				// Any entry that is not an item drop is logged and aborts the whole registration,
				// so no partial grid is stored.
				if (!(drop instanceof IItemDrop itemDrop)) {
					MythicLogger.error("Invalid ingredient {0} in recipe {1} for item {2}", ingredient, this.getRecipeId(), this.getCrucibleItem().getMythicItem().getInternalName());
					return;
				}

				ItemStack stack = BukkitAdapter.adapt(itemDrop.getDrop(meta, 1.0D));

				RecipeItem recipeItem = new RecipeItem(stack);
				recipeItems[i][j] = recipeItem;
			}
		}

		this.recipeMatrix = new InventoryMatrix(recipeItems);
	};


	public boolean consumeItemsForRecipe(Inventory inventory, InventoryMatrix inputMatrix) {
		if (!inputMatrix.matches(this.recipeMatrix)) {
			return false;
		}

		// The mapping ties each matrix cell to its inventory slot number, so cell [i][j] is
		// written back to slots[i][j].
		InventoryMapping mapping  = inputMatrix.getMapping();

		for (int i = 0; i < mapping.getSlots().length; i++) {
			for (int j = 0; j < mapping.getSlots()[i].length; j++) {
				int slot = mapping.getSlots()[i][j];
				RecipeItem recipeItem = inputMatrix.getItem(i, j);
				if (recipeItem == null) {
					continue;
				}

				// Exactly one item is taken per filled cell: a stack of 3 becomes 2, while a stack
				// of 1 empties the slot.
				int amount = recipeItem.getItemStack().getAmount() - 1;
				if (amount > 0) {
					ItemStack newItemStack = recipeItem.getItemStack().clone();
					newItemStack.setAmount(amount);
					inventory.setItem(slot, newItemStack);
				} else {
					inventory.setItem(slot, null);
				}
			}
		}

		return true;
	}
}
