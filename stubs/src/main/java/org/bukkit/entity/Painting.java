// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A painting hung on a wall. */
public class Painting extends Hanging {

    public Painting(Location location) {
        super(location);
    }
}
