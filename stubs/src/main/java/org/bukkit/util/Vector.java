// Stand-in for org.bukkit.util.Vector (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.util;

/** A mutable 3D vector (operations change this vector and return it, like the server's). */
public class Vector implements Cloneable {
    protected double x;
    protected double y;
    protected double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double length() {
        return Math.sqrt(lengthSquared());
    }

    public double lengthSquared() {
        return x * x + y * y + z * z;
    }

    public Vector normalize() {
        double len = length();
        // A zero vector is left as it is here; the server's normalize divides anyway, giving NaN
        // components.
        if (len != 0) { x /= len; y /= len; z /= len; }
        return this;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    @Override
    public Vector clone() {
        try {
            return (Vector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Vector o)) return false;
        return Math.abs(x - o.x) < 1e-6 && Math.abs(y - o.y) < 1e-6 && Math.abs(z - o.z) < 1e-6;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(Math.round(x * 1e5), Math.round(y * 1e5), Math.round(z * 1e5));
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
