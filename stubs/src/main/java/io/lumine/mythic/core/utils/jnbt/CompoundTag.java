// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.utils.jnbt;

import java.util.LinkedHashMap;
import java.util.Map;

/** A compound of named tags: strings, numbers, nested compounds, lists. */
public class CompoundTag {
    private final Map<String, Object> value;

    public CompoundTag(Map<String, Object> value) {
        this.value = new LinkedHashMap<>(value == null ? Map.of() : value);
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
