package io.lumine.mythiccrucible.items.recipes.crafting.util;

import java.util.ArrayList;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Small list helpers for descriptions and tab completion.
 */
public final class SilentNumbers {

    private SilentNumbers() {
    }

    @NotNull
    public static ArrayList<String> toArrayList(@NotNull String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /**
     * Keeps the options that start with what was typed; when none does, those that contain it.
     */
    @NotNull
    public static ArrayList<String> smartFilter(@NotNull ArrayList<String> options, @NotNull String current, boolean ignoreCase) {
        String typed = ignoreCase ? current.toLowerCase() : current;
        ArrayList<String> starts = new ArrayList<>();
        ArrayList<String> contains = new ArrayList<>();
        for (String option : options) {
            String o = ignoreCase ? option.toLowerCase() : option;
            if (o.startsWith(typed)) starts.add(option);
            else if (o.contains(typed)) contains.add(option);
        }
        return starts.isEmpty() ? contains : starts;
    }
}
