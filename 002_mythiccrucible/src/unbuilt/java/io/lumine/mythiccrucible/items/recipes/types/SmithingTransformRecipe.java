/*
 * Builds a smithing-table transform recipe from one recipe config section and adds it to the
 * server. The constructor only reads settings. register() turns each of the three item names into
 * a stack, checking Mythic items first and vanilla materials second, then adds a Bukkit
 * SmithingTransformRecipe that uses getNamespacedKey() and getOutputItem(). If any name resolves
 * to nothing, register() returns without adding a recipe. The getters then return null.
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

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;

public class SmithingTransformRecipe extends Recipe {
    protected final float experience;
    protected final String strBaseItem;
    protected final String strTemplateItem;
    protected final String strIngredient;

    private BukkitItemStack templateItem;
    private BukkitItemStack baseItem;
    private BukkitItemStack ingredient;
    private boolean copyData;

    public SmithingTransformRecipe(ItemManager manager, RecipeItemContext recipeContext, RecipeType type, String id,
                                   MythicConfig recipeConfig) {
        super(manager, recipeContext, type, id, recipeConfig);

        experience = recipeConfig.getInt("Experience", 2);

        strTemplateItem = recipeConfig.getString("Template", "ExampleItem");
        strBaseItem = recipeConfig.getString("BaseItem", "ExampleItem");
        strIngredient = recipeConfig.getString("Ingredient", "ExampleItem");
        // CopyData defaults to true and is passed unchanged as the final argument of the Bukkit
        // recipe constructor.
        copyData = recipeConfig.getBoolean("CopyData", true);
    }

    @Override
    public void register() {
        getCrucibleItem().getMythicItem().getFile();
        ItemStack stackTemplate = getItem(strTemplateItem);
        if (stackTemplate == null) {
            return;
        }

        ItemStack stack = getItem(strBaseItem);
        if (stack == null) {
            return;
        }

        ItemStack stackExtra = getItem(strIngredient);
        if (stackExtra == null) {
            return;
        }

        // These adapted copies are stored only after all three lookups succeed, so the three
        // getters are either all set or all null.
        templateItem = BukkitAdapter.adapt(stackTemplate);
        baseItem = BukkitAdapter.adapt(stack);
        ingredient = BukkitAdapter.adapt(stackExtra);

        // ExactChoice makes each slot accept stacks matching the generated stack, meta included,
        // rather than any item of the same material.
        RecipeChoice.ExactChoice template = new RecipeChoice.ExactChoice(stackTemplate);
        RecipeChoice.ExactChoice in = new RecipeChoice.ExactChoice(stack);
        RecipeChoice.ExactChoice extra = new RecipeChoice.ExactChoice(stackExtra);
        ItemStack out = getOutputItem();

        org.bukkit.inventory.SmithingTransformRecipe recipe = new org.bukkit.inventory.SmithingTransformRecipe(
                getNamespacedKey(),
                out,
                template,
                in,
                extra,
                copyData
        );

        (((MythicCrucible) getManager().getPlugin())).getServer().addRecipe(recipe);
    }

    /**
     * Resolves a config name to a one-item stack; a Mythic item wins over a vanilla material with
     * the same name. For example, "Diamond" with no Mythic item of that name becomes
     * minecraft:diamond, giving one diamond. A name matching neither returns null, which makes
     * register() stop. Each call builds a fresh stack.
     */
    private ItemStack getItem(String itemName) {
        Optional<MythicItem> maybeItem = MythicBukkit.inst().getItemManager().getItem(itemName);
        if (maybeItem.isPresent()) {
            AbstractItemStack item = maybeItem.get().generateItemStack(1);
            return BukkitAdapter.adapt(item);
        }

        // Lower-casing lets config names like "Netherite_Ingot" map onto the lower-case key
        // minecraft:netherite_ingot.
        Material material = Registry.MATERIAL.get(NamespacedKey.minecraft(itemName.toLowerCase()));
        if (material != null) {
            return new ItemStack(material, 1);
        }

        return null;
    }

    public BukkitItemStack getTemplateItem() {
        return this.templateItem;
    }
    public BukkitItemStack getBaseItem() {
        return this.baseItem;
    }
    public BukkitItemStack getIngredient() {
        return this.ingredient;
    }
    public boolean isCopyData() {
        return this.copyData;
    }
}
