// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A shot arrow. */
public class Arrow extends AbstractArrow {

    public Arrow(Location location) {
        super(location);
    }
}
