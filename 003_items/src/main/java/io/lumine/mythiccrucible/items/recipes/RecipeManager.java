/*
 * Holds every registered recipe, keyed by namespaced key, plus a second index from ingredient
 * stack to the brewing recipes that use it. Registration fills both maps, and unload terminates
 * each recipe before clearing both, so the server recipes go away with the module. Both maps are
 * concurrent. The brewing listener is created with this manager so it can reach that index.
 */
package io.lumine.mythiccrucible.items.recipes;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.items.recipes.brewing.BrewingEventListeners;
import io.lumine.mythiccrucible.items.recipes.types.BrewingRecipe;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

public class RecipeManager extends ReloadableModule<MythicCrucible> {
	private final ItemManager itemManager;
	private final BrewingEventListeners brewingListener;

	/**
	 * A second recipe with the same key replaces the first one in this map.
	 */
	private final Map<NamespacedKey, Recipe> recipes = Maps.newConcurrentMap();
	/**
	 * Keyed by ItemStack, so a lookup must equal the stored ingredient, including amount and meta,
	 * to find its recipes.
	 */
	private final Map<ItemStack, List<BrewingRecipe>> brewingRecipes = Maps.newConcurrentMap();

	public RecipeManager(ItemManager itemManager, MythicCrucible plugin) {
		super(plugin, false);
		this.itemManager = itemManager;
		brewingListener = new BrewingEventListeners(this, plugin);
		load(plugin);
	}

	@Override
	public void load(MythicCrucible plugin) {
	}

	@Override
	public void unload() {
		unregisterAll();
	}

	public void registerRecipe(Recipe recipe) {
		recipes.put(recipe.getNamespacedKey(), recipe);
		if (recipe instanceof BrewingRecipe brewingRecipe) {
			// The list for an ingredient is created the first time that ingredient is seen; later
			// brewing recipes with the same ingredient are appended to it.
			if (!brewingRecipes.containsKey(brewingRecipe.getIngredient()))
				brewingRecipes.put(brewingRecipe.getIngredient(), Lists.newArrayList());
			brewingRecipes.get(brewingRecipe.getIngredient()).add(brewingRecipe);
		}
	}

	public void unregisterAll() {
		// Each recipe is terminated before the map is cleared, so its close runs and removes it
		// from the server by key.
		recipes.values().forEach(r -> r.terminate());
		recipes.clear();
		brewingRecipes.clear();
	}

	public Collection<BrewingRecipe> getBrewingRecipes(ItemStack ingredient) {
		// Returns an empty list rather than null when the ingredient has no brewing recipes.
		return brewingRecipes.getOrDefault(ingredient, Collections.emptyList());
	}

	public boolean hasBrewingRecipes() {
		return !brewingRecipes.isEmpty();
	}

}
