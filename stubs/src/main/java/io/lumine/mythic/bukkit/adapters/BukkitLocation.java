// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.adapters;

import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.adapters.AbstractWorld;

import java.util.Objects;

/** An immutable position in a world (x, y, z, yaw, pitch); the arithmetic returns new ones. */
public class BukkitLocation implements AbstractLocation {
    private final AbstractWorld world;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public BukkitLocation(AbstractWorld world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public AbstractWorld getWorld() {
        return world;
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

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public BukkitLocation add(double dx, double dy, double dz) {
        return new BukkitLocation(world, x + dx, y + dy, z + dz, yaw, pitch);
    }

    /** The middle of the block this position lies in. */
    public BukkitLocation center() {
        return new BukkitLocation(world, getBlockX() + 0.5, getBlockY() + 0.5, getBlockZ() + 0.5, yaw, pitch);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BukkitLocation l && Objects.equals(l.world, world) && Double.compare(l.x, x) == 0
                && Double.compare(l.y, y) == 0 && Double.compare(l.z, z) == 0
                && Float.compare(l.yaw, yaw) == 0 && Float.compare(l.pitch, pitch) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        return (world == null ? "?" : world.toString()) + "," + x + "," + y + "," + z;
    }
}
