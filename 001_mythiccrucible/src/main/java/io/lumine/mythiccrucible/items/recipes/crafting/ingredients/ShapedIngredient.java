package io.lumine.mythiccrucible.items.recipes.crafting.ingredients;

import io.lumine.mythiccrucible.items.recipes.crafting.uimanager.ProvidedUIFilter;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.jetbrains.annotations.NotNull;

/**
 * An ingredient at a place of a shaped pattern: the column counts right from 0, the row counts
 * down as negative numbers (the third row is -2).
 */
@Getter
public class ShapedIngredient {
    @NotNull private final MythicIngredient ingredient;
    private final int horizontalOffset;
    @Getter(lombok.AccessLevel.NONE)
    private final int verticalOffset;

    public ShapedIngredient(@NotNull ProvidedUIFilter filter, int horizontalOffset, int verticalOffset) {
        this(new MythicIngredient(filter.toString(), new ArrayList<>(List.of(filter))), horizontalOffset, verticalOffset);
    }

    public ShapedIngredient(@NotNull MythicIngredient ingredient, int horizontalOffset, int verticalOffset) {
        this.ingredient = ingredient;
        this.horizontalOffset = horizontalOffset;
        this.verticalOffset = verticalOffset;
    }

    /** The row counted down from 0. */
    public int getRow() {
        return -verticalOffset;
    }
}
