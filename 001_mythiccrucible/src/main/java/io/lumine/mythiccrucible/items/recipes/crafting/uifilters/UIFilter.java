package io.lumine.mythiccrucible.items.recipes.crafting.uifilters;

import io.lumine.mythiccrucible.items.recipes.crafting.util.FriendlyFeedbackCategory;
import io.lumine.mythiccrucible.items.recipes.crafting.util.FriendlyFeedbackProvider;

import java.util.ArrayList;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A kind of item filter, named by a short identifier ("v" vanilla material, "m" host item...), that
 * decides for an argument (a material name, an item name...) whether an item stack fits.
 */
public interface UIFilter {

    /** The short name used in ingredient strings, such as "v" in "v DIAMOND". */
    @NotNull
    String getIdentifier();

    /** Whether the item fits the argument. Amounts are not checked here. */
    boolean matches(@NotNull ItemStack item, @NotNull String argument, @Nullable FriendlyFeedbackProvider ffp);

    /** Whether the argument names something this filter knows. */
    boolean isValid(@NotNull String argument, @Nullable FriendlyFeedbackProvider ffp);

    @NotNull
    ArrayList<String> tabCompleteArgument(@NotNull String current);

    /** True when the argument names exactly one item, so {@link #getItemStack} can build it. */
    boolean fullyDefinesItem();

    /** A new stack of one item for the argument, or null when this filter cannot make one. */
    @Nullable
    ItemStack getItemStack(@NotNull String argument, @Nullable FriendlyFeedbackProvider ffp);

    /** A stack that shows the argument in a menu; never null. */
    @NotNull
    ItemStack getDisplayStack(@NotNull String argument, @Nullable FriendlyFeedbackProvider ffp);

    @NotNull
    ArrayList<String> getDescription(@NotNull String argument);

    @NotNull
    String getSourcePlugin();

    @NotNull
    String getFilterName();

    @NotNull
    String exampleArgument();

    /**
     * True when no filter can match the item at all: a missing or empty (air) stack.
     */
    default boolean cancelMatch(@Nullable ItemStack item, @Nullable FriendlyFeedbackProvider ffp) {
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            FriendlyFeedbackProvider.log(ffp, FriendlyFeedbackCategory.FAILURE, "No item to match against the $r{0}$b filter. ", getFilterName());
            return true;
        }
        return false;
    }
}
