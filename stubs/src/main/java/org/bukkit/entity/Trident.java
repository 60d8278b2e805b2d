// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A thrown trident; its item stack is the trident item. */
public class Trident extends AbstractArrow {

    public Trident(Location location) {
        super(location);
    }
}
