// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.serialize;

/** A facing: yaw and pitch in degrees. */
public final class Direction {
    private final float yaw;
    private final float pitch;

    public Direction(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Direction d && Float.compare(d.yaw, yaw) == 0 && Float.compare(d.pitch, pitch) == 0;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(yaw) * 31 + Float.hashCode(pitch);
    }
}
