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

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true, true);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient) {
        this(type, duration, amplifier, ambient, true, true);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this(type, duration, amplifier, ambient, particles, particles);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        if (type == null) throw new IllegalArgumentException("effect type cannot be null");
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean hasParticles() { return particles; }
    public boolean hasIcon() { return icon; }

    public boolean isInfinite() {
        return duration == -1;
    }

    public PotionEffect withDuration(int newDuration) {
        return new PotionEffect(type, newDuration, amplifier, ambient, particles, icon);
    }

    public PotionEffect withAmplifier(int newAmplifier) {
        return new PotionEffect(type, duration, newAmplifier, ambient, particles, icon);
    }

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
