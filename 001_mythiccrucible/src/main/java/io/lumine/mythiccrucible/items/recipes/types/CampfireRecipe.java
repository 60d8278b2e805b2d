/*
 * Registers a campfire cooking recipe, reusing the ingredient name, cooking time and experience
 * from FurnaceRecipe. It looks up the ingredient as a drop relative to the crucible item's file
 * and wraps the generated stack in an exact-match choice. It then builds a Bukkit campfire recipe
 * with the output item and namespaced key, applies the recipe group, and schedules registration
 * for the next tick.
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

public class CampfireRecipe extends FurnaceRecipe {

    public CampfireRecipe(ItemManager manager, RecipeItemContext recipeContext, RecipeType type, String id, MythicConfig recipeConfig) {
        super(manager, recipeContext, type, id, recipeConfig);
    }

    @Override
    public void register() {
        File file = this.getCrucibleItem().getMythicItem().getFile();

        MythicCrucible plugin = (MythicCrucible) this.getManager().getPlugin();
        Drop drop = MythicCrucible.core().getDropManager().getDrop(file.getAbsolutePath(), ingredient);
        // Both a missing drop and a non-item drop abort without registering anything.
        if (drop == null || !(drop instanceof IItemDrop)) return;

        IItemDrop itemDrop = (IItemDrop) drop;
        DropMetadataImpl meta = new DropMetadataImpl(null, null);

        ItemStack stack = BukkitAdapter.adapt(itemDrop.getDrop(meta, 1.0));
        // Matching is exact, so a campfire input must carry the same meta as the generated item.
        RecipeChoice.ExactChoice in = new RecipeChoice.ExactChoice(stack);
        ItemStack out = this.getOutputItem();

        org.bukkit.inventory.CampfireRecipe recipe = new org.bukkit.inventory.CampfireRecipe(this.getNamespacedKey(), out, in, this.experience, this.cookingTime);
        this.applyRecipeGroup(recipe);
        // Registration runs on the main thread one tick after this call returns.
        Schedulers.sync().runLater(() -> ((MythicCrucible) this.getManager().getPlugin()).getServer().addRecipe(recipe), 1L);
    }
}
