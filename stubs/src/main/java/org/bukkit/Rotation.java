// Stand-in for org.bukkit.Rotation (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit;

/** The eight 45-degree turns of an item in a frame, in clockwise order. */
public enum Rotation {
    NONE, CLOCKWISE_45, CLOCKWISE, CLOCKWISE_135, FLIPPED, FLIPPED_45, COUNTER_CLOCKWISE, COUNTER_CLOCKWISE_45;
}
