// Stand-in for org.bukkit.potion.PotionEffect (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.potion;

import java.util.Objects;

/** An effect: type, duration in ticks, amplifier (0 = level I) and display flags. */
public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        if (type == null) throw new IllegalArgumentException("effect type cannot be null");
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    /**
     * Only the amplifier can be read back here; the server's PotionEffect also has getters for
     * type, duration and the three flags.
     */
    public int getAmplifier() { return amplifier; }

    @Override
    public boolean equals(Object o) {
        return o instanceof PotionEffect p && p.type.equals(type) && p.duration == duration && p.amplifier == amplifier
                && p.ambient == ambient && p.particles == particles && p.icon == icon;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, amplifier, ambient, particles, icon);
    }

    @Override
    public String toString() {
        return type.getName() + (ambient ? ":(" : ":") + duration + "t-x" + amplifier + (ambient ? ")" : "");
    }
}
