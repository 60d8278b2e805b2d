/*
 * Registers a vanilla smoker recipe from the ingredient, experience and cooking time inherited
 * from the furnace recipe type. The ingredient name is resolved as a drop relative to the item's
 * own config file and turned into one exact-match stack. The finished recipe is added to the
 * server one tick later.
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

public class SmokingRecipe extends FurnaceRecipe {
    public SmokingRecipe(ItemManager manager, RecipeItemContext recipeContext, RecipeType type, String id, MythicConfig recipeConfig) {
        super(manager, recipeContext, type, id, recipeConfig);
    }

    @Override
    public void register() {
        File file = this.getCrucibleItem().getMythicItem().getFile();

        MythicCrucible plugin = ((MythicCrucible) this.getManager().getPlugin());
        Drop drop = MythicCrucible.core().getDropManager().getDrop(file.getAbsolutePath(), ingredient);
        // A missing drop, or one that is not an item drop, ends registration silently with no log.
        if (drop == null || !(drop instanceof IItemDrop)) {
            return;
        }
        IItemDrop itemDrop = (IItemDrop) drop;
        // Metadata with no caster or trigger; the drop is generated at amount 1.
        DropMetadataImpl meta = new DropMetadataImpl(null, null);
        ItemStack stack = BukkitAdapter.adapt(itemDrop.getDrop(meta, 1D));
        RecipeChoice.ExactChoice in = new RecipeChoice.ExactChoice(stack);
        ItemStack out = this.getOutputItem();
        org.bukkit.inventory.SmokingRecipe recipe = new org.bukkit.inventory.SmokingRecipe(this.getNamespacedKey(), out, in, experience, cookingTime);
        this.applyRecipeGroup(recipe);
        // addRecipe runs on the next server tick, so the recipe is not yet registered when this
        // method returns.
        Schedulers.sync().runLater(() -> {
            ((MythicCrucible) this.getManager().getPlugin()).getServer().addRecipe(recipe);
        }, 1L);
    }
}
