// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.skills.placeholders;

import io.lumine.mythic.core.skills.placeholders.parsers.RandomDouble;

/** An integer written in config: a constant, a range {@code min-max} or placeholders. */
public class PlaceholderInt {
    private final PlaceholderString text;

    protected PlaceholderInt(String text) {
        this.text = PlaceholderString.of(text == null ? "0" : text.trim());
    }

    public static PlaceholderInt of(String text) {
        return new PlaceholderInt(text);
    }

    public int get() {
        return (int) RandomDouble.evaluate(text.get());
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
