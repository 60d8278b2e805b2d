// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A fishing bobber. */
public class FishHook extends Projectile {

    public FishHook(Location location) {
        super(location);
    }
}
