// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.skills.placeholders;

import io.lumine.mythic.core.skills.placeholders.PlaceholderMeta;
import io.lumine.mythic.core.skills.placeholders.parsers.RandomDouble;

/** A number written in config: a constant, a range {@code min-max} (random per get) or placeholders. */
public class PlaceholderDouble {
    protected final PlaceholderString text;

    protected PlaceholderDouble(String text) {
        this.text = PlaceholderString.of(text);
    }

    public static PlaceholderDouble of(String text) {
        String t = text == null ? "0" : text.trim();
        if (RandomDouble.isRange(t)) return new RandomDouble(t);
        return new PlaceholderDouble(t);
    }

    public double get() {
        return get(null);
    }

    public double get(PlaceholderMeta meta) {
        String s = meta == null ? text.get() : text.get(meta);
        return RandomDouble.evaluate(s);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
