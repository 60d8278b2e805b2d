package io.lumine.mythiccrucible.items.recipes.crafting.outputs;

import io.lumine.mythiccrucible.items.recipes.MythicRecipe;
import io.lumine.mythiccrucible.items.recipes.crafting.ingredients.ShapedIngredient;
import io.lumine.mythiccrucible.items.recipes.crafting.recipes.ShapedRecipeMatrix;
import io.lumine.mythiccrucible.items.recipes.crafting.uimanager.ProvidedUIFilter;
import io.lumine.mythiccrucible.items.recipes.crafting.util.FriendlyFeedbackProvider;

import java.util.HashMap;

import lombok.Getter;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a recipe gives: the result, and the leftovers put back into the grid after a craft. The
 * leftover damage ("col,row" as written in the config's leftover lines, both from 0) is added to
 * the damage of the leftover at that place.
 */
public class MRORecipe {
    @NotNull private final ShapedRecipeMatrix output;
    @Getter @Nullable private final ShapedRecipeMatrix leftovers;
    @NotNull private HashMap<String, Integer> leftoverDamage = new HashMap<>();

    public MRORecipe(@NotNull MythicRecipe recipe, @NotNull ShapedRecipeMatrix output, @Nullable ShapedRecipeMatrix leftovers) {
        this.output = output;
        this.leftovers = leftovers;
    }

    public void setLeftoverDamage(@Nullable HashMap<String, Integer> leftoverDamage) {
        this.leftoverDamage = leftoverDamage == null ? new HashMap<>() : new HashMap<>(leftoverDamage);
    }

    /** A freshly made result stack, or null when the output makes nothing. */
    @Nullable
    public ItemStack getResultStack(@Nullable FriendlyFeedbackProvider ffp) {
        for (ShapedIngredient cell : output.getIngredients()) {
            ProvidedUIFilter filter = firstSolid(cell);
            if (filter != null) return filter.getItemStack(ffp);
        }
        return null;
    }

    /** The leftover's column as written in the config. */
    public int configColumn(@NotNull ShapedIngredient cell) {
        return cell.getHorizontalOffset() + (leftovers == null ? 0 : leftovers.getShiftX());
    }

    /** The leftover's row as written in the config. */
    public int configRow(@NotNull ShapedIngredient cell) {
        return cell.getRow() + (leftovers == null ? 0 : leftovers.getShiftY());
    }

    @Nullable
    public static ProvidedUIFilter firstSolid(@NotNull ShapedIngredient cell) {
        for (ProvidedUIFilter filter : cell.getIngredient().getSubstitutes()) {
            if (!filter.isAir()) return filter;
        }
        return null;
    }

    /**
     * The leftover stack for one leftover place. When the item consumed from that place is what the
     * leftover names (a tool that stays), that very item comes back; otherwise a new one is made.
     * Its damage grows by the configured value; a leftover worn past its durability breaks and
     * null is returned.
     */
    @Nullable
    public ItemStack makeLeftover(@NotNull ShapedIngredient cell, @Nullable ItemStack consumed) {
        ProvidedUIFilter filter = firstSolid(cell);
        if (filter == null) return null;
        ItemStack stack;
        if (consumed != null && filter.matches(consumed, false, null)) {
            stack = consumed.clone();
            stack.setAmount(Math.max(filter.getAmount(), 1));
        } else {
            stack = filter.getItemStack(null);
        }
        if (stack == null) return null;
        Integer damage = leftoverDamage.get(configColumn(cell) + "," + configRow(cell));
        if (damage == null || damage == 0) return stack;
        ItemMeta meta = stack.getItemMeta();
        if (!(meta instanceof Damageable damageable)) return stack;
        int newDamage = Math.max(0, damageable.getDamage() + damage);
        int max = stack.getType().getMaxDurability();
        if (max > 0 && newDamage >= max) return null;
        damageable.setDamage(newDamage);
        stack.setItemMeta(meta);
        return stack;
    }
}
