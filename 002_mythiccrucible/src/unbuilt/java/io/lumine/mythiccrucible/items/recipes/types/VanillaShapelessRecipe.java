/*
 * Registers a plain server shapeless recipe whose ingredients come from a drop table built from
 * the Ingredients list. The table is stored under the key "Recipe:" plus the type key in the
 * item's own file. register generates that table once and adds each resulting item drop as an
 * exact-match ingredient.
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

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;

public class VanillaShapelessRecipe extends Recipe {
    private DropTable dropTable;

    public VanillaShapelessRecipe(ItemManager manager, RecipeItemContext recipeContext, RecipeType type, String id, MythicConfig recipeConfig) {
        super(manager, recipeContext, type, id, recipeConfig);

        List<String> drops = recipeConfig.getStringList("Ingredients");

        File file = recipeContext.getItem().getMythicItem().getFile();
        String key = "Recipe:" + getTypeKey();
        dropTable = new DropTable(file.getAbsolutePath(), key, drops, false);
    }

    @Override
    public void register() {
        org.bukkit.inventory.ShapelessRecipe recipe = new org.bukkit.inventory.ShapelessRecipe(getNamespacedKey(), getOutputItem());
        DropMetadataImpl meta = new DropMetadataImpl(null, null);

        // Drops that are not item drops are passed over without a log, so they add nothing to the
        // recipe.
        for (Drop ingredient : dropTable.generate().getLootTable()) {
            if (ingredient instanceof IItemDrop itemDrop) {
                ItemStack stack = BukkitAdapter.adapt(itemDrop.getDrop(meta, 1.0));
                recipe.addIngredient(new RecipeChoice.ExactChoice(stack));
            }
        }

        ((MythicCrucible) getManager().getPlugin()).getServer().addRecipe(recipe);
    }

    /**
     * Returns the table built in the constructor, which always assigns it.
     */
    public DropTable getDropTable() {
        return dropTable;
    }
}
