/*
 * Registers a vanilla stonecutter recipe whose single input is resolved from the BaseItem config
 * value as a drop relative to the item's config file. The drop is generated once into an
 * exact-match stack. That stack is paired with the output item and recipe group, and the recipe is
 * added to the server on the next tick.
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
import io.lumine.mythiccrucible.items.recipes.Recipe;
import io.lumine.mythiccrucible.items.recipes.RecipeItemContext;
import io.lumine.mythiccrucible.items.recipes.RecipeType;

import java.io.File;

import lombok.Getter;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;

public class StonecuttingRecipe extends Recipe {

    protected final float experience;
    /**
     * Falls back to a placeholder name when BaseItem is absent; it is resolved only in register.
     */
    protected final String strBaseItem;
    @Getter private ItemStack baseItem;

    public StonecuttingRecipe(ItemManager manager, RecipeItemContext recipeContext, RecipeType type, String id, MythicConfig recipeConfig) {
        super(manager, recipeContext, type, id, recipeConfig);
        this.experience = recipeConfig.getInt("Experience", 2);
        this.strBaseItem = recipeConfig.getString("BaseItem", "ExampleUserMeat");
    }

    @Override
    public void register() {
        File file = this.getCrucibleItem().getMythicItem().getFile();

        MythicCrucible plugin = ((MythicCrucible) this.getManager().getPlugin());
        Drop baseItemDrop = MythicCrucible.core().getDropManager().getDrop(file.getAbsolutePath(), strBaseItem);
        // Unknown names end registration here; a drop that resolves but is not an item drop falls
        // through to the final return, also without registering.
        if (baseItemDrop == null) {
        	return;
        }
        if (baseItemDrop instanceof IItemDrop) {
            IItemDrop itemDrop = (IItemDrop) baseItemDrop;
            // No caster or trigger metadata; one unit of the drop is generated.
            DropMetadataImpl meta = new DropMetadataImpl(null, null);
            ItemStack stack = BukkitAdapter.adapt(itemDrop.getDrop(meta, 1D));
            RecipeChoice.ExactChoice in = new RecipeChoice.ExactChoice(stack);
            ItemStack out = this.getOutputItem();
            org.bukkit.inventory.StonecuttingRecipe recipe = new org.bukkit.inventory.StonecuttingRecipe(this.getNamespacedKey(), out, in);
            this.applyRecipeGroup(recipe);

            // Deferred one tick on the server scheduler, so the recipe is absent until then.
            Schedulers.sync().runLater(() -> {
                ((MythicCrucible) this.getManager().getPlugin()).getServer().addRecipe(recipe);
            }, 1L);
            return;
        }
        return;
    }
}
