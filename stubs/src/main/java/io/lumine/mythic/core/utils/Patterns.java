// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.utils;

import java.util.regex.Pattern;

/** Patterns the host uses on item text. */
public final class Patterns {
    private Patterns() {
    }

    /** A number range in lore, e.g. {@code 5-10} or {@code 1.5to3}. */
    public static final Pattern LoreRanges = Pattern.compile("(-?\\d+(?:\\.\\d+)?)\\s*(?:-|to)\\s*(-?\\d+(?:\\.\\d+)?)");
}
