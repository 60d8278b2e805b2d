/*
 * Base class for the recipe types. It takes the item from the context, builds a key string from
 * the item's internal name, type and node id, and makes a NamespacedKey under the plugin from it.
 * It also reads the output amount from the recipe config. Subclasses add themselves to the server
 * in register, and close removes the recipe from the server by that key, so terminating a recipe
 * undoes its registration.
 */
package io.lumine.mythiccrucible.items.recipes;

import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.utils.terminable.Terminable;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.ItemManager;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

public abstract class Recipe implements Terminable {

    private final ItemManager manager;
    private final RecipeItemContext recipeContext;
    private final CrucibleItem crucibleItem;
    private final String recipeId;
    private final String typeKey;
    private final NamespacedKey namespacedKey;
    private final RecipeType type;
    protected final int amount;

    public Recipe(ItemManager manager, RecipeItemContext context, RecipeType type, String id, MythicConfig config) {
        this.manager = manager;
        this.recipeContext = context;
        this.crucibleItem = context.getItem();
        this.type = type;
        this.recipeId = id;

        // Example: item ruby_sword, type SHAPED, node main gives "RECIPE_RUBY_SWORD_SHAPED_main";
        // the id keeps its case here.
        this.typeKey = "RECIPE_" + crucibleItem.getMythicItem().getInternalName().toUpperCase() + "_"
                + type.toString() + "_" + recipeId;
        // Bukkit lowercases the key and throws IllegalArgumentException for characters a key may
        // not hold, such as spaces in the node name; RecipeItemContext catches that and skips the
        // recipe.
        this.namespacedKey = new NamespacedKey(manager.getPlugin(), typeKey);
        // Defaults to 1 when Amount is absent and sets the stack size produced by getOutputItem.
        this.amount = config.getInt("Amount", 1);
    }

    public abstract void register();

    /**
     * Generates a new stack on each call, so callers may change the result without affecting later
     * outputs.
     */
    public ItemStack getOutputItem() {
        AbstractItemStack outItem = getCrucibleItem().getMythicItem()
                .generateItemStack(amount);
        return BukkitAdapter.adapt(outItem);
    }

    @Override
    public void close() throws Exception {
        ((MythicCrucible) getManager().getPlugin()).getServer().removeRecipe(getNamespacedKey());
    }

    public ItemManager getManager() {
        return manager;
    }

    public RecipeItemContext getRecipeContext() {
        return recipeContext;
    }

    public CrucibleItem getCrucibleItem() {
        return crucibleItem;
    }

    public String getRecipeId() {
        return recipeId;
    }

    public String getTypeKey() {
        return typeKey;
    }

    public NamespacedKey getNamespacedKey() {
        return namespacedKey;
    }

    public RecipeType getType() {
        return type;
    }

}
