// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.serialize;

/** Parsing shared by the position types: numbers split at commas, semicolons or spaces. */
final class Points {

    private Points() {
    }

    static double[] numbers(String text) {
        if (text == null || text.isBlank()) throw new IllegalArgumentException("No position given");
        String[] parts = text.trim().split("[,;\\s]+");
        double[] out = new double[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Double.parseDouble(parts[i]);
        return out;
    }

    /** Rotates (x, z) about (cx, cz) by a yaw in degrees (the game's sense: 90 turns south to west). */
    static double[] rotate(double x, double z, float yaw, double cx, double cz) {
        double rad = Math.toRadians(yaw);
        double cos = Math.cos(rad), sin = Math.sin(rad);
        double dx = x - cx, dz = z - cz;
        return new double[]{cx + dx * cos - dz * sin, cz + dx * sin + dz * cos};
    }

    static String format(double d) {
        return d == Math.rint(d) && !Double.isInfinite(d) ? Long.toString((long) d) : Double.toString(d);
    }
}
