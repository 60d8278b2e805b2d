// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.utils;

import java.util.regex.Pattern;

/** Patterns the host uses on item text. */
public final class Patterns {
    private Patterns() {
    }

    /** A whole-number range in braces in lore, e.g. {@code {5-10}}; groups 1 and 2 are its bounds. */
    public static final Pattern LoreRanges = Pattern.compile("\\{(\\d+)-(\\d+)\\}");
}
