// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.numbers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.OptionalInt;
import java.util.concurrent.ThreadLocalRandom;

/** Number helpers. */
public final class Numbers {

    private Numbers() {
    }

    public static OptionalInt parseInteger(String s) {
        if (s == null) return OptionalInt.empty();
        try {
            return OptionalInt.of(Integer.parseInt(s.trim()));
        } catch (NumberFormatException e) {
            return OptionalInt.empty();
        }
    }

    /** Rounds half up to the given number of decimal places. */
    public static double round(double value, int places) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        return BigDecimal.valueOf(value).setScale(Math.max(0, places), RoundingMode.HALF_UP).doubleValue();
    }

    /** 0 (inclusive) to bound (exclusive); 0 when the bound is not positive. */
    public static int randomInt(int bound) {
        return bound <= 0 ? 0 : ThreadLocalRandom.current().nextInt(bound);
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /** The index (0, 1 or 2) of the value with the largest magnitude; the first wins a tie. */
    public static int absMax(float a, float b, float c) {
        float x = Math.abs(a), y = Math.abs(b), z = Math.abs(c);
        if (x >= y && x >= z) return 0;
        return y >= z ? 1 : 2;
    }
}
