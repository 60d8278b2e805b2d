package io.lumine.mythiccrucible.items.recipes.crafting.ingredients;

import io.lumine.mythiccrucible.items.recipes.crafting.uimanager.ProvidedUIFilter;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.jetbrains.annotations.NotNull;

/**
 * An ingredient of a shapeless recipe, which may lie in any slot.
 */
@Getter
public class MythicRecipeIngredient {
    @NotNull private final MythicIngredient ingredient;

    public MythicRecipeIngredient(@NotNull ProvidedUIFilter filter) {
        this.ingredient = new MythicIngredient(filter.toString(), new ArrayList<>(List.of(filter)));
    }
}
