// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A thrown potion. */
public class ThrownPotion extends ThrowableProjectile {

    public ThrownPotion(Location location) {
        super(location);
    }
}
