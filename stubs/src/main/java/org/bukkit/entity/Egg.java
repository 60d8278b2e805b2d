// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A thrown egg. */
public class Egg extends ThrowableProjectile {

    public Egg(Location location) {
        super(location);
    }
}
