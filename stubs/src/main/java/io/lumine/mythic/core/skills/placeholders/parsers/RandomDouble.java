// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.placeholders.parsers;

import io.lumine.mythic.api.skills.placeholders.PlaceholderDouble;

import java.util.concurrent.ThreadLocalRandom;

/** A number range {@code min-max} (or {@code min to max}); each get rolls a value in it. */
public class RandomDouble extends PlaceholderDouble {
    private final double min;
    private final double max;

    public RandomDouble(String text) {
        super(text);
        double[] r = split(text.trim());
        this.min = Math.min(r[0], r[1]);
        this.max = Math.max(r[0], r[1]);
    }

    public static boolean isRange(String t) {
        return split(t) != null;
    }

    private static double[] split(String t) {
        String[] p = t.contains(" to ") ? t.split(" to ", 2) : null;
        if (p == null) {
            int dash = t.indexOf('-', 1);
            if (dash < 0) return null;
            p = new String[]{t.substring(0, dash), t.substring(dash + 1)};
        }
        try {
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A resolved text to a number: a range rolls, a plain number parses, anything else is 0. */
    public static double evaluate(String s) {
        if (s == null) return 0;
        s = s.trim();
        double[] r = split(s);
        if (r != null) {
            double lo = Math.min(r[0], r[1]), hi = Math.max(r[0], r[1]);
            return lo == hi ? lo : ThreadLocalRandom.current().nextDouble(lo, hi);
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }
}
