// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.serialize;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/** A block position (or block offset) without a world; value type. */
public final class BlockLocus {
    private final int x;
    private final int y;
    private final int z;

    public BlockLocus(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockLocus of(Block block) {
        return new BlockLocus(block.getX(), block.getY(), block.getZ());
    }

    public static BlockLocus of(Location location) {
        return new BlockLocus(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** Reads "x,y,z" (also with ';' or spaces); decimals are floored. */
    public static BlockLocus deserialize(String text) {
        double[] n = Points.numbers(text);
        if (n.length < 3) throw new IllegalArgumentException("Not a block position: " + text);
        return new BlockLocus((int) Math.floor(n[0]), (int) Math.floor(n[1]), (int) Math.floor(n[2]));
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public BlockLocus add(int dx, int dy, int dz) {
        return new BlockLocus(x + dx, y + dy, z + dz);
    }

    /**
     * Turns this position about the pivot (cx, cz) by the yaw, snapped to whole blocks, then moves
     * it by (offsetX, offsetZ).
     */
    public BlockLocus transform2D(float yaw, int cx, int cz, int offsetX, int offsetZ) {
        double[] r = Points.rotate(x, z, yaw, cx, cz);
        return new BlockLocus((int) Math.round(r[0]) + offsetX, y, (int) Math.round(r[1]) + offsetZ);
    }

    public Location toLocation(World world) {
        return new Location(world, x, y, z);
    }

    /** The middle of the block at this position. */
    public Location toLocationCenter(World world) {
        return new Location(world, x + 0.5, y + 0.5, z + 0.5);
    }

    /** "x,y,z", readable again by deserialize. */
    public String serializeShortForm() {
        return x + "," + y + "," + z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockLocus b && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return serializeShortForm();
    }
}
