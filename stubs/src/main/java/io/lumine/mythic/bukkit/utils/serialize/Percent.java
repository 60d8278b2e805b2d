// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.serialize;

/** A chance or share as a fraction (1.0 = 100%). */
public final class Percent {
    private final double value;

    private Percent(double value) {
        this.value = value;
    }

    public static Percent of(double fraction) {
        return new Percent(fraction);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Percent p && Double.compare(p.value, value) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        return (value * 100) + "%";
    }
}
