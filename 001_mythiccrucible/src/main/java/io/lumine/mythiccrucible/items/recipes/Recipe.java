/*
 * Holds the settings shared by every recipe kind: the output item, a key built from item name,
 * type and id, and the Amount, Hidden, Permission and RecipeGroup config values. Subclasses
 * implement register and can pass the Bukkit recipe they build to applyRecipeGroup. close removes
 * the recipe from the server by that same key.
 */
package io.lumine.mythiccrucible.items.recipes;

import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.utils.terminable.Terminable;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.ItemManager;

import lombok.AccessLevel;
import lombok.Getter;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.StonecuttingRecipe;

@Getter
public abstract class Recipe implements Terminable {
    private final ItemManager manager;
    private final RecipeItemContext recipeContext;
    private final CrucibleItem crucibleItem;
    private final MythicConfig recipeConfig;
    private final String recipeId;
    private final String typeKey;
    private final NamespacedKey namespacedKey;
    private final RecipeType type;
    @Getter(AccessLevel.NONE)
    protected final int amount;
    @Getter(AccessLevel.NONE)
    protected final boolean hideRecipe;
    protected final String permission;
    protected final String recipeGroup;


    public Recipe(ItemManager manager, RecipeItemContext recipeContext, RecipeType type, String id, MythicConfig recipeConfig) {
        this.manager = manager;
        this.recipeContext = recipeContext;
        this.crucibleItem = recipeContext.getItem();
        this.type = type;
        this.recipeConfig = recipeConfig;
        this.recipeId = id;
        // For example, item "sword" with a type printing as SHAPED and id "1" gives
        // "RECIPE_SWORD_SHAPED_1". Two recipes with the same item, type and id would share a key.
        this.typeKey = "RECIPE_" + crucibleItem.getMythicItem().getInternalName().toUpperCase() + "_" + type.toString() + "_" + id;
        this.namespacedKey = new NamespacedKey(manager.getPlugin(), this.typeKey);
        // Defaults to 1 and is the stack size passed to generateItemStack in getOutputItem.
        this.amount = recipeConfig.getInt("Amount", 1);
        this.hideRecipe = recipeConfig.getBoolean("Hidden", false);
        this.permission = recipeConfig.getString("Permission", null);
        this.recipeGroup = recipeConfig.getString("RecipeGroup",(String) null);
    }

    public abstract void register();

    protected void applyRecipeGroup(org.bukkit.inventory.Recipe recipe) {
        // Nothing is set when RecipeGroup is absent. Recipe kinds other than these four are left
        // unchanged.
        if (recipeGroup == null) return;
        if (recipe instanceof ShapedRecipe shapedRecipe) {
            shapedRecipe.setGroup(recipeGroup);
        } else if (recipe instanceof ShapelessRecipe shapelessRecipe) {
            shapelessRecipe.setGroup(recipeGroup);
        } else if (recipe instanceof CookingRecipe<?> cookingRecipe) {
            cookingRecipe.setGroup(recipeGroup);
        } else if (recipe instanceof StonecuttingRecipe stonecuttingRecipe) {
            stonecuttingRecipe.setGroup(recipeGroup);
        }
    }

    public ItemStack getOutputItem() {
        // Builds a new stack from the Mythic item on each call, then converts it to a Bukkit
        // ItemStack.
        AbstractItemStack outItem = getCrucibleItem().getMythicItem().generateItemStack(amount);
        return BukkitAdapter.adapt(outItem);
    }

    /**
     * Removal is by namespacedKey only, so it assumes register used that same key.
     */
    public void close() throws Exception {
        ((MythicCrucible) getManager().getPlugin()).getServer().removeRecipe(getNamespacedKey());
    }

}
