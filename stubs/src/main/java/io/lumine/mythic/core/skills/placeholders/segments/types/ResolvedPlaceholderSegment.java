// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.placeholders.segments.types;

import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;

import java.util.function.Function;

/** A placeholder argument parsed once (at construction) into a value. */
public class ResolvedPlaceholderSegment<T> {
    private final T value;

    public ResolvedPlaceholderSegment(T value) {
        this.value = value;
    }

    public T value() {
        return value;
    }

    /** The value mapped for this context, or the default when the value or the mapping is null. */
    public <R> R getOrDefault(PlaceholderContext context, Function<T, R> mapper, R def) {
        if (value == null) return def;
        R r = mapper.apply(value);
        return r == null ? def : r;
    }
}
