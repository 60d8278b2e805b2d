// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.utils.jnbt;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** A compound of named tags: strings, numbers, nested compounds, lists. */
public class CompoundTag {
    private final Map<String, Object> value;

    public CompoundTag(Map<String, Object> value) {
        this.value = new LinkedHashMap<>(value == null ? Map.of() : value);
    }

    public static CompoundTag create(Consumer<Map<String, Object>> builder) {
        Map<String, Object> m = new LinkedHashMap<>();
        builder.accept(m);
        return new CompoundTag(m);
    }

    public Map<String, Object> getValue() {
        return Collections.unmodifiableMap(value);
    }

    public boolean containsKey(String key) {
        return value.containsKey(key);
    }

    /** The nested compound (an empty one when missing or not a compound). */
    @SuppressWarnings("unchecked")
    public CompoundTag getCompound(String key) {
        Object o = value.get(key);
        if (o instanceof CompoundTag c) return c;
        if (o instanceof Map<?, ?> m) return new CompoundTag((Map<String, Object>) m);
        return new CompoundTag(Map.of());
    }

    /** The value as text ("" when missing). */
    public String getString(String key) {
        Object o = value.get(key);
        return o == null ? "" : String.valueOf(o);
    }

    public CompoundTag put(String key, Object v) {
        Map<String, Object> m = new LinkedHashMap<>(value);
        m.put(key, v);
        return new CompoundTag(m);
    }

    /** As plain maps/lists/scalars (for JSON). */
    public Map<String, Object> toPlain() {
        Map<String, Object> out = new LinkedHashMap<>();
        value.forEach((k, v) -> out.put(k, v instanceof CompoundTag c ? c.toPlain() : v));
        return out;
    }

    @Override
    public String toString() {
        return toPlain().toString();
    }
}
