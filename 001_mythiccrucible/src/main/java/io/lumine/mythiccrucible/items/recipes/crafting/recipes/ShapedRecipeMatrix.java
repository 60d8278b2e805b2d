package io.lumine.mythiccrucible.items.recipes.crafting.recipes;

import io.lumine.mythiccrucible.items.recipes.crafting.ingredients.ShapedIngredient;
import io.lumine.mythiccrucible.items.recipes.crafting.uimanager.ProvidedUIFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A shaped pattern of ingredients. A place of the pattern with no ingredient, or an air one, must
 * stay empty. After {@link #unsharpen} the pattern starts at its first non-air column and row;
 * shiftX and shiftY remember how far it moved, so that a place can be named as in the config.
 */
@Getter
public class ShapedRecipeMatrix {
    @Getter(lombok.AccessLevel.NONE)
    @NotNull private final String name;
    @NotNull private final ArrayList<ShapedIngredient> ingredients;
    private final int width;
    private final int height;
    private final int shiftX;
    private final int shiftY;
    @Setter @Nullable private String recipeBookGroup;
    @Getter(lombok.AccessLevel.NONE)
    private final Map<Long, ShapedIngredient> byPlace = new HashMap<>();

    public ShapedRecipeMatrix(@NotNull String name, @NotNull ArrayList<ShapedIngredient> ingredients) {
        this(name, ingredients, 0, 0);
    }

    private ShapedRecipeMatrix(@NotNull String name, @NotNull List<ShapedIngredient> ingredients, int shiftX, int shiftY) {
        this.name = name;
        this.ingredients = new ArrayList<>(ingredients);
        this.shiftX = shiftX;
        this.shiftY = shiftY;
        int w = 0, h = 0;
        for (ShapedIngredient ingredient : this.ingredients) {
            w = Math.max(w, ingredient.getHorizontalOffset() + 1);
            h = Math.max(h, ingredient.getRow() + 1);
            byPlace.put(place(ingredient.getHorizontalOffset(), ingredient.getRow()), ingredient);
        }
        this.width = w;
        this.height = h;
    }

    private static long place(int column, int row) {
        return ((long) column << 32) | (row & 0xffffffffL);
    }

    /** A 1x1 pattern, as used for outputs. */
    @NotNull
    public static ShapedRecipeMatrix single(@NotNull String name, @NotNull ProvidedUIFilter filter) {
        ArrayList<ShapedIngredient> list = new ArrayList<>();
        list.add(new ShapedIngredient(filter, 0, 0));
        return new ShapedRecipeMatrix(name, list);
    }

    /**
     * The same pattern without its empty border: air columns on the left and right and air rows
     * above and below are cut away, so the pattern may be placed anywhere in a grid. A pattern
     * with nothing but air is returned unchanged.
     */
    @NotNull
    public static ShapedRecipeMatrix unsharpen(@NotNull ShapedRecipeMatrix matrix) {
        int minC = Integer.MAX_VALUE, minR = Integer.MAX_VALUE, maxC = -1, maxR = -1;
        for (ShapedIngredient ingredient : matrix.ingredients) {
            if (ingredient.getIngredient().isAir()) continue;
            minC = Math.min(minC, ingredient.getHorizontalOffset());
            maxC = Math.max(maxC, ingredient.getHorizontalOffset());
            minR = Math.min(minR, ingredient.getRow());
            maxR = Math.max(maxR, ingredient.getRow());
        }
        if (maxC < 0) return matrix;
        List<ShapedIngredient> kept = new ArrayList<>();
        for (ShapedIngredient ingredient : matrix.ingredients) {
            int c = ingredient.getHorizontalOffset(), r = ingredient.getRow();
            if (c < minC || c > maxC || r < minR || r > maxR) continue;
            kept.add(new ShapedIngredient(ingredient.getIngredient(), c - minC, -(r - minR)));
        }
        ShapedRecipeMatrix ret = new ShapedRecipeMatrix(matrix.name, kept, matrix.shiftX + minC, matrix.shiftY + minR);
        ret.setRecipeBookGroup(matrix.recipeBookGroup);
        return ret;
    }

    /** The ingredient at a place of this pattern, or null for an empty place. */
    @Nullable
    public ShapedIngredient getIngredientAt(int column, int row) {
        return byPlace.get(place(column, row));
    }

    /** Where a shaped pattern lies in a grid, and which substitute each used slot matched. */
    public record Placement(int originX, int originY, @NotNull LinkedHashMap<Integer, ProvidedUIFilter> slots) {
    }

    /**
     * Tries every position of the pattern in the grid (slots row by row, gridWidth a row). Every
     * slot outside the pattern must be empty. Null when the grid does not hold this pattern.
     */
    @Nullable
    public Placement match(@NotNull ItemStack[] grid, int gridWidth) {
        if (width == 0 || gridWidth <= 0) return null;
        int gridHeight = grid.length / gridWidth;
        if (width > gridWidth || height > gridHeight) return null;
        for (int oy = 0; oy + height <= gridHeight; oy++) {
            for (int ox = 0; ox + width <= gridWidth; ox++) {
                LinkedHashMap<Integer, ProvidedUIFilter> slots = matchAt(grid, gridWidth, gridHeight, ox, oy);
                if (slots != null) return new Placement(ox, oy, slots);
            }
        }
        return null;
    }

    @Nullable
    private LinkedHashMap<Integer, ProvidedUIFilter> matchAt(ItemStack[] grid, int gridWidth, int gridHeight, int ox, int oy) {
        LinkedHashMap<Integer, ProvidedUIFilter> slots = new LinkedHashMap<>();
        for (int y = 0; y < gridHeight; y++) {
            for (int x = 0; x < gridWidth; x++) {
                int slot = y * gridWidth + x;
                ItemStack item = grid[slot];
                int c = x - ox, r = y - oy;
                ShapedIngredient ingredient = (c >= 0 && c < width && r >= 0 && r < height) ? getIngredientAt(c, r) : null;
                if (ingredient == null || ingredient.getIngredient().isAir()) {
                    if (!isEmpty(item)) return null;
                    continue;
                }
                ProvidedUIFilter matched = ingredient.getIngredient().matchingSubstitute(item, null);
                if (matched == null) return null;
                if (!matched.isAir()) slots.put(slot, matched);
            }
        }
        return slots;
    }

    static boolean isEmpty(@Nullable ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }
}
