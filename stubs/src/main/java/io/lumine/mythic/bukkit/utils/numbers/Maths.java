// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.numbers;

/** Math helpers. */
public final class Maths {
    private static final float EPSILON = 1.0E-5f;

    private Maths() {
    }

    /** True when the two values differ by less than a small epsilon. */
    public static boolean isSimilar(float a, float b) {
        return Math.abs(a - b) < EPSILON;
    }
}
