// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory.meta.trim;

import java.util.Objects;
import org.bukkit.NamespacedKey;

/** An armor trim pattern, known by its key. */
public final class TrimPattern {

    private final NamespacedKey key;

    public TrimPattern(NamespacedKey key) {
        this.key = Objects.requireNonNull(key, "key");
    }

    public NamespacedKey getKey() { return key; }

    @Override
    public boolean equals(Object o) { return o instanceof TrimPattern t && t.key.equals(key); }

    @Override
    public int hashCode() { return key.hashCode(); }

    @Override
    public String toString() { return key.toString(); }
}
