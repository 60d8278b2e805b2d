// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.serialize;

import java.util.Objects;

/** A position with a facing. */
public final class Orient {
    private final Locus locus;
    private final Direction direction;

    public Orient(Locus locus, Direction direction) {
        this.locus = locus;
        this.direction = direction;
    }

    public static Orient of(double x, double y, double z, float yaw, float pitch) {
        return new Orient(new Locus(x, y, z), new Direction(yaw, pitch));
    }

    /**
     * Reads "x,y,z[,yaw[,pitch]]" (also with ';' or spaces); parts left out come from the
     * fallback. Unreadable text gives the fallback.
     */
    public static Orient deserialize(String text, Orient fallback) {
        try {
            double[] n = Points.numbers(text);
            Locus fl = fallback.getLocus();
            Direction fd = fallback.getDirection();
            return of(n.length > 0 ? n[0] : fl.getX(), n.length > 1 ? n[1] : fl.getY(), n.length > 2 ? n[2] : fl.getZ(),
                    n.length > 3 ? (float) n[3] : fd.getYaw(), n.length > 4 ? (float) n[4] : fd.getPitch());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    public Locus getLocus() {
        return locus;
    }

    public Direction getDirection() {
        return direction;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Orient r && r.locus.equals(locus) && r.direction.equals(direction);
    }

    @Override
    public int hashCode() {
        return Objects.hash(locus, direction);
    }
}
