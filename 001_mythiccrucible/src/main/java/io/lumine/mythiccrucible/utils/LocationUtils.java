package io.lumine.mythiccrucible.utils;

import org.bukkit.block.BlockFace;

/**
 * Direction helpers.
 */
public final class LocationUtils {

    private LocationUtils() {
    }

    /**
     * The block face a view direction points at. A pitch beyond 45 degrees looks straight down
     * (positive) or up (negative); otherwise the yaw picks the nearest horizontal face, with yaw 0
     * facing south, 90 west, 180 north and 270 east.
     */
    public static BlockFace yawPitchToFace(float yaw, float pitch) {
        if (pitch > 45f) return BlockFace.DOWN;
        if (pitch < -45f) return BlockFace.UP;

        float y = yaw % 360f;
        if (y < 0) y += 360f;
        if (y >= 315f || y < 45f) return BlockFace.SOUTH;
        if (y < 135f) return BlockFace.WEST;
        if (y < 225f) return BlockFace.NORTH;
        return BlockFace.EAST;
    }
}
