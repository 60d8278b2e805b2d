package io.lumine.mythiccrucible.items.recipes.crafting.util;

import lombok.Getter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A range of numbers whose bounds are both optional: a null bound is open.
 */
@Getter
public class QuickNumberRange {
    @Nullable private final Double min;
    @Nullable private final Double max;

    public QuickNumberRange(@Nullable Double min, @Nullable Double max) {
        this.min = min;
        this.max = max;
    }

    public boolean inRange(double value) {
        if (min != null && value < min) return false;
        return max == null || value <= max;
    }

    /**
     * Reads "2..4", "2.." (at least two), "..4" (at most four) or "3". A plain number is a lower
     * bound, so "3" accepts a stack of three or more. Returns null when the text is no range.
     */
    @Nullable
    public static QuickNumberRange getFromString(@Nullable String text) {
        if (text == null) return null;
        String s = text.trim();
        if (s.isEmpty()) return null;
        try {
            int dots = s.indexOf("..");
            if (dots < 0) return new QuickNumberRange(Double.parseDouble(s), null);
            String low = s.substring(0, dots).trim();
            String high = s.substring(dots + 2).trim();
            Double min = low.isEmpty() ? null : Double.parseDouble(low);
            Double max = high.isEmpty() ? null : Double.parseDouble(high);
            if (min != null && max != null && min > max) return null;
            return new QuickNumberRange(min, max);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    @NotNull
    public String toString() {
        return (min == null ? "" : trim(min)) + ".." + (max == null ? "" : trim(max));
    }

    private static String trim(double d) {
        return d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d);
    }
}
