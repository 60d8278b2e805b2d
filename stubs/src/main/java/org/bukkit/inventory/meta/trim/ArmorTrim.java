// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory.meta.trim;

import java.util.Objects;

/** A trim material and pattern on armor. */
public class ArmorTrim {

    private final TrimMaterial material;
    private final TrimPattern pattern;

    public ArmorTrim(TrimMaterial material, TrimPattern pattern) {
        this.material = Objects.requireNonNull(material, "material");
        this.pattern = Objects.requireNonNull(pattern, "pattern");
    }

    public TrimMaterial getMaterial() { return material; }

    public TrimPattern getPattern() { return pattern; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArmorTrim t && t.material.equals(material) && t.pattern.equals(pattern);
    }

    @Override
    public int hashCode() { return Objects.hash(material, pattern); }
}
