package io.lumine.mythiccrucible.items.recipes.crafting.uimanager;

import io.lumine.mythiccrucible.items.recipes.crafting.uifilters.ItemTagUIFilter;
import io.lumine.mythiccrucible.items.recipes.crafting.uifilters.MythicItemUIFilter;
import io.lumine.mythiccrucible.items.recipes.crafting.uifilters.UIFilter;
import io.lumine.mythiccrucible.items.recipes.crafting.uifilters.VanillaUIFilter;
import io.lumine.mythiccrucible.items.recipes.crafting.util.FriendlyFeedbackCategory;
import io.lumine.mythiccrucible.items.recipes.crafting.util.FriendlyFeedbackProvider;
import io.lumine.mythiccrucible.items.recipes.crafting.util.QuickNumberRange;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The known filters by identifier, and the parser of ingredient strings "identifier argument
 * [amount]" into {@link ProvidedUIFilter}s. The vanilla ("v") and item ("m") filters are always
 * known; others join through {@link #registerUIFilter}.
 */
public final class UIFilterManager {
    private static final Map<String, UIFilter> FILTERS = new ConcurrentHashMap<>();

    static {
        registerUIFilter(VanillaUIFilter.get());
        registerUIFilter(MythicItemUIFilter.get());
        ItemTagUIFilter.register();
    }

    private UIFilterManager() {
    }

    /** Adds a filter; one with the same identifier is replaced. */
    public static void registerUIFilter(@NotNull UIFilter filter) {
        FILTERS.put(filter.getIdentifier().toLowerCase(), filter);
    }

    @Nullable
    public static UIFilter getFilter(@NotNull String identifier) {
        return FILTERS.get(identifier.trim().toLowerCase());
    }

    /**
     * Binds the filter of that identifier to the argument and amount ("2", "1..", "2..4"). Null,
     * with an error logged, when the identifier or the amount is unknown.
     */
    @Nullable
    public static ProvidedUIFilter getUIFilter(@NotNull String identifier, @NotNull String argument, @Nullable String amount, @Nullable FriendlyFeedbackProvider ffp) {
        UIFilter filter = getFilter(identifier);
        if (filter == null) {
            FriendlyFeedbackProvider.log(ffp, FriendlyFeedbackCategory.ERROR, "There is no item filter '$r{0}$b'. ", identifier);
            return null;
        }
        QuickNumberRange range = QuickNumberRange.getFromString(amount == null ? "1.." : amount);
        if (range == null || (range.getMax() != null && range.getMax() < 1)) {
            FriendlyFeedbackProvider.log(ffp, FriendlyFeedbackCategory.ERROR, "Invalid amount '$u{0}$b' for '$r{1}$b'. ", String.valueOf(amount), argument);
            return null;
        }
        int taken = range.getMin() == null ? 1 : Math.max(1, (int) Math.ceil(range.getMin()));
        ProvidedUIFilter provided = new ProvidedUIFilter(filter, argument, taken);
        provided.setAmountRange(range);
        return provided;
    }

    /**
     * Reads a whole ingredient string "identifier argument [amount]", such as "v DIAMOND 2..".
     */
    @Nullable
    public static ProvidedUIFilter getUIFilter(@NotNull String input, @Nullable FriendlyFeedbackProvider ffp) {
        String[] parts = input.trim().split("\\s+");
        if (parts.length < 2) {
            FriendlyFeedbackProvider.log(ffp, FriendlyFeedbackCategory.ERROR, "Ingredient '$u{0}$b' needs a filter and an argument, like '$r{1}$b'. ", input, "v DIAMOND");
            return null;
        }
        return getUIFilter(parts[0], parts[1], parts.length > 2 ? parts[2] : null, ffp);
    }
}
