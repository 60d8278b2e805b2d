// Stand-in for org.bukkit.util.Transformation (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import java.util.Objects;

/** Translation, left rotation, scale and right rotation of a display entity (copied in and out). */
public class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    /**
     * A null argument fails here with the NullPointerException of the JOML copy constructor; the
     * server's class checks each argument and throws IllegalArgumentException.
     */
    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = new Vector3f(translation);
        this.leftRotation = new Quaternionf(leftRotation);
        this.scale = new Vector3f(scale);
        this.rightRotation = new Quaternionf(rightRotation);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Transformation o && translation.equals(o.translation) && leftRotation.equals(o.leftRotation)
                && scale.equals(o.scale) && rightRotation.equals(o.rightRotation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(translation, leftRotation, scale, rightRotation);
    }

    @Override
    public String toString() {
        return "Transformation[translation=" + translation + ", leftRotation=" + leftRotation + ", scale=" + scale
                + ", rightRotation=" + rightRotation + "]";
    }
}
