package io.lumine.mythiccrucible.items.recipes.crafting.ingredients;

import io.lumine.mythiccrucible.items.recipes.crafting.uimanager.ProvidedUIFilter;
import io.lumine.mythiccrucible.items.recipes.crafting.util.FriendlyFeedbackProvider;

import java.util.ArrayList;

import lombok.Getter;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One ingredient of a recipe: any of its substitutes may fill the slot.
 */
@Getter
public class MythicIngredient implements Cloneable {
    @NotNull private ArrayList<ProvidedUIFilter> substitutes;

    public MythicIngredient(@NotNull String name, @NotNull ArrayList<ProvidedUIFilter> substitutes) {
        this.substitutes = new ArrayList<>(substitutes);
    }

    /** True when every substitute is air, so the slot must stay empty. */
    public boolean isAir() {
        for (ProvidedUIFilter substitute : substitutes) {
            if (!substitute.isAir()) return false;
        }
        return true;
    }

    /**
     * The first substitute the stack fits (amount included), or null. An air ingredient answers
     * with its air substitute for an empty slot.
     */
    @Nullable
    public ProvidedUIFilter matchingSubstitute(@Nullable ItemStack item, @Nullable FriendlyFeedbackProvider ffp) {
        for (ProvidedUIFilter substitute : substitutes) {
            if (substitute.matches(item, true, ffp)) return substitute;
        }
        return null;
    }

    @Override
    public MythicIngredient clone() {
        try {
            MythicIngredient copy = (MythicIngredient) super.clone();
            copy.substitutes = new ArrayList<>(substitutes);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
