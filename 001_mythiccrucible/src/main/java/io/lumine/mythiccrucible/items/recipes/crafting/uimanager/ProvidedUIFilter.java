package io.lumine.mythiccrucible.items.recipes.crafting.uimanager;

import io.lumine.mythiccrucible.items.recipes.crafting.uifilters.UIFilter;
import io.lumine.mythiccrucible.items.recipes.crafting.uifilters.VanillaUIFilter;
import io.lumine.mythiccrucible.items.recipes.crafting.util.FriendlyFeedbackCategory;
import io.lumine.mythiccrucible.items.recipes.crafting.util.FriendlyFeedbackProvider;
import io.lumine.mythiccrucible.items.recipes.crafting.util.QuickNumberRange;

import lombok.Getter;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A filter bound to its argument and an amount: "v DIAMOND" taking two per craft. The amount is
 * what a craft takes (or makes); the amount range is what a stack must hold to match, by default
 * at least the amount.
 */
@Getter
public class ProvidedUIFilter {
    @NotNull private final UIFilter parent;
    @NotNull private final String argument;
    private final int amount;
    @Getter(lombok.AccessLevel.NONE)
    @Nullable private QuickNumberRange amountRange;

    public ProvidedUIFilter(@NotNull UIFilter parent, @NotNull String argument, int amount) {
        this.parent = parent;
        this.argument = argument;
        this.amount = Math.max(amount, 0);
    }

    public void setAmountRange(@Nullable QuickNumberRange amountRange) {
        this.amountRange = amountRange;
    }

    public boolean isAir() {
        return parent instanceof VanillaUIFilter && argument.trim().equalsIgnoreCase("AIR");
    }

    public boolean isValid(@Nullable FriendlyFeedbackProvider ffp) {
        return parent.isValid(argument, ffp);
    }

    /**
     * Whether the stack fits: an air filter only fits an empty slot. With checkAmount the stack
     * must also hold an amount within the range.
     */
    public boolean matches(@Nullable ItemStack item, boolean checkAmount, @Nullable FriendlyFeedbackProvider ffp) {
        boolean empty = item == null || item.getType().isAir() || item.getAmount() <= 0;
        if (isAir()) return empty;
        if (empty || !parent.matches(item, argument, ffp)) return false;
        if (!checkAmount) return true;
        QuickNumberRange range = amountRange != null ? amountRange : new QuickNumberRange((double) Math.max(amount, 1), null);
        if (!range.inRange(item.getAmount())) {
            FriendlyFeedbackProvider.log(ffp, FriendlyFeedbackCategory.FAILURE, "Amount $u{0}$b is not in $f{1}$b. ", String.valueOf(item.getAmount()), range.toString());
            return false;
        }
        return true;
    }

    /**
     * A new stack of this filter's item at its amount (at least one), or null when the filter
     * cannot make items.
     */
    @Nullable
    public ItemStack getItemStack(@Nullable FriendlyFeedbackProvider ffp) {
        if (isAir()) return null;
        ItemStack stack = parent.getItemStack(argument, ffp);
        if (stack == null) return null;
        stack.setAmount(Math.max(amount, 1));
        return stack;
    }

    @Override
    public String toString() {
        return parent.getIdentifier() + " " + argument + " " + (amountRange != null ? amountRange : String.valueOf(amount));
    }
}
