/*
 * Registers a vanilla smithing-table transform whose template, base and addition items are each
 * named in config by a Mythic item name or a vanilla material name. The constructor only stores
 * the names and the CopyData flag. Register resolves all three through getItem, records them as
 * adapted stacks for the getters, and adds an exact-match smithing recipe producing the output
 * item. If any name fails to resolve, register returns without adding anything and the getters
 * keep returning null.
 */
package io.lumine.mythiccrucible.items.recipes.types;

import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.adapters.BukkitItemStack;
import io.lumine.mythic.core.items.MythicItem;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.items.recipes.Recipe;
import io.lumine.mythiccrucible.items.recipes.RecipeItemContext;
import io.lumine.mythiccrucible.items.recipes.RecipeType;

import java.util.Optional;

import lombok.Getter;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;

public class SmithingTransformRecipe extends Recipe {

	protected final float experience;
	/**
	 * Raw config names, resolved only at register time; each falls back to the same placeholder
	 * name when its key is absent.
	 */
	protected final String strBaseItem, strTemplateItem, strIngredient;
	@Getter private BukkitItemStack templateItem;
	@Getter private BukkitItemStack baseItem;
	@Getter private BukkitItemStack ingredient;
	@Getter private boolean copyData;
	public SmithingTransformRecipe(ItemManager manager, RecipeItemContext recipeContext, RecipeType type, String id,
			MythicConfig recipeConfig) {
		super(manager, recipeContext, type, id, recipeConfig);
		this.experience = recipeConfig.getInt("Experience",2);
		this.strTemplateItem = recipeConfig.getString("Template", "ExampleUserMeat");
		this.strBaseItem = recipeConfig.getString("BaseItem", "ExampleUserMeat");
		this.strIngredient = recipeConfig.getString("Ingredient", "ExampleUserMeat");
		this.copyData = recipeConfig.getBoolean("CopyData", true);
	}

	@Override
	public void register() {
		getCrucibleItem().getMythicItem().getFile();
		
		ItemStack stackTemplate = getItem(strTemplateItem);
		if (stackTemplate == null) return;
		
		ItemStack stack = getItem(strBaseItem);
		if (stack == null) return;
		
		ItemStack stackExtra = getItem(strIngredient);
		if (stackExtra == null) return;
		// Set only once all three stacks have resolved, so the getters stay null after a failed
		// register.
		templateItem = BukkitAdapter.adapt(stackTemplate);
		baseItem = BukkitAdapter.adapt(stack);
		ingredient = BukkitAdapter.adapt(stackExtra);
		
		// ExactChoice requires a matching item stack, not merely the same material.
		RecipeChoice.ExactChoice template = new RecipeChoice.ExactChoice(stackTemplate);
		RecipeChoice.ExactChoice in = new RecipeChoice.ExactChoice(stack);
		RecipeChoice.ExactChoice extra = new RecipeChoice.ExactChoice(stackExtra);
		ItemStack out = getOutputItem();
		org.bukkit.inventory.SmithingTransformRecipe recipe = new org.bukkit.inventory.SmithingTransformRecipe(getNamespacedKey(), out, template, in, extra, copyData);
		((MythicCrucible) getManager().getPlugin()).getServer().addRecipe(recipe);
	}
	/**
	 * Mythic items take precedence; otherwise the name is lowercased into a minecraft key, so
	 * DIAMOND_SWORD becomes minecraft:diamond_sword. Returns null when neither matches.
	 */
	private ItemStack getItem(String itemName) {
		Optional<MythicItem> maybeItem = MythicBukkit.inst().getItemManager().getItem(itemName);
		if (maybeItem.isPresent()) {
			AbstractItemStack item = maybeItem.get().generateItemStack(1);
			return (ItemStack) BukkitAdapter.adapt(item);
		}
		Material material = Registry.MATERIAL.get(NamespacedKey.minecraft(itemName.toLowerCase()));
		if (material != null) return new ItemStack(material, 1);
		return null;
	}

}
