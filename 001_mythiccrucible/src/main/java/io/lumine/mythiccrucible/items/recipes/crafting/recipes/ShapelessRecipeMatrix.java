package io.lumine.mythiccrucible.items.recipes.crafting.recipes;

import io.lumine.mythiccrucible.items.recipes.crafting.ingredients.MythicRecipeIngredient;
import io.lumine.mythiccrucible.items.recipes.crafting.uimanager.ProvidedUIFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The ingredients of a shapeless recipe. Air entries are ignored; every other ingredient needs a
 * slot of its own, and no other slot may hold anything.
 */
public class ShapelessRecipeMatrix {
    @NotNull private final ArrayList<MythicRecipeIngredient> ingredients;
    @Getter @Setter @Nullable private String recipeBookGroup;

    public ShapelessRecipeMatrix(@NotNull String name, @NotNull ArrayList<MythicRecipeIngredient> ingredients) {
        this.ingredients = new ArrayList<>(ingredients);
    }

    /** The ingredients that take a slot (air left out). */
    @NotNull
    public List<MythicRecipeIngredient> getSolidIngredients() {
        List<MythicRecipeIngredient> ret = new ArrayList<>();
        for (MythicRecipeIngredient ingredient : ingredients) {
            if (!ingredient.getIngredient().isAir()) ret.add(ingredient);
        }
        return ret;
    }

    /**
     * Pairs each ingredient with a different occupied slot. Returns the slots with the substitute
     * each matched, or null when no such pairing covers every occupied slot.
     */
    @Nullable
    public LinkedHashMap<Integer, ProvidedUIFilter> match(@NotNull ItemStack[] grid) {
        List<MythicRecipeIngredient> needed = getSolidIngredients();
        List<Integer> filled = new ArrayList<>();
        for (int slot = 0; slot < grid.length; slot++) {
            if (!ShapedRecipeMatrix.isEmpty(grid[slot])) filled.add(slot);
        }
        if (needed.isEmpty() || needed.size() != filled.size()) return null;
        ProvidedUIFilter[] chosen = new ProvidedUIFilter[needed.size()];
        int[] slotOf = new int[needed.size()];
        if (!assign(0, needed, filled, grid, new boolean[filled.size()], chosen, slotOf)) return null;
        LinkedHashMap<Integer, ProvidedUIFilter> ret = new LinkedHashMap<>();
        for (int i = 0; i < needed.size(); i++) ret.put(slotOf[i], chosen[i]);
        return ret;
    }

    private boolean assign(int i, List<MythicRecipeIngredient> needed, List<Integer> filled, ItemStack[] grid, boolean[] used, ProvidedUIFilter[] chosen, int[] slotOf) {
        if (i == needed.size()) return true;
        for (int j = 0; j < filled.size(); j++) {
            if (used[j]) continue;
            ProvidedUIFilter matched = needed.get(i).getIngredient().matchingSubstitute(grid[filled.get(j)], null);
            if (matched == null || matched.isAir()) continue;
            used[j] = true;
            chosen[i] = matched;
            slotOf[i] = filled.get(j);
            if (assign(i + 1, needed, filled, grid, used, chosen, slotOf)) return true;
            used[j] = false;
        }
        return false;
    }
}
