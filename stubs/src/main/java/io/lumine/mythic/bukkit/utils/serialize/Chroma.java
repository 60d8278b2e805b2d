// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.serialize;

import org.bukkit.Color;

import java.util.Locale;
import java.util.Objects;

/** An RGB colour read from "#RRGGBB", "RRGGBB", "0xRRGGBB", "r,g,b" or a server Color. */
public final class Chroma {
    private final int red;
    private final int green;
    private final int blue;

    private Chroma(int red, int green, int blue) {
        this.red = clamp(red);
        this.green = clamp(green);
        this.blue = clamp(blue);
    }

    public static Chroma of(int red, int green, int blue) {
        return new Chroma(red, green, blue);
    }

    public static Chroma of(int rgb) {
        return new Chroma((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
    }

    public static Chroma of(Color color) {
        return new Chroma(color.getRed(), color.getGreen(), color.getBlue());
    }

    public static Chroma of(String text) {
        if (text == null) throw new IllegalArgumentException("No colour given");
        String s = text.trim();
        if (s.contains(",")) {
            String[] parts = s.split(",");
            if (parts.length != 3) throw new IllegalArgumentException("Not an r,g,b colour: " + text);
            return new Chroma(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
        }
        String hex = s.toLowerCase(Locale.ROOT);
        if (hex.startsWith("#")) hex = hex.substring(1);
        else if (hex.startsWith("0x")) hex = hex.substring(2);
        if (hex.length() == 3) {
            hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        }
        if (hex.length() != 6) throw new IllegalArgumentException("Not a hex colour: " + text);
        try {
            return of(Integer.parseInt(hex, 16));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a hex colour: " + text, e);
        }
    }

    public int toRGB() {
        return (red << 16) | (green << 8) | blue;
    }

    public Color toBukkit() {
        return Color.fromRGB(red, green, blue);
    }

    /** "#rrggbb". */
    public String toHexString() {
        return String.format("#%06x", toRGB());
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Chroma c && c.red == red && c.green == green && c.blue == blue;
    }

    @Override
    public int hashCode() {
        return Objects.hash(red, green, blue);
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
