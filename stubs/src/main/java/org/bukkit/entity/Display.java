// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A display entity: transformation, billboard, brightness, size, shadow and interpolation. */
public class Display extends Entity {

    /** How the display turns towards the viewer. */
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    /** Block and sky light levels (0-15) the display is drawn with. */
    public static class Brightness {
        private final int blockLight;
        private final int skyLight;

        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) {
                throw new IllegalArgumentException("Light levels must be 0-15");
            }
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Brightness b && b.blockLight == blockLight && b.skyLight == skyLight;
        }

        @Override
        public int hashCode() { return blockLight * 16 + skyLight; }
    }

    private Transformation transformation =
            new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private Billboard billboard = Billboard.FIXED;
    private Brightness brightness;
    private float displayWidth;
    private float displayHeight;
    private float shadowRadius;
    private float shadowStrength = 1;
    private int interpolationDelay;
    private int interpolationDuration;
    private float viewRange = 1;

    public Display(Location location) {
        super(location);
    }

    /**
     * Stores any value, null included, where Bukkit's Display rejects a null transformation; these
     * setters only record fields the stub never reads back.
     */
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }

    public void setBillboard(Billboard billboard) { this.billboard = billboard; }

    public void setBrightness(Brightness brightness) { this.brightness = brightness; }

    public void setDisplayWidth(float width) { this.displayWidth = width; }

    public void setDisplayHeight(float height) { this.displayHeight = height; }

    public void setShadowRadius(float radius) { this.shadowRadius = radius; }

    public void setShadowStrength(float strength) { this.shadowStrength = strength; }

    public void setInterpolationDelay(int ticks) { this.interpolationDelay = ticks; }

    public void setInterpolationDuration(int ticks) { this.interpolationDuration = ticks; }

    public void setViewRange(float range) { this.viewRange = range; }
}
