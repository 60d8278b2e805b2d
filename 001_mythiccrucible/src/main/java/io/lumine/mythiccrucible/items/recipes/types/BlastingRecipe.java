/*
 * Registers a blast-furnace smelting recipe, reusing the ingredient name, cooking time and
 * experience that FurnaceRecipe reads from config. The ingredient name is resolved as a drop
 * relative to the crucible item's file, turned into an exact-match input, and paired with the
 * output item under the recipe's namespaced key. The server learns of the recipe one tick later on
 * the main thread.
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
import io.lumine.mythiccrucible.items.recipes.RecipeItemContext;
import io.lumine.mythiccrucible.items.recipes.RecipeType;

import java.io.File;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;

public class BlastingRecipe extends FurnaceRecipe {
    public BlastingRecipe(ItemManager manager, RecipeItemContext recipeContext, RecipeType type, String id, MythicConfig recipeConfig) {
        super(manager, recipeContext, type, id, recipeConfig);
    }

    @Override
    public void register() {
        File file = this.getCrucibleItem().getMythicItem().getFile();

        MythicCrucible plugin = (MythicCrucible) this.getManager().getPlugin();
        Drop drop = MythicCrucible.core().getDropManager().getDrop(file.getAbsolutePath(), ingredient);
        // An ingredient name that resolves to nothing, or to a drop that is not an item drop, ends
        // registration quietly and no recipe is added.
        if (drop == null || !(drop instanceof IItemDrop)) return;

        IItemDrop itemDrop = (IItemDrop) drop;
        // The drop is generated with empty metadata and an amount of 1.0.
        DropMetadataImpl meta = new DropMetadataImpl(null, null);

        ItemStack stack = BukkitAdapter.adapt(itemDrop.getDrop(meta, 1.0));
        // ExactChoice requires the smelted item to match the generated stack's meta, not only its
        // material.
        RecipeChoice.ExactChoice in = new RecipeChoice.ExactChoice(stack);
        ItemStack out = this.getOutputItem();

        org.bukkit.inventory.BlastingRecipe recipe = new org.bukkit.inventory.BlastingRecipe(this.getNamespacedKey(), out, in, this.experience, this.cookingTime);
        this.applyRecipeGroup(recipe);
        // Adding the recipe is delayed one tick through the sync scheduler rather than done
        // inline.
        Schedulers.sync().runLater(() -> ((MythicCrucible) this.getManager().getPlugin()).getServer().addRecipe(recipe), 1L);
    }
}
