// Stand-in for org.bukkit.util.Vector (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

/** A mutable 3D vector (operations change this vector and return it, like the server's). */
public class Vector implements Cloneable {
    protected double x;
    protected double y;
    protected double z;

    public Vector() {
    }

    public Vector(int x, int y, int z) {
        this((double) x, y, z);
    }

    public Vector(float x, float y, float z) {
        this((double) x, y, z);
    }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector add(Vector v) {
        x += v.x; y += v.y; z += v.z;
        return this;
    }

    public Vector subtract(Vector v) {
        x -= v.x; y -= v.y; z -= v.z;
        return this;
    }

    public Vector multiply(Vector v) {
        x *= v.x; y *= v.y; z *= v.z;
        return this;
    }

    public Vector multiply(double m) {
        x *= m; y *= m; z *= m;
        return this;
    }

    public Vector multiply(int m) {
        return multiply((double) m);
    }

    public Vector multiply(float m) {
        return multiply((double) m);
    }

    public Vector divide(Vector v) {
        x /= v.x; y /= v.y; z /= v.z;
        return this;
    }

    public double length() {
        return Math.sqrt(lengthSquared());
    }

    public double lengthSquared() {
        return x * x + y * y + z * z;
    }

    public double distance(Vector o) {
        return Math.sqrt(distanceSquared(o));
    }

    public double distanceSquared(Vector o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double dot(Vector o) {
        return x * o.x + y * o.y + z * o.z;
    }

    public Vector crossProduct(Vector o) {
        double nx = y * o.z - o.y * z, ny = z * o.x - o.z * x, nz = x * o.y - o.x * y;
        x = nx; y = ny; z = nz;
        return this;
    }

    public Vector normalize() {
        double len = length();
        if (len != 0) { x /= len; y /= len; z /= len; }
        return this;
    }

    public Vector zero() {
        x = 0; y = 0; z = 0;
        return this;
    }

    public boolean isZero() {
        return x == 0 && y == 0 && z == 0;
    }

    public Vector midpoint(Vector o) {
        x = (x + o.x) / 2; y = (y + o.y) / 2; z = (z + o.z) / 2;
        return this;
    }

    public Vector rotateAroundY(double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double nx = cos * x + sin * z, nz = -sin * x + cos * z;
        x = nx; z = nz;
        return this;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vector setX(double x) { this.x = x; return this; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector setZ(double z) { this.z = z; return this; }
    public Vector setX(int x) { this.x = x; return this; }
    public Vector setY(int y) { this.y = y; return this; }
    public Vector setZ(int z) { this.z = z; return this; }

    public Location toLocation(World world) {
        return new Location(world, x, y, z);
    }

    public Location toLocation(World world, float yaw, float pitch) {
        return new Location(world, x, y, z, yaw, pitch);
    }

    public org.joml.Vector3f toVector3f() {
        return new org.joml.Vector3f((float) x, (float) y, (float) z);
    }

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
