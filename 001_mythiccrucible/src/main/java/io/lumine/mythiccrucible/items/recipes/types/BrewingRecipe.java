/*
 * Describes a brewing-stand recipe. The constructor reads cooking time, experience, fuel cost and
 * the names of the ingredient and base potion from config. register() resolves those names into
 * item stacks through the drop manager. isApplicable then compares a brewer's ingredient slot
 * against the resolved ingredient. The ingredient field stays null until register() has resolved
 * it, so register() must run before isApplicable is used.
 */
package io.lumine.mythiccrucible.items.recipes.types;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.drops.IItemDrop;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.core.drops.Drop;
import io.lumine.mythic.core.drops.DropMetadataImpl;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.items.recipes.Recipe;
import io.lumine.mythiccrucible.items.recipes.RecipeItemContext;
import io.lumine.mythiccrucible.items.recipes.RecipeType;

import java.io.File;

import lombok.Getter;

import org.bukkit.Material;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionType;

public class BrewingRecipe extends Recipe {

    @Getter private ItemStack ingredient;
    @Getter private ItemStack fuel = new ItemStack(Material.BLAZE_POWDER);
    @Getter private ItemStack potionItem;
    @Getter private PotionType potionType;

    /**
     * Hold defaults of 40 and 20 with perfect set to true; only fuelCost is later replaced from
     * config ("FuelCost").
     */
    @Getter private int fuelSet = 40;
    @Getter private int fuelCost = 20;
    @Getter private boolean perfect = true;
    protected final int cookingTime;
    protected final float experience;

    protected final String strIngredient;
    protected final String strPotionItem;
    protected final String strPotionType;

    public BrewingRecipe(ItemManager manager, RecipeItemContext recipeContext, RecipeType type, String id, MythicConfig recipeConfig) {
        super(manager, recipeContext, type, id, recipeConfig);
        this.cookingTime = recipeConfig.getInt("CookingTime", 200);
        // Experience is read with getInt and widened to float, so a config value of 2 is stored as
        // 2.0f.
        this.experience = recipeConfig.getInt("Experience", 2);
        this.fuelCost = recipeConfig.getInt("FuelCost", 20);
        this.strIngredient = recipeConfig.getString("Ingredient", "SampleMeat");
        // Both potion inputs default to null, and register() treats null as "not configured".
        this.strPotionItem = recipeConfig.getString("InputItem", null);
        this.strPotionType = recipeConfig.getString("InputType", null);
    }

    @Override
    public void register() {
        File file = this.getCrucibleItem().getMythicItem().getFile();

        Drop drop = MythicCrucible.core().getDropManager().getDrop(file.getAbsolutePath(), strIngredient);
        if (drop == null || !(drop instanceof IItemDrop)) return;

        IItemDrop itemDrop = (IItemDrop) drop;
        DropMetadataImpl meta = new DropMetadataImpl(null, null);
        ingredient = BukkitAdapter.adapt(itemDrop.getDrop(meta, 1.0));

        // Priority is InputItem first, then InputType, and otherwise a bedrock placeholder stack.
        if (this.strPotionItem != null) {
            Drop potionDrop = MythicCrucible.core().getDropManager().getDrop(file.getAbsolutePath(), strPotionItem);
            // If the potion item name fails to resolve, register() returns with the ingredient
            // already set but potionItem still null.
            if (potionDrop == null || !(potionDrop instanceof IItemDrop)) return;

            IItemDrop potionItemDrop = (IItemDrop) potionDrop;
            potionItem = BukkitAdapter.adapt(potionItemDrop.getDrop(meta, 1.0));
        } else if (this.strPotionType != null){
            // PotionType.valueOf needs the exact constant name and throws IllegalArgumentException
            // for any other string.
            this.potionType = PotionType.valueOf(this.strPotionType);
        } else {
            // With neither input configured, potionType stays null and potionItem becomes a
            // bedrock stack.
            this.potionItem = new ItemStack(Material.BEDROCK);
        }
    }

    /**
     * Only the ingredient slot is compared with isSimilar, which ignores stack size; the potion
     * slots and fuel are not checked here.
     */
    public boolean isApplicable(BrewerInventory inventory) {
        ItemStack ingredient = inventory.getIngredient();
        if (!ingredient.isSimilar(this.ingredient)) {
            return false;
        }
        return true;
    }
}
