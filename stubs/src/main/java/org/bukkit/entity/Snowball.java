// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A thrown snowball. */
public class Snowball extends ThrowableProjectile {

    public Snowball(Location location) {
        super(location);
    }
}
