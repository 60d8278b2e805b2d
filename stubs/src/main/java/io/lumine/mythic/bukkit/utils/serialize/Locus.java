// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.serialize;

import org.bukkit.Location;
import org.bukkit.World;

import java.util.Objects;

/** A precise position (or offset) without a world; value type. */
public final class Locus {
    private final double x;
    private final double y;
    private final double z;

    public Locus(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Reads "x,y,z" (also with ';' or spaces). */
    public static Locus deserialize(String text) {
        double[] n = Points.numbers(text);
        if (n.length < 3) throw new IllegalArgumentException("Not a position: " + text);
        return new Locus(n[0], n[1], n[2]);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Locus add(double dx, double dy, double dz) {
        return new Locus(x + dx, y + dy, z + dz);
    }

    /** Turns this position about the pivot (cx, cz) by the yaw, then moves it by (offsetX, offsetZ). */
    public Locus transform2D(float yaw, double cx, double cz, double offsetX, double offsetZ) {
        double[] r = Points.rotate(x, z, yaw, cx, cz);
        return new Locus(r[0] + offsetX, y, r[1] + offsetZ);
    }

    public Location toLocation(World world) {
        return new Location(world, x, y, z);
    }

    /** The middle of the block this position lies in. */
    public Location toLocationCenter(World world) {
        return new Location(world, Math.floor(x) + 0.5, Math.floor(y) + 0.5, Math.floor(z) + 0.5);
    }

    public String serializeShortForm() {
        return Points.format(x) + "," + Points.format(y) + "," + Points.format(z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Locus l && Double.compare(l.x, x) == 0 && Double.compare(l.y, y) == 0 && Double.compare(l.z, z) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, z);
    }

    @Override
    public String toString() {
        return serializeShortForm();
    }
}
