// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Collection helpers. */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * The options matching typed input, ignoring case: those starting with it, and once the input
     * has at least {@code containsFrom} characters also those containing it (prefix matches first).
     */
    public static List<String> filterMatches(String input, List<String> options, int containsFrom) {
        String needle = input == null ? "" : input.toLowerCase(Locale.ROOT);
        List<String> starts = new ArrayList<>();
        List<String> contains = new ArrayList<>();
        for (String option : options) {
            String lower = option.toLowerCase(Locale.ROOT);
            if (lower.startsWith(needle)) starts.add(option);
            else if (needle.length() >= containsFrom && lower.contains(needle)) contains.add(option);
        }
        starts.addAll(contains);
        return starts;
    }
}
